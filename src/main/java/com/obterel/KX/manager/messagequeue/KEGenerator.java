/*
 * Writes MessagePackets (header plus payload) and raw bytes into one pooled Jetty Buffer and
 * pushes them to an EndPoint. The buffer is taken from the pool on the first add and goes back
 * only through returnBuffer, once empty. flushBuffer makes a single write attempt. flush keeps
 * waiting for writability until the buffer drains or the endpoint's max idle time passes. All
 * buffer-touching methods synchronize on the instance, so concurrent writers do not interleave
 * frames.
 */
package com.obterel.KX.manager.messagequeue;

import java.io.IOException;

import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;

public class KEGenerator
{

	private final Buffers _buffers;
	private final EndPoint _endp;

	/**
	 * Null before the first add and again after returnBuffer hands it back.
	 */
	private Buffer _buffer;
	private boolean _closed;

    public KEGenerator(Buffers buffers, EndPoint endp) {
		_buffers=buffers;
		_endp=endp;
	}

	public Buffer getBuffer()
	{
		return _buffer;
	}

	public synchronized int flushBuffer() throws IOException {
		// Checked before the null-buffer shortcut, so a closed endpoint throws EofException even
		// when there is nothing to write.
		if (!_endp.isOpen())
			throw new EofException();

		if(_buffer == null)
			return 0;
			
		int flushed = _buffer.hasContent() ? _endp.flush(_buffer) : 0;
		if (_closed && _buffer.length()==0)
			_endp.shutdownOutput();
		return flushed;
	}

	/** Flush buffers.
	 * 
	 */
	public synchronized int flush() throws IOException {
		if(_buffer == null)
			return 0;

		int data=flushBuffer();
		
		// Only non-blocking endpoints wait here, giving each wait the time left before end. For
		// example, with a max idle time of 30000 ms the deadline is the start time plus 30000.
		if (!_endp.isBlocking())
		{
			// Block waiting for buffers to empty
			long now=System.currentTimeMillis();
			long end=now+_endp.getMaxIdleTime();
			
			while (_buffer.length()>0)
			{
				boolean ready=_endp.blockWritable(end-now);
				if (ready)
				{
					data+=flushBuffer();
					continue;
				}
				
				// now is refreshed only after a wait that ended without writability. Past the
				// deadline, the call fails with "Write timeout" and leaves the unsent bytes in the
				// buffer.
				now=System.currentTimeMillis();
				if (now<end)
					continue;
				
				throw new IOException("Write timeout");
			}
		}
		// Try to wind up buffer
		_buffer.compact();
		return data;
	}
	
	public synchronized boolean isBufferEmpty()
	{
		return _buffer==null || _buffer.length()==0;
	}
	
	public synchronized void returnBuffer()
	{
		// Only an empty buffer returns to the pool, so unsent bytes are never dropped. A buffer
		// still holding data stays with this generator.
		if(_buffer != null && _buffer.length() == 0) 
		{
			_buffers.returnBuffer(_buffer);
			_buffer = null;
		}
	};

	public void addData(byte[] data, int offset, int len) throws IOException
	{
		addFrameAndData(null, data, offset, len);
	}
	
	public void addFrame(MessagePacket frame) throws IOException
	{
		addFrameAndData(frame, null, 0, 0);
	}

	public synchronized void addFrameAndData(MessagePacket frame, byte[] data, int offset, int len) throws IOException
	{
		if (_buffer == null) {
			_buffer = _buffers.getBuffer();
		}
		
		if (frame != null){
			// The header is written without a space check, so at least that
			// much room must be free first.
			if (_buffer.space() < MessagePacket.HEADER_LENGTH)
			{
				// First tries one plain write. Only if the whole frame still does not fit does it
				// block in flush() until the buffer drains.
				flushBuffer();
				if (_buffer.space() < frame.size() )
					flush();
			}

			// The header is written without a space check, relying on the room ensured above. The
			// payload goes through _appendData, which splits it to fit.
			frame.serializeHeader(_buffer);
			_appendData(frame.getData(), 0, frame.getLength());
		}
		
		if (data != null)
		{
			_appendData(data, offset, len);
		}
	}
	
	/**
	 * Applies the same per-frame steps as addFrameAndData to each non-null frame in array order,
	 * then appends data. A null array or null entries are skipped.
	 */
	public synchronized void addMultiFrameAndData(MessagePacket[] frames, byte[] data, int offset, int len) throws IOException
	{
		if (_buffer == null) {
			_buffer = _buffers.getBuffer();
		}
		
		if (frames != null){
			for (MessagePacket frame : frames) {
				if(frame != null) {
					if (_buffer.space() < MessagePacket.HEADER_LENGTH)
					{
						flushBuffer();
						if (_buffer.space() < frame.size() )
							flush();
					}
		
					frame.serializeHeader(_buffer);
					_appendData(frame.getData(), 0, frame.getLength());
				}
			}
		}

		if (data != null)
		{
			_appendData(data, offset, len);
		}
	}

	/**
	 * Copies in chunks no larger than the free space, compacting first to reclaim bytes already
	 * written. Because each chunk is min(remaining, space), space left over after a put means
	 * everything fit and remaining is 0. In that case one plain write attempt ends the loop. A
	 * chunk that fills the buffer blocks in flush() before the next one. For example, 10000 bytes
	 * with 4096 free gives a 4096 chunk, then flush, then further chunks. len 0 writes nothing.
	 */
	private void _appendData(byte[] data, int offset, int len) throws IOException{
		int data_remain = len;
		while(data_remain > 0) {
			_buffer.compact();
			int put_length = data_remain < _buffer.space() ? data_remain : _buffer.space();
			_buffer.put(data, offset, put_length);
			data_remain -= put_length;
			offset += put_length;
			if(_buffer.space() > 0) {
				flushBuffer();
				continue;
			}
			
			flush();
			if(data_remain == 0) {
				flushBuffer();
			}
		}
	}
}
