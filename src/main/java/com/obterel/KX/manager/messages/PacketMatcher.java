package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.events.ErrorLogger;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.messagequeue.MessagePacket;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.bouncycastle.util.Arrays;
import org.eclipse.jetty.io.ByteArrayBuffer;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * PacketMatcher is used to simplify the data packet parse/generation. A parameter format
 * has to be pre-defined explicitly. Data packets will follow the defined format to
 * split/combine the raw data bytes. Each command packet or response packet has its
 * own format definition.
 * 
 */
public class PacketMatcher
{
	private static final Logger LOG = Log.getLogger(PacketMatcher.class);
	
	/**
	 * States of the format-string scanner in buildFormatList: a tag, then its decimal size, then
	 * an optional <name>, then an optional [sub-format].
	 */
	private static final int EXPECT_TAG = 1;
	private static final int SCAN_INT = 2;
	private static final int SCAN_FIELDNAME = 3;
	private static final int FIELDNAME_ENDED = 4;
	private static final int SCAN_SUBFORMAT = 5;
	
	/**
	 * Any character other than these in tag position makes buildFormatList throw, so a format must
	 * start with one of these tags.
	 */
	private static final char[] validTags = { 'D', 'V', 'X', 'I', 'R', 'S', 'A', 'O' };
	
	private String _fmtString;
	private int _position;
	private PacketParam _container;
	private Class<?> _containerClass = null;
	private boolean _autoCreateContainerFlag = true;
	private ArrayList<FormatIndicator> _fmtList = new ArrayList<FormatIndicator>();

	public int getTagCount()
	{
		return _fmtList.size();
	}
	
	/**
	 * Define a new instance with given parameters and existent param container
	 * object.
	 * 
	 * @param fmt  format string.
	 * @param container  existent param container object.
	 * @throws PacketFormatException 
	 */
	public PacketMatcher(String fmt, PacketParam container) throws PacketFormatException
	{
		// The given container is kept and reused by every parse(MessagePacket) call. It must be
		// non-null, because its class is read here.
		_autoCreateContainerFlag = false;
		_fmtString = fmt;
		_position = 0;
		_container = container;
		_containerClass = container.getClass();
		buildFormatList();
	}
	
	/**
	 * Instance is only valid when it is used to pack parameters into a
	 * data packet without whose value to be bypassed by assigning PacketParam 
	 * object explicitly.
	 * 
	 * @param fmt the format string definition.
	 * @throws PacketFormatException  Indicating invalid format string.
	 */
	public PacketMatcher(String fmt) throws PacketFormatException
	{
		// The cast picks the Class overload over the PacketParam one. A bare null would match both
		// constructors.
		this(fmt, (Class)null);
	}
	
	/**
	 * Define a new instance with given parameters. The class pointer is needed to
	 * generate its parameter container object implicitly when a data packet is 
	 * parsed.
	 * 
	 * @param fmt  format string.
	 * @param clazz  the class pointer to the parameter container.
	 * @throws PacketFormatException 
	 */
	public PacketMatcher(String fmt, Class<?> clazz) throws PacketFormatException
	{
		_autoCreateContainerFlag = true;
		_fmtString = fmt;
		_position = 0;
		_containerClass = clazz;
		buildFormatList();
	}
	
	/**
	 * Leaves the format string unset and the list empty. start() then returns null, and serialize
	 * returns 0.
	 */
	public PacketMatcher()
	{
	}
	
	/**
	 * Rewind to the first FormatIndicator.
	 *  
	 * @return the first FormatIndicator or null when there is none.
	 */
	public FormatIndicator start()
	{
		// Rewinds the cursor shared by serialize and scanBuffer. This is why put,
		// multiplePacketPut, parse and scanBuffer run their passes while holding the lock on this.
		_position = 0;
		return next();
	}
	
	/**
	 * Get the next FormatIndicator.
	 * 
	 * @return the next FormatIndicator or null when the tail is reached.
	 */
	public FormatIndicator next()
	{
		try
		{
			// The post-increment moves the cursor even at the end. Every call past the last
			// indicator returns null.
			return _fmtList.get(_position++);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
	}
	
	/**
	 * Convert a string of numeric characters to an integer.
	 * 
	 * @param str   string of numeric characters.   
	 * @return	 the integer obtained by parsing the specified string in decimal digits.
	 * @throws PacketFormatException  if the string is empty, exceeds limit or is invalid.
	 */
	private int toSize(String str) throws PacketFormatException
	{
		if (str == "")
			throw new PacketFormatException("No size following tag");
		
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			// A size above 2147483647 or one with a sign fails here as well as a malformed one.
			throw new PacketFormatException("<SIZE> exceeds limit or invalid.");
		}
	}
	
