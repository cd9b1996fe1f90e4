/*
 * Splits a byte stream into packets using a table of CSF_State entries. Each entry either resets,
 * scans for a tag, takes a fixed or handler-supplied number of bytes, tests a delimiter or ends
 * the packet, and names the next entry. parseAvailable walks this table over the pooled input
 * buffer and records each field as a VCHAR (array, start, size) in pValueSections, where entry 0
 * spans the packet from the mark. The handler is reset at each packet start, asked for borrowed
 * sizes, and given all sections at the end.
 */
package com.obterel.KX.manager.messagequeue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.http.Parser;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.Buffers;

public class StreamFrameParser implements Parser {
	
    private final Buffers _buffers; // source buffer pool   
	private Buffer _buffer;
	
	public class VCHAR {
		public byte[] _buf;
		public int _begin, _size;  
		public VCHAR(byte[] b, int bg, int sz) {
			_buf = b;
			set(bg, sz);
		}
		public void set (int bg, int sz) {
			_begin = bg;
			_size = sz;
		}
		public void setSize(int sz) {
			_size = sz;		
		}
	}

	private CSF_State _packetDef[];
	private byte _buf[];
	/**
	 * nCurState indexes _packetDef. nLastCompared is how far a tag search already got.
	 * nFixDataSize is the byte count the current fixed or borrowed field needs.
	 */
	private int nCurState, nLastCompared = 0, nFixDataSize = 0; 
	
	private List<VCHAR> pValueSections = null;
	
	public interface StreamFrameHandler {
		void reset();
		int retrieveSize(int nSizeTag, List<VCHAR> pCachedValueSection);
		int onReceivePacket(List<VCHAR> pValuesSection);
	}
	
	private StreamFrameHandler _handler;
	
	public StreamFrameParser(final CSF_State[] pd, Buffers buf, StreamFrameHandler handler) {
		// Cloning copies the array, not the CSF_State objects in it.
		_packetDef = pd.clone();
		pValueSections = new ArrayList<VCHAR>();

		// init
		_buffers = buf;
		_handler = handler;
		nCurState = CSF_State.SF_STATE_INIT;
	}

	CSF_State getState(int nStateNo) {
		return _packetDef[nStateNo];
	}
	
	/**
	 * Must run before parsing, because reset and parseAvailable use _buffer directly.
	 */
	public Buffer prepareInputBuffer() {
		if (_buffer == null)
			_buffer = _buffers.getBuffer();
		return _buffer;
	}
	
	public boolean equal(byte[] src, byte[] dst, final int dstOffset, final int length) {
		for (int i = 0; i < length; i++){
			if (src[i] != dst[dstOffset + i])
				return false;
		}
		return true;
	}

	private int gotoAlternateState() {
		CSF_State pSt = getState(nCurState);
		nCurState = pSt.nAlternateState;
		return nCurState;
	}	
	
	/**
	 * Besides moving on, it loads what the entered state needs: a zeroed search offset, the
	 * table's size, or a size the handler computes from the sections so far, with nMatchSize
	 * passed as its tag. gotoAlternateState does none of this.
	 */
	private int gotoNextState() {
		CSF_State pSt = getState(nCurState);
		nCurState = pSt.nNextState;
		// prepare the state being entered
		pSt = getState(nCurState);
		switch(pSt.nStateType) {
		case CSF_State.SF_STATE_PREAMABLE:
		case CSF_State.SF_STATE_VARSIZE:
			nLastCompared = 0;
			break;
		case CSF_State.SF_STATE_FIXSIZE:
			nFixDataSize = pSt.nMatchSize;
			break;
		case CSF_State.SF_STATE_BORROWSIZE:
			nFixDataSize = _handler.retrieveSize(pSt.nMatchSize, pValueSections);
			break;
		}
		return nCurState;
	}

	@Override
	public void returnBuffers() {
        // The buffer goes back to the pool only once every byte is consumed, so a partial packet
        // is kept between calls.
        if (_buffer != null&& _buffer.length() == 0) {
            _buffers.returnBuffer(_buffer);
            _buffer=null;
        }
    }

