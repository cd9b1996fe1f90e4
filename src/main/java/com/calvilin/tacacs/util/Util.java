package com.calvilin.tacacs.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * <p><code>Util</code> holds the conversions between strings and the
 * bytes of a TACACS+ packet.</p>
 *
*/
public final class Util
{
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private Util()
	{
	}
	/******
	 * @param s a string
	 * @return its US-ASCII bytes
	 *
	*/
	public static byte[] toASCII(String s)
	{
		return s.getBytes(ASCII);
	}
	/******
	 * @param b US-ASCII bytes
	 * @return the string they hold
	 *
	*/
	public static String toASCII(byte[] b)
	{
		return new String(b, ASCII);
	}
	/******
	 * @return true when both arrays hold the same bytes
	 *
	*/
	public static boolean cmp(byte[] a, byte[] b)
	{
		return Arrays.equals(a, b);
	}
}
