/*
 * Holds one packet: a 16-byte header and a payload whose first two bytes are the big-endian
 * command. The header is the 4-byte PREAMABLE, two 32-bit reserved ints, 16-bit options and 16-bit
 * length. Packets are built from raw bytes, copied, built through PacketMatcher, or built as error
 * replies, and serialize to a byte array or a Jetty Buffer. Odd commands are replies, and a
 * reply's command is the request command plus one. Every constructor except the no-argument one
 * derives the command from the payload and needs at least two payload bytes.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messages.PacketFormatException;
import com.obterel.KX.manager.messages.PacketMatcher;
import com.obterel.KX.manager.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jetty.io.Buffer;

public class MessagePacket {

	// Preamble flag of the packet payload.
	public static final byte[] PREAMABLE = {0x1b,0x24,(byte)0xb2,(byte)0xb3};

	/**
	 * 4 preamble + 4 + 4 reserved + 2 options + 2 length = 16.
	 */
	public static final int  HEADER_LENGTH = 16;
	
	//options
	private static final int RESPONSE_NOT_REQUIRED = 1;
	private int _reserved1;
	private int _reserved2;
	private int _options;
	private int _length;
	private short _cmd;
	private byte[] _data;
	
	private void extractCmd(){
		// Bytes 0x01,0x02 give 258. A negative high byte still yields the same 16-bit value once
		// cast to short.
		_cmd = (short)(_data[0] * 256 + (_data[1] & 0xff));
	}
	
	public MessagePacket(byte[] data, int length)
	{
		_data = data;
		_length = length;
		extractCmd();
	}
	
	public MessagePacket(byte[] rawData, int offset, int length)
	{
		// On any failure every field is reset to zero or null.
		if(assemblePacket(rawData, offset, length) != 0){
			reset();
		}
	}
	
	public MessagePacket()
	{
		reset();
	}
	
	public MessagePacket (MessagePacket src)
	{
		// The payload array is shared with src, not copied.
		_data = src._data;
		_length = src._length;
		_options = src._options;
		_reserved1 = src._reserved1;
		_reserved2 = src._reserved2;
		_cmd = src._cmd;
	}
	
	public short getResponseCmd(){
		return (short)(_cmd + 1);
	}
	
	// Builds a packet from args formatted according to fmt.
	public MessagePacket(String fmt, int cmd, Object... args) throws PacketFormatException
	{
		this(new PacketMatcher(fmt).put(cmd, args));
	}
	
	/**
	 * Builds a 4-byte error reply payload: the reply command, then rc as 16 bits. For example,
	 * request 0x0200 with rc 5 gives 02 01 00 05. Options and reserved fields stay 0, and getRC
	 * reads rc back from bytes 2-3.
	 */
	public MessagePacket(MessagePacket in, int rc){
		byte[] outData = new byte[2 + Short.BYTES];
		ByteBuffer bbuf = ByteBuffer.wrap(outData);
		bbuf.order(ByteOrder.BIG_ENDIAN);

		_cmd = in.getResponseCmd();
	    bbuf.putShort(_cmd);
	    bbuf.putShort((short)rc);
	    _data = outData;
	    _length = 2 + Short.BYTES;
	}
	
	// EC-Frame
	public static MessagePacket buildDefaultMultiPacketResponse(MessagePacket in, int rc){
		short outDataLen = 2 + Short.BYTES;
		byte[] outData = new byte[2 + Short.BYTES + Short.BYTES + Integer.BYTES + outDataLen];
		ByteBuffer bbuf = ByteBuffer.wrap(outData);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		short cmd = in.getResponseCmd();
		bbuf.putShort(cmd);
		short flags = (short)0x8000;
		bbuf.putShort(flags);
		// value in real length->byte following this field
		bbuf.putShort((short)(outDataLen + 4));
		bbuf.putInt(outDataLen);
		bbuf.putShort((short)rc);
		bbuf.putShort((short)0);
		
		return new MessagePacket(outData, outData.length);
	}
	
	public int serialize(Buffer buf) {
		// Writes nothing and returns 0 when the buffer lacks room for header plus _length.
		if (buf.space() < this.size()) 
			return 0;
		int start = buf.putIndex();
		this.serializeHeader(buf);
		buf.put(_data);
		return buf.putIndex() - start;		
	}
	
	//countable-size header must be assembled before calling this method
	public byte[] serialize() {
		return Utils.concatArray(serializeHeader(), _data);
	}

	public byte[] serializeHeader() {
		// Fields are written big-endian. Only the low 16 bits of _options and _length fit, so a
		// length above 65535 is truncated.
		return new byte[]{PREAMABLE[0], PREAMABLE[1], PREAMABLE[2], PREAMABLE[3], 
				(byte)((_reserved1 >> 24) & 0x0ff), (byte)((_reserved1 >> 16) & 0x0ff), (byte)((_reserved1 >> 8) & 0x0ff), (byte)(_reserved1 & 0x0ff),
				(byte)((_reserved2 >> 24) & 0x0ff), (byte)((_reserved2 >> 16) & 0x0ff), (byte)((_reserved2 >> 8) & 0x0ff), (byte)(_reserved2 & 0x0ff),
				(byte)((_options >> 8) & 0x0ff), (byte)(_options & 0x0ff),
				(byte)((_length >> 8) & 0x0ff), (byte)(_length & 0x0ff)
		};
	}
	
	//assume space is enough in the buffer
	public int serializeHeader(Buffer buf) {
		// Does no space check, so callers must ensure 16 free bytes.
		int start = buf.putIndex();
		byte[] header = serializeHeader();
		buf.put(header);
		return buf.putIndex() - start; 
	}
	
	public void reset() {
		_options = 0;
		_length = 0;
		_reserved1 = 0;
		_reserved2 = 0;
		_cmd = 0;
		_data = null;
	}
	
	//total size of packet include header and data
	public int size(){
		return _length + HEADER_LENGTH;
	}
	
	public int assemblePacket(byte[] buf, int offset, int size) {
		// 18 is the 16-byte header plus the 2 command bytes. The preamble bytes are skipped, not
		// compared, and the body is everything after byte 16 rather than the header's length
		// field.
		if(size < 18)
			return -1;
		if(buf.length < offset+size)
			return -1;
		assembleHeader(buf, offset+PREAMABLE.length, size-PREAMABLE.length);
		assembleBody(buf, offset+HEADER_LENGTH, size-HEADER_LENGTH);
		return 0;
	}
	
	public int assembleHeader(byte[] buf, int offset, int size) {
		// Needs the 12 bytes that follow the preamble.
		if(size < HEADER_LENGTH-PREAMABLE.length)
			return -1;
		if(buf.length < offset+size)
			return -1;

		ByteBuffer bbuf = ByteBuffer.wrap(buf);
		bbuf.order(ByteOrder.BIG_ENDIAN);
		bbuf.position(offset);
		_reserved1 = bbuf.getInt();
		_reserved2 = bbuf.getInt();
		// Both fields are unsigned 16-bit values: 0x8000 and up stay positive.
		_options = bbuf.getShort() & 0xffff;
		_length = bbuf.getShort() & 0xffff;
		return 0;
	}
	
	public int assembleBody(byte[] buf, int offset, int size) {
		if(buf.length < offset+size)
			return -1;
		// The payload is copied, so later changes to buf do not affect this packet.
		_data = new byte[size];
		for(int i = 0; i < size; i++) {
			_data[i] = buf[offset+i];
		}
		extractCmd();
		return 0;			
	}

	public byte[] getData() {
		return _data;
	}

	public void setData(byte[] _data) {
		this._data = _data;
		// Re-derives the command from the new payload, but _length is left unchanged and must be
		// set separately.
		extractCmd();
	}

	public int getLength() {
		return _length;
	}

	public void setLength(int _length) {
		this._length = _length;
	}

	public int getCmd() {
		return _cmd;
	}

	public void setCmd(int _cmd) {
		this._cmd = (short)_cmd;
	}

	public int getOptions() {
		return _options;
	}

	public void setOptions(int _options) {
		this._options = _options;
	}
	
	public boolean isResponse() {
		// An odd command is a reply.
		return (getCmd() & 1) != 0;
	}
	
	public EC getRC(){
		if(isResponse())
			return EC.getEC((_data[2] << 8) + (_data[3] & 0xff));
		else
			return null;
	}

	public boolean isExpectingResponse() {
		// Bit 0 of options set means the sender expects no reply.
		return (_options & RESPONSE_NOT_REQUIRED) == 0;
	}
	
}
