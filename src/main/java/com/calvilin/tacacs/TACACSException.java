package com.calvilin.tacacs;

/**
 * <p><code>TACACSException</code> reports a failure of the TACACS+ protocol:
 * a malformed packet, an answer out of sequence or an error from the server.</p>
 *
*/
public class TACACSException extends Exception
{
	public TACACSException(String message)
	{
		super(message);
	}
}