	/**
	 * Parse the format string to build a format descriptor list. Each descriptor
	 * maps one parameter in packet and embeds necessary information for packing
	 * or unpacking this field.
	 * 
	 * <ol>
	 * <li>The format string contains a sequence of format tags, each followed by a
	 * size, an optional &lt;name&gt; and an optional [sub-format].</li>
	 * <li>The format tag can be 'DVXIRSAO'.
	 *    <ul>
	 *    <li> 'D' - Raw data block. The size indicates the length of raw data.
	 *    e.g. D100 is for a data block with 100 bytes.
	 *    </li>
	 *    <li>
	 *    'V' - Variable data, where a 2 bytes (V2) or 4 bytes (V4) value located
	 *    just before the data indicates the data size.
	 *    </li>
	 *    <li>
	 *    'X' - Indicates a filling area of the given size which typically aligns
	 *    the packet fields.
	 *    </li>
	 *    <li>
	 *    'I' - indicates a 2-byte, 4-byte or 8-byte number.
	 *    </li>
	 *    <li>
	 *    'R' - Same as 'I', used for a return code. Parsing stops when it is not 0.
	 *    </li>
	 *    <li>
	 *    'S' - A string of the given size. With size 0 the string length is given
	 *    by a preceding 2 bytes field.
	 *    </li>
	 *    <li>
	 *    'A' - Following field is an array of objects described by the sub-format.
	 *    'O' - A sub-defined object described by the sub-format.
	 *    </li>
	 *    </ul> 
	 * </ol>
	 * 
	 * NOTE: All 2-bytes, 4-bytes and 8-bytes digital values are in Big Endian.
	 *
	 * @throws PacketFormatException  indicating format error.
	 * 
	 */
	private void buildFormatList() throws PacketFormatException
	{
		// A null format string throws NullPointerException here instead.
		if (_fmtString.length() == 0)
		{
			throw new PacketFormatException("Format string is null.");
		}
		
		int idx = 0;
		int state = EXPECT_TAG;
		char saveTag = 0;
		String saveSize = "";		/* The string of size digit.*/
		String fieldName = null;	/* To save the <name> variable.*/
		String subFormat = null;	/* To store sub-format in '[...]'. */
		int nEmbedTimes = 0;		/* Sub-format may be embedded with other is '[...]'. */
		
		while (idx < _fmtString.length())
		{
			char c = _fmtString.charAt(idx++);
			
			switch (state)
			{
			// Name and size are reset for each tag. For example, "I2<id>D4" yields I2 named id,
			// then an unnamed D4.
			case EXPECT_TAG:  // Only a tag can be accepted.
				boolean bGotTag = false;
				saveTag = 0;  
				saveSize = "";
				fieldName = null;
				for (char tag : validTags)
				{
					if (tag == c)
					{
						state = SCAN_INT;
						saveTag = c;
						bGotTag = true;
						break;
					}
				}
				
				if (!bGotTag)
				{
					throw new PacketFormatException("Invalid tag:" + c);
				}
				
				break;

			case SCAN_INT:
				if ((c >= '0') && (c <= '9'))
				{
					saveSize += c;
				}
				else if (c == '<') // <NAME> data is begun.
				{
					state = SCAN_FIELDNAME;
					fieldName = null; // No name yet.
				}
				else if (c == '[')
				{
					state = SCAN_SUBFORMAT;
					subFormat = null;
					nEmbedTimes = 0;
				}
				else
				{
					// An entry with no name passes no field name and no container class, so it is
					// only filled from plain arguments.
					_fmtList.add(new FormatIndicator(saveTag, toSize(saveSize), null, null));
					state = EXPECT_TAG;
					
					// Need to process this char again.
					idx--;
					continue;
				}
				break;
				
			case SCAN_FIELDNAME:
				if (c == '>')
				{
					state = FIELDNAME_ENDED;
				}
				else
				{
					if (fieldName == null)
					{
						fieldName = "";
					}
					fieldName += c;
				}
				break;
				
			case FIELDNAME_ENDED:
				if (c == '[')
				{
					/* Entering subFormat state. */
					state = SCAN_SUBFORMAT;
					subFormat = null;
					nEmbedTimes = 0;
				}
				else
				{
					_fmtList.add(new FormatIndicator(saveTag, toSize(saveSize), fieldName, _containerClass));
					state = EXPECT_TAG;
					
					// Need to process this char again.
					idx--;
					continue;
				}
				break;
				
			case SCAN_SUBFORMAT:
				// Only a ']' at depth 0 closes the sub-format. Inner brackets are kept, so
				// "A2[O0[I4]]" stores "O0[I4]".
				if ((c == ']') && (nEmbedTimes <= 0))
				{
					// The closing ']' is consumed here and not re-read.
					FormatIndicator current = new FormatIndicator(saveTag, toSize(saveSize),
								fieldName, _containerClass, subFormat);
					_fmtList.add(current);
					state = EXPECT_TAG;
				}
				else 
				{
					/* Collect all; check if nesting or not. */
					if (c == '[')
					{
						nEmbedTimes++;
					}
					else if (c == ']')
					{
						nEmbedTimes--;
					}
					
					if (subFormat == null)
					{
						subFormat = "";
					}
					subFormat += c;
				}
				
				break;
			}
		}
		
		/* If we are not looking for a tag, then we are sitting on a 
		 * partially parsed entry that still needs to be added to the
		 * list.
		 */
		if (state != EXPECT_TAG)
		{
			_fmtList.add(new FormatIndicator(saveTag, toSize(saveSize), fieldName, _containerClass));
		}
	}
	
