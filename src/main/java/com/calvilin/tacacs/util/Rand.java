package com.calvilin.tacacs.util;

import java.security.SecureRandom;

/**
 * <p><code>Rand</code> is the source of the random challenges and
 * session ids, drawn from <code>SecureRandom</code>.</p>
 *
*/
public class Rand
{
	private SecureRandom random = new SecureRandom();

	/******
	 * Fill the array with random bytes
	 * @param bytes the array to fill
	 *
	*/
	public void nextBytes(byte[] bytes)
	{
		random.nextBytes(bytes);
	}
}