	@Override
	public void reset() {
		// Starts a packet by marking the read index and opening section 0 there with size 0.
		pValueSections.clear();
		_buffer.mark();
		pValueSections.add(new VCHAR(_buf, _buffer.getIndex(), 0));
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public boolean parseAvailable() throws IOException {
		// Refreshed on each call because the sections point into this array.
		_buf = _buffer.array();
		int i, nTagSize, pos;
		byte b;
		boolean bMatched = false;
		for (; ;) {
			CSF_State pSt = getState(nCurState);
			switch(pSt.nStateType) {
			case CSF_State.SF_STATE_INIT:
				// start of a new packet
				reset();
				_handler.reset();
				gotoNextState();
				break;
				
			case CSF_State.SF_STATE_PREAMABLE:
			case CSF_State.SF_STATE_VARSIZE:
				if (_buffer.length() < pSt.nTagSize)
					return false;
				pos = _buffer.getIndex() + nLastCompared;
				bMatched = false;
				nTagSize = pSt.nTagSize;
				if (nTagSize == 1) {
					b = pSt.szMatchTag[0];
					// For a one-byte tag, i stops on the tag. With the tag at offset 3, the
					// section is 3 bytes and the tag stays unread.
					for (i = nLastCompared; i < _buffer.length(); i ++) {
						if ( _buf[pos++] == b) {
							bMatched = true;
							break;
						}
					}
					
				}
				else {
					// For a multi-byte tag, i moves past the tag. A 2-byte tag at offset 3 gives i
					// = 5, so the section and the skip include the tag.
					for (i = nLastCompared; i < _buffer.length() - nTagSize + 1; i ++) {
						if (equal(pSt.szMatchTag, _buf, pos, pSt.nTagSize)) {
							bMatched = true;
							pos += nTagSize;
							i += nTagSize;
							break;
						}
						pos ++;
					}
				}
				if (bMatched) {
					if (pSt.nStateType == CSF_State.SF_STATE_VARSIZE) {
						pValueSections.add(new VCHAR(_buf, _buffer.getIndex(), i));
						_buffer.skip(i);
					}
					else if (_buffer.markIndex() + 1 == _buffer.getIndex()) {
						_buffer.skip(i);
						_buffer.compact();
						pValueSections.get(0).set(_buffer.getIndex(), 0);
					}
					gotoNextState();
				}
				else {
					// A missing preamble compacts the buffer and restarts the packet.
					// nLastCompared is left as is, so the next call searches from the same offset.
					if (pSt.nStateType == CSF_State.SF_STATE_PREAMABLE) {
						_buffer.compact();
						reset();
					}
					else {
						// resume the search at the first position not yet compared
						nLastCompared = i;					
					}
					return false;
				}
				break;
				
			case CSF_State.SF_STATE_FIXSIZE:
			case CSF_State.SF_STATE_BORROWSIZE:
				// A size below zero or above the buffer capacity can never be met, so the stream
				// is rejected.
				if (nFixDataSize < 0 || nFixDataSize > _buffer.capacity())
					throw new IOException("Invalid frame size: " + nFixDataSize);
				if (nFixDataSize <= _buffer.length()) {
					pValueSections.add(new VCHAR(_buf, _buffer.getIndex(), nFixDataSize));
					_buffer.skip(nFixDataSize);
					gotoNextState();
				}
				else {
					return false;
				}
				break;
				
			case CSF_State.SF_STATE_DELIMETER:
				if (_buffer.length() < pSt.nTagSize)
					return false;
				// A matching tag jumps to the alternate state without consuming it. Otherwise
				// nTagSize bytes are skipped and the next state is prepared.
				if (equal(pSt.szMatchTag, _buf, _buffer.getIndex(), pSt.nTagSize)) {
					gotoAlternateState();
				}
				else {
					_buffer.skip(pSt.nTagSize);
					gotoNextState();
				}
				break;
				
			case CSF_State.SF_STATE_END:
				pValueSections.get(0).setSize(_buffer.getIndex());
				_handler.onReceivePacket(pValueSections);
				
				gotoNextState();
				// While bytes remain, the loop parses the next packet. It returns true only when
				// the buffer is drained.
				if (_buffer.length() == 0) {
					reset();
					return true;
				}
				break;
			}
		}
	}

	@Override
	public boolean isMoreInBuffer() throws IOException {
		return false;
	}

	@Override
	public boolean isIdle() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void setPersistent(boolean persistent) {
	}
}
