package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/*********************************************************************
 * <p><code>AttributeList</code> is an ArrayList of AVPairs that	fits in 
 * a TACACS Data Body.</p>
 *
*/
public class AttributeList
{	
	/**
	 * pairs keeps insertion order and allows duplicate names. names only records which names
	 * occur, so get and getAll can skip the scan when a name is absent.
	 */
	private ArrayList pairs;
	private HashSet names;
	/**************************
	 * Construct a new AttributeList
	*/
	public AttributeList()
	{
		pairs = new ArrayList();
		names = new HashSet(); 
	}
	/***************
	 * Add a AVPair to this AttributeList
	 * @param pair AVPair to add
	 *
	*/
	public void add(AVPair pair)
	{
		pairs.add(pair);
		names.add(pair.getName());
	}
	/******************
	 * Add a new AVPair to this AttributeList.<br>
	 * 
	 * @param avpair The AVPair to add as a single string
	 *
	*/
	public void add(String avpair) throws TACACSException 
	{
		AVPair pair = new AVPair(avpair);
		
		pairs.add(pair );
		names.add(pair.getName());
    }
	/******************************************************************
	 * Add a new AVPair to this AttributeList.<br>
	 * For example:<code>add("key", "value", " = ");</code><br>
	 * 
	 * @param name AVPair name<br>
	 * @param value AVPair value<br>
	 * @param separator AVPair separator
	 *
	*/
	public void add(String name, String value, String separator) throws TACACSException
	{
		AVPair pair = new AVPair(name, value, separator);
		pairs.add(pair);
		names.add(pair.getName());
	}
	/***************************************************
	 * Encode lengths of AVPairs to be sent to TACACS+.<br>
	 * the first byte = the number of argument fields<br>
	 * each remaining byte represents the length of an argument field<br>
	 * <code><i>
	 * 1 byte - argument count<br>
	 * N bytes - length of each argument<br>
	 * N bytes - values of each argument
	 * </i></code>
	 * @return encoded length and argument lengths as a byte[]
	 *
	 *
	*/
	protected byte[] encodeLengths() throws TACACSException
	{   
		int size = pairs.size();
		
		int count = 0;
        int[] counts = new int[size];
        // One count byte plus one length byte per pair, in the same order encodeData writes the
        // values.
        byte[] lengths = new byte[1 + size];
        
        // first byte is the size.
        lengths[count++] = (byte)size;
        
        Iterator i = pairs.iterator();
        int index = 0;
        while (i.hasNext())
        {
            // The length is that of the ASCII bytes of the whole pair string, exactly what
            // encodeData emits for the pair.
            int len = Util.toASCII(((AVPair)i.next()).getAVPair()).length;
            
            lengths[count++] = (byte)len;
            
			 // but throw an exception if the length exceeds 255.
	         if (len > 255)
	         {
	             // A pair longer than 255 bytes aborts the encoding; its length could not fit in
	             // one byte.
	             throw new TACACSException("Argument  has exceeded " +
	                                           "255 bytes and would contain " + len +
	                                           " of data.");
	         }
         
         	index ++;
        }
        
        return lengths;
	}    
	/*********************
	 * Encode AVPair List
	 * @return byte[] the encoded ASCII data of all AVPairs
	 *
	 *******************************/
	protected byte[] encodeData() throws TACACSException
	{
        int totalLength = 0;
        
        int size = pairs.size();
        
		// get the strings to store.  It will be equal to the number 
        // of pairs.
        byte[][] items = new byte[size][];
        
        Iterator i =pairs.iterator();
        
        int index = 0;
        
        while (i.hasNext())
        {
        	items[index] = Util.toASCII(((AVPair)i.next()).getAVPair());
           
            int len = items[index].length;
            
            // but throw an exception if the length exceeds 255.
        	if (len > 255)
            {
                throw new TACACSException("Argument  has exceeded " +
                                              "255 bytes and would contain " + len +
                                              " of data.");
            } 
       
        	// Values are concatenated without separators, so their boundaries come only from the
        	// lengths in encodeLengths.
        	totalLength += len;
        
        	index ++;
        }
        
        // concatenate the encoded pairs
        byte[] result = new byte[totalLength];
        
        int count = 0;
        
        for (int j = 0; j < size; j++)
        {
            System.arraycopy(items[j], 0, result, count, items[j].length);
            count += items[j].length;
        }

        // An empty list gives an empty array.
        return result;
	}	
	/********************
	 * Decode data from TACACS+ into AVPairs
	 * @param data <code>byte</code> array of data read from TACACS+
	 * @param lengthOffset offset of the argument count and lengths
	 * @param startOffset offset of the argument values
	 *
	*/
	public void extractAVPairs(byte[] data, int lengthOffset, int startOffset) throws TACACSException
	{
        // The layout is a count byte at lengthOffset followed by that many length bytes, with the
        // values starting at startOffset.
        ByteIterator it = new ByteIterator(data, false);
        
        it.seek(lengthOffset);
        
		// first how many argNums we have
		int count = it.readUnsignedByte();
		
		// The count is an unsigned byte, 0 to 255. Zero yields an empty list.
		byte[][] items = new byte[count][];
		
		int[] lengths = new int[count];
		
		int totalLength = 0;
		
		int index = 0;
		
		try
		{
			for (index = 0; index < count; index++)
			{
				lengths[index] = it.readUnsignedByte();
				
				totalLength += lengths[index];
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// An ArrayIndexOutOfBoundsException while reading lengths is rethrown as
			// TACACSException.
			throw new TACACSException("Error extracting argument lengths: found (" + 
			                              index + " ) but expected  (" + count + ")");
		}
	
		int length = 0;
		
		it.seek(startOffset);
		
		try
		{
			for (index = 0; index < count; index++)
			{
				items[index] = new byte[lengths[index]];
				it.read(items[index]);
				
				length += lengths[index];
				
				if (length > totalLength)
				{
					throw new TACACSException(
					"Ran out of data reading AV Pairs.  Read (" + 
					length + " ) of " + totalLength + ") Error occurred at " +
					"argument " + index);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// An ArrayIndexOutOfBoundsException while reading values is rethrown the same way.
			throw new TACACSException("Error extracting AV Pairs: Error occured " +
			                              "at AVPair " + index);
		}
		
		// The list is cleared only after all values were read, so a read failure leaves the
		// previous contents. A failure while building AVPairs below can leave the list partly
		// filled.
		this.clear();
		
		for (index = 0; index < count; index++)
		{
			this.add(new AVPair(Util.toASCII(items[index])));
		}
	}
	/**************
	 * Clear this list of AVPairs
	 *
	 *
	*/
	public void clear()
	{
		pairs.clear();
		names.clear();
	}
	/*********************
	 * Retrieve the first attribute, if any, that has the given name.
	 * @param name the name of the attribute to check
	 * @return the first attribute that has the specified name, or null.
	 *
	 *
	*/
	public AVPair get(String name)
	{
		// An unknown name returns null without scanning the list.
		if (!names.contains(name)) return null;
		
		Iterator itr = pairs.iterator();
		AVPair pair;
		while (itr.hasNext()) 
		{
		    pair = (AVPair)itr.next();
		    if (pair.getName().equals(name)) {
		        return pair;
		    }
		}
		return null;
	}
	/****************
	 * Get all AVPairs with the given name 
	 * @param name the name of the AVPairs to get
	 * @return <code>AVPair[]</code> array of <code>AVPair</code>s with the given name
	 *
	*/
	public AVPair[] getAll(String name)
	{
		// Returns null, not an empty array, when no pair has the name.
		if (!names.contains(name)) return null;
		
		ArrayList pairsWithName = new ArrayList();
		Iterator itr = pairs.iterator();
		AVPair pair;
		while (itr.hasNext()) 
		{
		    pair = (AVPair)itr.next();
		    if (pair.getName().equals(name)) {
		        pairsWithName.add(pair);
		    }
		}		
		return (AVPair[])pairsWithName.toArray(new AVPair[pairsWithName.size()]);
	}
	public Iterator iterator()
	{
		return pairs.iterator();
	}
	/********************
	 * @return String containing all AVPairs separated by newlines for display
	 *
	*/
	public String toString()
	{
	    // An empty list gives a fixed message instead of an empty string.
	    if (pairs.isEmpty())
	    {
	        return "No attributes present.";
	    }
	    
	    StringBuffer buf = new StringBuffer();
	    
		AVPair pair;
	
		Iterator itr = pairs.iterator();
		
		while (itr.hasNext()) 
		{
			pair = (AVPair)itr.next();
			buf.append(pair).append('\n');
		}
		return buf.toString();
	}	
}
