package com.calvilin.tacacs.util;

/**
 * <p><code>ByteIterator</code> reads a byte array front to back.
 * Reading past the end throws <code>ArrayIndexOutOfBoundsException</code>.</p>
 *
*/
public class ByteIterator
{
	private byte[] data;
	private int pos;

	/******
	 * @param data the bytes to read
	 * @param copy true to read a copy, false to read the given array itself
	 *
	*/
	public ByteIterator(byte[] data, boolean copy)
	{
		this.data = copy ? data.clone() : data;
		this.pos = 0;
	}
	/******
	 * Move to an absolute position
	 * @param pos the index of the next byte to read
	 *
	*/
	public void seek(int pos)
	{
		this.pos = pos;
	}
	/******
	 * @return the next byte, 0 to 255
	 *
	*/
	public int readUnsignedByte()
	{
		if (pos < 0 || pos >= data.length)
		{
			throw new ArrayIndexOutOfBoundsException(pos);
		}
		return data[pos++] & 0xFF;
	}
	/******
	 * @return the next two bytes as an unsigned big-endian number
	 *
	*/
	public int readUnsignedShort()
	{
		int hi = readUnsignedByte();
		return (hi << 8) | readUnsignedByte();
	}
	/******
	 * Fill the array with the next bytes; nothing is read when fewer remain
	 * @param b the array to fill
	 *
	*/
	public void read(byte[] b)
	{
		if (pos < 0 || pos + b.length > data.length)
		{
			throw new ArrayIndexOutOfBoundsException(pos + b.length);
		}
		System.arraycopy(data, pos, b, 0, b.length);
		pos += b.length;
	}
}