	/**
	 * Fill in a fixed size array of data into the specified ByteBuffer.
	 * The participation data will be filled with 0 if it is less than 
	 * the required size, and only the required size of data will be 
	 * copied if it is larger.
	 * 
	 * @param bbuf  ByteBuffer where the data is saved
	 * @param src   source data to be copied
	 * @param fixLength   The required data size
	 */
	public static void putFixData(ByteBuffer bbuf, byte[] src, int fixLength)
	{
		// A null buffer means a sizing pass, and nothing is written. A shorter src is zero-padded:
		// 3 bytes with fixLength 5 give 3 bytes plus 2 zeros.
		if (bbuf != null)
		{
			if (fixLength <= src.length)
			{
				bbuf.put(src, 0, fixLength);
			}
			else
			{
				bbuf.put(src);
				for (int j = 0; j < (fixLength - src.length); j++)
					bbuf.put((byte)0);
			}
		}
	}
	
	/**
	 * The command ID always takes 2 bytes as a short, so only its low 16 bits are sent.
	 */
	private int _putArgs(ByteBuffer bbuf, int cmd, Object... args) throws PacketFormatException
	{

		if (bbuf != null)
		{
			bbuf.putShort((short)cmd);
		}
		
		return 2 + serialize(bbuf, args); 
	}
	
