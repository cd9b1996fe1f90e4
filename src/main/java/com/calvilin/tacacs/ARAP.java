package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p><code>ARAP</code> handles ARAP authentication
 * using DES to encrypt a challenge.</p>
 * <p>All data sent to/from <code>ARAP</code> is 
 * byte encoded and <i>not</i> ASCII encoded.</p>
 *
*/
public final class ARAP
{
	private Cipher cipher;

	public ARAP() throws TACACSException
	{
	    try
	    {
	    	cipher = Cipher.getInstance("DES/CBC/NoPadding");
	    } catch (Exception e) {
	    	// Failure to obtain the cipher surfaces as TACACSException.
	    	throw new TACACSException(e.getMessage());
	    }	    
	}

	/**
	 * Shared by all instances and created on the first challenge request.
	 */
	protected static Rand rand;
	
	/******
	 * Create an 8-byte random challenge
	 * @return byte[] array of random bytes
	 *
	*/ 
	public byte[] createChallenge()
	{
		if (rand == null)
		{
			rand = new Rand();
		}

		// Challenges are always 8 bytes, one DES block.
		byte[] challenge = new byte[8];

		rand.nextBytes(challenge);

		return challenge;
	}
	
	private byte[] challenge;
	private byte[] password;
	
	/*************
	 * Create a response using the given password
	 * @param password A <code>byte[]</code> raw password
	 * @return A <code>byte[]</code> holding data, challenge and encrypted data
	 *
	*/   
	public byte[] createResponse(byte[] password) throws TACACSException
	{
		// The result is 24 bytes. Bytes 0-7 are random data, 8-15 a fresh challenge kept for
		// getResponseChallenge, and 16-23 the data encrypted under the password.
		this.password = password;

		// generate data
		byte[] data = createChallenge();

		// generate challenge
	    this.challenge = createChallenge();	    
	    
	    // generate response
	    byte[] response = DesEncrypt(data, password);	
	    
	    byte[] returnVal = new byte[24];
	    // paste data, challenge and response into byte[] and return them
	    System.arraycopy(data, 0, returnVal, 0, 8);
	    System.arraycopy(this.challenge, 0, returnVal, 8, 8);
	    System.arraycopy(response, 0, returnVal, 16, 8);
	    
	    return returnVal;
	} 
	
	/**
	 * Returns null until createResponse has run on this instance.
	 */
	public byte[] getResponseChallenge() throws TACACSException
	{
	    return challenge;
	}  
	/**********  
	 * Encrypt data with DES
	 * @param data A <code>byte[]</code> data to encrypt
	 * @param pwd A <code>byte[]</code> password used as the key
	 * @return byte[] first 8 bytes of the encrypted data
	 *
	*/
	public byte[] DesEncrypt(byte[] data, byte[] pwd) throws TACACSException
	{
	    // The key is the password after pwBitshift, always 8 bytes.
	    pwd = pwBitshift(pwd);
	    
	    try
	    {
	    	// create a key spec
	    	SecretKeySpec key = new SecretKeySpec(pwd, "DES");
	    	cipher = Cipher.getInstance("DES");
	    	cipher.init(Cipher.ENCRYPT_MODE, key);
	   
	    	// With the provider's default padding for "DES", an 8-byte input produces 16 bytes.
	    	// Only the first block is returned.
	    	byte[] encrypted = new byte[cipher.getOutputSize(data.length)];
	    
	    	cipher.doFinal(data,0,data.length, encrypted, 0);
	    
	    	// we only want to RETURN the first 8 bytes.
	    	byte[] returnVal = new byte[8];
	    	System.arraycopy(encrypted,0,returnVal,0,returnVal.length);
	    
	    	return returnVal;
	    } catch (Exception e) {
	    	throw new TACACSException(e.getMessage());
	    
	    }	    
	}
	/**************
	 * Verify the response
	 * @param password <code>byte[]</code> password
	 * @param challenge <code>byte[]</code> challenge
	 * @param response <code>byte[]</code> response
	 *
	*/
	public boolean verify(byte[] password, byte[] challenge, byte[] response) throws TACACSException
	{
	    boolean success = false;
	    
	    byte[] macResponse = DesEncrypt(challenge, password);
	    
	    // The expected block is recomputed from the challenge and password and compared with the
	    // given response.
	    success = Util.cmp(macResponse, response);
	    
	    return success;
	}
	/***********************
	 * Bitshift the ARAP password  
	 * @param pwd <code>byte[]</code> to bitshift
	 * @return <code>byte[]</code> bitshifted
	 *
	*/
	public byte[] pwBitshift(byte[] pwd)
	{
		// Passwords longer than 8 bytes are truncated and shorter ones are zero-padded to 8 bytes.
		byte[] key = new byte[8];
	    byte[] k = new byte[8];
	    
	    if (k.length >= pwd.length) 	System.arraycopy(pwd,0, k, 0, pwd.length);
	    else 							System.arraycopy(pwd,0, k, 0, k.length);
	    
	    // Shifting stops at the first zero byte. The byte cast drops the top bit, e.g. 0x41
	    // becomes 0x82 and 0xC1 also becomes 0x82.
	    for ( int i = 0; i < 8 && k[i] != 0; i++)
	    {
	    	k[i] = (byte)((k[i]) << 1);
	    }

	    return k;
	}	
}
