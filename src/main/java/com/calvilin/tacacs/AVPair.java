package com.calvilin.tacacs;

/**
 * <p><code>AVPair</code> is one TACACS+ argument: a name and a value
 * joined by a separator, '=' for a mandatory and '*' for an optional
 * argument, e.g. <code>service=shell</code>.</p>
 *
*/
public class AVPair
{
	private String name;
	private String value;
	private String separator;

	/******
	 * Parse a pair as it travels in a packet. The separator is the first
	 * '=' or '*', with the blanks around it.
	 * @param avpair the pair as a single string
	 *
	*/
	public AVPair(String avpair) throws TACACSException
	{
		int eq = avpair.indexOf('=');
		int star = avpair.indexOf('*');
		int sep = (eq < 0 || (star >= 0 && star < eq)) ? star : eq;

		if (sep < 0)
		{
			throw new TACACSException("No separator in argument: " + avpair);
		}

		int start = sep;
		while (start > 0 && avpair.charAt(start - 1) == ' ') start--;
		int end = sep + 1;
		while (end < avpair.length() && avpair.charAt(end) == ' ') end++;

		this.name = avpair.substring(0, start);
		this.separator = avpair.substring(start, end);
		this.value = avpair.substring(end);
	}
	/******
	 * @param name the argument name
	 * @param value the argument value
	 * @param sep the separator, holding '=' or '*'
	 *
	*/
	public AVPair(String name, String value, String sep) throws TACACSException
	{
		if (sep.indexOf('=') < 0 && sep.indexOf('*') < 0)
		{
			throw new TACACSException("Separator must hold '=' or '*': " + sep);
		}
		this.name = name;
		this.value = value;
		this.separator = sep;
	}

	public String getName()
	{
		return name;
	}
	/******
	 * @return the pair as a single string, as it travels in a packet
	 *
	*/
	public String getAVPair()
	{
		return name + separator + value;
	}

	public String toString()
	{
		return getAVPair();
	}
}