	/**
	 * Serialize the given list of objects into a byte buffer 
	 * and return the length of serialized data.
	 * 
	 * @param bbuf		ByteBuffer where the data is saved. Given null value here
	 *                to calculate the required length for all serialized data.
	 * @param args   A list of objects to be serialize according to the format 
	 *               defined in matcher.
	 * @return		Length of serialized data
	 * @throws PacketFormatException  indicating format error.
	 */
	public int serialize(ByteBuffer bbuf, Object... args) throws PacketFormatException
	{
		// Called twice per packet, first with a null buffer to size it and then to fill it. Both
		// calls must get the same args, or the sizes differ.
		int size = 0;  // Accumulate all.
		int argIdx = 0;  // Index for current argument.
		Object paramObj = null;  // If a param object is explicitly specified.

		for (FormatIndicator fmt = start(); fmt != null; fmt = next())
		{
			// Missing trailing arguments act as null. I, D, X and fixed S fields are zero-filled;
			// V, S0, A and O throw.
			Object currentParam = (argIdx < args.length) ? args[argIdx] : null;
			Class<?> currentParamClass = null;
			
			boolean switchToParamObj = false;
			
			if (currentParam != null)
				currentParamClass = currentParam.getClass();
			
			// An argument that is not a wrapper, String or KESerialable becomes the field source
			// for the following indicators. argIdx does not move while it is in use. A byte[] also
			// qualifies, and becomes a plain argument again only when linkField returns false for
			// it.
			if (paramObj == null)
			{
				// Check if an param object is provided for current position
				// This object is reused in next FormatIndicator until
				// it cannot be linked.
				if ((currentParamClass != null) && 
					( !Primitives.isWrapperType(currentParamClass) &&
					(currentParamClass != String.class) &&
					!(currentParam instanceof KESerialable)))
				{
					switchToParamObj = true;
					paramObj = currentParam;
				}
			}
			
			/* If current parameter object cannot be linked to current
			 * FormatIndicator, then it needs to be cleared.
			 */
			if ((paramObj!= null) && (fmt.type != 'X'))
			{
				if (!fmt.linkField(paramObj.getClass()))
				{
					paramObj = null;
					// An object in use since an earlier indicator is done: go on with the next argument.
					if (!switchToParamObj)
					{
						currentParam = (++argIdx < args.length) ? args[argIdx] : null;
					}
				}
			}
			
			switch (fmt.type)
			{
				case 'I':
				case 'R':  /* They should be equivalent here. */
					// Values are narrowed to the field size. For example, Integer 70000 in I2 is
					// written as 0x1170.
					size += fmt.size;
					if (bbuf != null)
					{
						Object outResult = null;
						/* If paramObj is not null, 
						 * the field data is extracted from paramObj.
						 */
						if (paramObj != null)
						{
							outResult = fmt.getValue(paramObj);
						}
						else
						{
							if (currentParam != null)
							{
								outResult = args[argIdx];
							}
						}
						
						if (outResult != null)
						{
							if (outResult.getClass() == Long.class)
							{
								long l = (long)outResult;
								if (fmt.size == 8)
								{
									bbuf.putLong(l);
								}
								else if (fmt.size == 4)
								{
									bbuf.putInt((int)l);
								}
								else if (fmt.size == 2)
								{
									bbuf.putShort((short)l);
								}
							}
							else if (outResult.getClass() == Integer.class)
							{
								int d = (int)outResult;
								if (fmt.size == 8)
								{
									bbuf.putLong(d);
								}
								else if (fmt.size == 4)
								{
									bbuf.putInt(d);
								}
								else if (fmt.size == 2)
								{
									bbuf.putShort((short)d);
								}
							}
							else if (outResult.getClass() == Short.class)
							{
								short s = (short)outResult;
								if (fmt.size == 8)
								{
									bbuf.putLong(s);
								}
								else if (fmt.size == 4)
								{
									bbuf.putInt(s);
								}
								else if (fmt.size == 2)
								{
									bbuf.putShort(s);
								}
							}
							else
							{
								throw new PacketFormatException("Expecting short, integer or long.");
							}
						}
						else
						{
							for (int j=0; j<fmt.size; j++)
								bbuf.put((byte)0);
						}
					}
					// Arguments are consumed only in plain-argument mode. In field-source mode the
					// values come from the object.
					if (paramObj == null)
						argIdx++;
					break;
				case 'D':
					size += fmt.size;
					if (bbuf != null)
					{
						byte[] src;
						
						if (paramObj != null)
						{
							Object value = fmt.getValue(paramObj);
							// A single Byte field is written as one byte, zero-padded to the field
							// size.
							if (value.getClass() == Byte.class)
							{
								src = new byte[1];
								src[0] = (Byte)value;
							}
							else
							{
								src = (byte[])value;
							}
						}
						else
						{
							if (currentParam != null)
							{
								if (currentParam instanceof KESerialable)
								{
									src = ((KESerialable)currentParam).toBytes();
								}
								else if (currentParam instanceof Byte)
								{
									src = new byte[] { (byte)currentParam }; 
								}
								else
								{
									src = (byte[])currentParam;
								}
							}
							else
							{
								/* Nothing given, fill with 0. */
								src = new byte[fmt.size];
							}
						}
						
						putFixData(bbuf, src, fmt.size);
					}
					
					if (paramObj == null)
						argIdx++;
					break;
				case 'V':
					/* Data with size embedded, always copy it into buffer. */
					if ((currentParam == null) && (paramObj == null))
						throw new PacketFormatException("Object to be serialized is null but the format contains Variable Size field.");
					
					byte[] src;
					int itemsize;
					if (paramObj != null)
					{
						src =(byte[])fmt.getValue(paramObj);
						itemsize = src.length;
					}
					else
					{
						if (currentParam instanceof KESerialable)
						{
							src = ((KESerialable)currentParam).toBytes();
						}
						else
						{
							src = (byte[])currentParam;
						}
						// A plain V field takes two arguments: the data, then an Integer byte
						// count. put(cmd, seq, data, sendLen) with "I2V2" follows this.
						itemsize = (int)args[argIdx + 1];
					}
						
					// The prefix plus the data: V2 with 10 bytes adds 12.
					size += itemsize + fmt.size;
					if (bbuf != null)
					{
						// Any V size other than 2 writes a 4-byte count.
						if (fmt.size == 2)
						{
							bbuf.putShort((short)itemsize);
						}
						else
						{
							bbuf.putInt(itemsize);
						}
							
						putFixData(bbuf, src, itemsize);
					}
					
					if (paramObj == null)
					{
						argIdx++;
						argIdx++;
					}

					break;
				case 'X':
					size += fmt.size;
					if (bbuf != null)
					{
						for (int j=0; j<fmt.size; j++)
							bbuf.put((byte)0);
					}
					break;
				case 'S':  /* Fixed size string, or variable string when size is 0. */
					String s;
					if (paramObj != null)
					{
						s = (String)fmt.getValue(paramObj);
					}
					else
					{
						s = (String)currentParam;
					}
					
					int len;
					if (fmt.size == 0)
					{
						/* Variable string, size of string data are located
						 * at the beginning of string data */
						if ((currentParam == null) && (paramObj == null))
							throw new PacketFormatException("Object to be serialized is null but the format contains Variable String field.");
						
						// The count includes one zero terminator. "abc" is written as count 4,
						// then 'a' 'b' 'c' 0, which is 6 bytes in all.
						len = s.length() + 1;  // Extra 1 means '\0'.
						if (bbuf != null)
						{
							bbuf.putShort((short)len);
						}
						
						size += 2 + len;
					}
					else
					{
						// A fixed string is cut at the field size or zero-padded. A string of the
						// full size gets no terminator.
						len = fmt.size;
						size += len;
					}
					
					if (bbuf != null)
					{
						if (s != null)
						{
							int j;
							// Each char keeps only its low 8 bits.
							for (j=0; (j<len) && (j<s.length()); j++)
								bbuf.put((byte)s.charAt(j));
							for (; j<len; j++)
								bbuf.put((byte)0);
						}
						else
						{
							for (int j=0; j<len; j++)
								bbuf.put((byte)0);
						}
					}
					
					if (paramObj == null)
						argIdx++;
					
					break;
				case 'A':   /* Array followed. */
				{
					if ((currentParam == null) && (paramObj == null))
						throw new PacketFormatException("Object to be serialized is null but the format contains Array field.");
					
					Object srcArray;
					if (paramObj != null)
					{
						srcArray = fmt.getValue(paramObj);
					}
					else
					{
						srcArray = currentParam;
					}
					// srcArray must be a Java array, or Array.getLength throws
					// IllegalArgumentException.
					int length = Array.getLength(srcArray); /* How many objects in array. */
					int copyLength = length;
					int itemSize = 0;
					// A0 writes a 2-byte item count and every item. A with size n writes at most n
					// items.
					if (fmt.size == 0)
					{
						/* Data size depends on real length. */
						size += 2;
						if (bbuf != null)
						{
							bbuf.putShort((short)length);
						}
					}
					else if (fmt.size < length)
					{
						copyLength = fmt.size;
					}
					
					for (int i=0; i<copyLength; i++)
					{
						itemSize = fmt.subMatcher.serialize(bbuf, Array.get(srcArray,i));
						size += itemSize;
					}
					
					// Padding uses the size of the last item written. For example, A4 with one
					// 6-byte item adds 18. The bytes are skipped, not written, and are zero only
					// because put allocates a fresh array. An empty array leaves itemSize 0, so no
					// padding is added.
					if ((fmt.size > copyLength) && (itemSize > 0))
					{
						/* Padding 0 after. */
						int paddingSize = itemSize * (fmt.size - copyLength); 
						size += paddingSize;
						if (bbuf != null)
							bbuf.position(bbuf.position() + paddingSize);
					}
				}
					break;
					
				case 'O':
				{
					if ((currentParam == null) && (paramObj == null))
						throw new PacketFormatException("Object to be serialized is null but the format contains Object field.");
					
					Object srcObj;
					if (paramObj != null)
					{
						srcObj = fmt.getValue(paramObj);
					}
					else
					{
						srcObj = currentParam;
					}
					int itemSize = fmt.subMatcher.serialize(bbuf, srcObj); 
					size += itemSize;
					
					/* If that object has been processed, clear it for next. */
					if (switchToParamObj)
					{
						paramObj = null;
						argIdx++;
					}
					break;
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Serialize the given argument list and combine it with the command ID 
	 * to generate a new packet.
	 * 
	 * @param cmd   command ID
	 * @param args  a sequence of objects to be serialized 
	 * @return	the generated packet, or null on format error.
	 */
	public MessagePacket put(int cmd, Object... args)
	{
		try
		{
			synchronized(this)
			{
				// The first pass, with a null buffer, returns the exact size. The second pass
				// fills an array of exactly that size.
				int size = _putArgs(null, cmd, args);
				byte[] outData = new byte[size]; 
				
				ByteBuffer bbuf = ByteBuffer.wrap(outData);
				_putArgs(bbuf, cmd, args);
			
				return new MessagePacket(outData, size);
			}
		}
		catch(PacketFormatException e)
		{
			e.printStackTrace();
			ErrorLogger.log(this, "Unexpected error happened when generating data package: {}.", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sends the payload in chunks of at most 1024 bytes, each as "I2V2": a sequence number, then
	 * length-prefixed data. The first chunk is preceded by the 4-byte total length. The last chunk
	 * has 0x8000 set in its sequence. For totalLength 2500 the chunks are 1028 (1024+4), 1024 and
	 * 452 bytes, with sequences 0, 1 and 0x8002.
	 */
	public static EC outputMultiplPackets(PacketWriter pw, int cmd, byte[] base, int offset, int totalLength) {
		
		PacketMatcher pm = KEBaseCommand.initializeMatcher("I2V2");
		
		int start = offset;
		int remain = totalLength;
		short sequence = 0;
		boolean last = false;
		
		while (remain > 0)
		{
			/* Send at most 1024 bytes per packet. */
			int currentLen = ((remain > COMMAND.PKT_SIZE) ? COMMAND.PKT_SIZE : remain);
			if (remain <= COMMAND.PKT_SIZE)
			{
				last = true;
			}

			int sendLen = currentLen;
			byte[] data;

			if (sequence == 0)
			{
				sendLen += 4;
				data = new byte[sendLen];
				ByteBuffer tmpbbuf = ByteBuffer.wrap(data);
				tmpbbuf.putInt(totalLength);
				tmpbbuf.put(base, start, currentLen);
			}
			else
			{
				data = Arrays.copyOfRange(base, start, start + currentLen);
			}
			
			if (last)
			{
				sequence |= (short)0x8000;
			}
								
			try {
				MessagePacket req = pm.put(cmd, sequence, data, sendLen);
				if (req == null)
				{
					throw new IOException("Create message packet error");
				}
										
				// The offset counts payload bytes already sent and excludes the 4-byte length
				// prefix.
				EC rc = pw.write(req, sequence, (totalLength - remain), sendLen, totalLength);
				if(rc != EC.SUCCESS)
				{
					return rc;
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				return EC.FAIL;
			}
			
			if (last)
			{
				LOG.debug("Last upgrade packet has been sent.");
				break;
			}
			
			remain -= currentLen;
			start  += currentLen;
			sequence++;
			
			// Keeps the sequence below the 0x8000 last-packet bit, so at most 32767 chunks are
			// sent.
			if (sequence >= 0x7FFF)  /* Sequence number space exhausted. */
			{
				break;
			}
		}
		return EC.SUCCESS;
	}
	
	public EC multiplePacketPut(PacketWriter pw, int cmd, Object... args)
	{
		try
		{
			synchronized (this)
			{
				int totalLength = _putArgs(null, cmd, args);
				byte[] base = new byte[totalLength];
				ByteBuffer bbuf = ByteBuffer.wrap(base);
				_putArgs(bbuf, cmd, args);
				// Offset 2 skips the command ID written by _putArgs, because pm.put puts cmd into
				// every chunk packet.
				return outputMultiplPackets(pw, cmd, base, 2, totalLength - 2);
			}
		}
		catch (PacketFormatException e)
		{
			e.printStackTrace();
			ErrorLogger.log(this, "Unexpected error happened when generating data package: {}.", e.getMessage());
			return EC.FAIL;
		}
	}
	
	/**
	 * Create a MessagePacket by given parameters. In contrast with put() method,
	 * the PacketMatcher is obtained for the given format. This method provides a
	 * convenient way when one time parameters encoding is needed.
	 *  
	 * @param fmt  the parameter format definition.
	 * @param cmd  command ID
	 * @param args  a sequence of objects to be serialized 
	 * @return	the generated packet.
	 */
	public static MessagePacket assembly(String fmt, int cmd, Object... args)
	{
		PacketMatcher pm = KEBaseCommand.initializeMatcher(fmt);
		return pm.put(cmd, args);
	}
	
	/**
	 * Parse the given MessagePacket data to field values and assign these values
	 * to the PacketParam container if their field name match with each other.
	 * A new container is created when auto creation is enabled or none exists.
	 * 
	 * @param inPacket the MessagePacket to be parsed.
	 * @return the PacketParam object filled in parsed data.
	 * @throws PacketFormatException  indicating errors while processing format
	 */
	public synchronized PacketParam parse(MessagePacket inPacket) throws PacketFormatException
	{
		// With auto creation, each call gets a new container. A container set through the
		// constructor is overwritten field by field on every parse. An out command's matcher is
		// shared by all connections, so the container and the cursor are used under the lock.
		if (_autoCreateContainerFlag || (_container == null))
		{
			if (_containerClass == null)
			{
				throw new PacketFormatException("No container class defined.");
			}
			
			/* Create a new instance just prior to the next parsing. */            
			try 
			{
				// The container class needs an accessible no-argument constructor. Any failure
				// becomes PacketFormatException.
				_container = (PacketParam) _containerClass.newInstance();
			} 
			catch (Exception e) 
			{
				throw new PacketFormatException("Cannot create instance of class " + _containerClass.getName() + ".");
			}
		}
		
		return parse(inPacket.getData(), inPacket.getLength(), _container);
	}
	
	/**
	 * Parse the given data and assign values to the specified PacketParam object.
	 * 
	 * @param data data to be parsed
	 * @param length data length
	 * @param container the container in which values are stored in their corresponding
	 * fields
	 * @return on success return the container object, otherwise exception happens. 
	 * @throws PacketFormatException indicating errors while processing format
	 */
	public PacketParam parse(byte[] data, int length, PacketParam container) throws PacketFormatException
	{
		ReflectGenerator rg = new ReflectGenerator(container);
		scanBuffer(data, length, rg);
		return container; 
	}
	
	/**
	 * Parse given data and store data items in an object array. A new instance can
	 * be created every time by constructor PacketMatcher(String format) that is not
	 * associate to an existent container object. one-off parse.
	 * 
	 * @param data data to be parsed.
	 * @param length data length
	 * @return  an object array with each item corresponding to the matched data
	 * @throws PacketFormatException  indicating errors while processing format.
	 */
	public Object[] parse(byte[] data, int length) throws PacketFormatException
	{
		ParamArrayGenerator rg = new ParamArrayGenerator(getTagCount());
		scanBuffer(data, length, rg);
		return rg.getParsed();
	}
	
	/**
	 * Parse the given byte array and call the specified FieldGenerator to deal with
	 * parsed data items.
	 * 
	 * @param data  data to be parsed.
	 * @param length data length.
	 * @param fg FieldGenerator instance to determine what operation will be performed
	 * for each parsed data item.
	 * @return length of parsed data.
	 * @throws PacketFormatException indicating errors while processing given format.
	 */
	public synchronized int scanBuffer(byte[] data, int length, FieldGenerator fg) throws PacketFormatException
	{
		boolean bExitFlag = false;
		ByteBuffer buf = ByteBuffer.wrap(data);
		
		// A length larger than the array is ignored, and the whole array is scanned.
		if (length < data.length)
			buf.limit(length);
		
		buf.order(ByteOrder.BIG_ENDIAN);  // ONLY Big Endian is supported here!!
		
		/* Scan from beginning. */
		buf.position(0);
		
		/* Skip the command field. */
		buf.getShort();
		
		int argIndex = 0;
		try
		{
			for (FormatIndicator fmt = start(); fmt != null; fmt = next())
			{
				switch (fmt.type)
				{
				case 'D':
				{
					if (buf.remaining() < fmt.size)
					{
						bExitFlag = true;
						LOG.warn("Insufficient data to parse field \"{}\"", fmt.fieldName);
						break;
					}
					if (fmt.size == 1)
					{
						byte value = buf.get();
						fg.assign(fmt, argIndex++, value);
					}
					else
					{
						byte[] target = new byte[fmt.size];
						buf.get(target, 0, fmt.size);
						fg.assign(fmt, argIndex++, target);
					}
					break;
				}
				// Falls through to 'I' on purpose. The exit flag set here is cleared only when the
				// return code read is 0, so a nonzero R2 value is assigned and the scan stops.
				case 'R':
					bExitFlag = true;
				case 'I':
				{
					if (fmt.size == 2)
					{
						if (buf.remaining() < 2)
						{
							bExitFlag = true;
							LOG.warn("Insufficient data of type 'short' to parse field \"{}\"", fmt.fieldName);
						}
						else
						{
							short rc = buf.getShort();
							fg.assign(fmt, argIndex++, rc);
							
							/* When 'R' is met, the packet is a response. The return code
							 * is always returned when 'R' is the first entry followed by the
							 * output items. Scan will be aborted upon 'bExitFlag' set to true 
							 * if the return code is not success. 
							 */
							if (rc == 0)
								bExitFlag = false;
						}
					}
					else if (fmt.size == 4)
					{
						if (buf.remaining() < 4)
						{
							bExitFlag = true;
							LOG.warn("Insufficient data of type 'integer' to parse field \"{}\"", fmt.fieldName);
						}
						else
						{
							int rc = buf.getInt();
							fg.assign(fmt, argIndex++, rc);
							
							/* When 'R' is met, the packet is a response. The return code
							 * is always returned when 'R' is the first entry followed by the output
							 * items. Scan will be aborted upon 'bExitFlag' set to true 
							 * if the return code is not success. 
							 */
							if (rc == 0)
								bExitFlag = false;
						}
					}
					else if (fmt.size == 8)
					{
						if (buf.remaining() < 8)
						{
							bExitFlag = true;
							LOG.warn("Insufficient data of type 'long' to parse field \"{}\"", fmt.fieldName);
						}
						else
						{
							long rc = buf.getLong();
							fg.assign(fmt, argIndex++, rc);
							
							/* When 'R' is met, the packet is a response. The return code
							 * is always returned when 'R' is the first entry followed by the output
							 * items. Scan will be aborted upon 'bExitFlag' set to true 
							 * if the return code is not success. 
							 */
							if (rc == 0)
								bExitFlag = false;
						}
					}
					else
					{
						// This is thrown inside the try, so it reaches the caller wrapped by the
						// catch below.
						throw new PacketFormatException("Data length following 'I'/'R' must be 2, 4 or 8.");
					}
					break;
				}
				case 'S':  /* Fixed size or length-prefixed string followed. */
				{
					int strLength;
					if (fmt.size != 0)
					{
						strLength = fmt.size;
					}
					else
					{
						/* Length of the string is provided by 2-bytes field. */
						if (buf.remaining() < 2)
						{
							bExitFlag = true;
							LOG.warn("Insufficient string length to parse field \"{}\"", fmt.fieldName);
							break;
						}
						
						// Read as an unsigned short.
						strLength = buf.getShort() & 0xffff;
					}
					
					if (strLength > buf.remaining())
					{
						bExitFlag = true;
						LOG.warn("Insufficient String data to parse field \"{}\"", fmt.fieldName);
						break;
					}
					
					// Indices into the backing array are absolute, because the buffer wraps data
					// from offset 0.
					byte[] backbuf = buf.array();
					int copyLength = strLength;
					int start = buf.position();
					
					/* String need not fill up the whole space. 
					 * It can be followed by 0.
					*/
					for (int j=0; j<strLength; j++)
					{
						if (backbuf[start++] == 0)
						{
							copyLength = j;
							break;
						}
					}
					
					/* Generate a new String object. */
					String str = new String(backbuf, buf.position(), copyLength);
					
					fg.assign(fmt, argIndex++, str);
					
					/* Move position */
					buf.position(buf.position() + strLength);
					break;
				}
				case 'V':  /* Variable length data with a 2 or 4 bytes size field. */
				{
					int datalen;
					/* Get the real data length */
					if (fmt.size == 2)
					{
						if (buf.remaining() < 2)
						{
							bExitFlag = true;
							LOG.warn("Insufficient data of vardata length2 to parse field \"{}\"", fmt.fieldName);
							break;
						}
						
						datalen = buf.getShort() & 0xffff;
					}
					else if (fmt.size == 4)
					{
						if (buf.remaining() < 4)
						{
							bExitFlag = true;
							LOG.warn("Insufficient data of vardata length4 to parse field \"{}\"", fmt.fieldName);
							break;
						}
						
						datalen = buf.getInt();
					}
					else
					{
						throw new PacketFormatException ("Data length following 'V' must be 2 or 4.");
					}
					
					if (datalen > buf.remaining())
					{
						bExitFlag = true;
						LOG.warn("Insufficient data to parse field \"{}\"", fmt.fieldName);
						break;
					}
					/* Don't make a copy here, the buffer is referenced directly. */
					ByteArrayBuffer target = new ByteArrayBuffer(buf.array(), buf.position(), datalen);
					buf.position(buf.position() + datalen);
					fg.assign(fmt, argIndex++, target);
					break;
				}
				case 'X':
				{
					if (buf.remaining() < fmt.size)
					{
						bExitFlag = true;
						LOG.warn("Insufficient skip data to parse.");
						break;
					}
					
					/* 'fmt.size' bytes will be skipped. */
					buf.position(buf.position() + fmt.size);
					break;
				}
				// Tags with no parse branch here, 'A' and 'O' included, end the scan.
				default:
					bExitFlag = true;
					break;
				}
				
				if (bExitFlag)
					break;
			}
			
			// Bytes consumed, including the 2-byte command field.
			return buf.position();
		}
		catch (Exception e)
		{
			// Something wrong. Data format is not valid.
			throw new PacketFormatException(e, "Insufficient data than expected.");
		}
	}
	
	public PacketParam getContainer()
	{
		return _container;
	}
	
	/**
	 * The auto-create flag is unchanged. After the Class constructor, parse(MessagePacket) still
	 * replaces this container. A null argument throws NullPointerException.
	 */
	public void setContainer(PacketParam _container)
	{
		this._container = _container;
		_containerClass = _container.getClass();
	}
	
	public Class<?> getParamClass()
	{
		return _containerClass;
	}
}
