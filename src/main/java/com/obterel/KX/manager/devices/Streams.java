/*
 * Defines the stream slots of a target in two parallel encodings: array indices 0 to 5 and bit
 * masks with bit n equal to 1 shifted by index n. A Streams instance wraps one such mask byte with
 * bit getters and setters. The static helpers render a mask as tag letters and group the requested
 * streams of a target by the TX that carries them.
 */
package com.obterel.KX.manager.devices;

public class Streams {
	// ** Array indices of the per-stream TX ids in POJO_Target *************
	public static final int KM = 0;
	public static final int VIDEO = 1;
	public static final int AUDIO = 2;
	public static final int USB = 3;
	public static final int SERIAL = 4;
	public static final int VIDEO2 = 5;
	public static final int STREAM_NUMBER = 6;
	
	// ** Stream bits. */
  public static final int KM_BIT = 0x01;
  public static final int VIDEO_BIT = 0x02;
  public static final int AUDIO_BIT = 0x04;
  public static final int SERIAL_BIT = 0x10;
  public static final int USB_BIT = 0x08;  
  public static final int VIDEO2_BIT = 0x20;
  /**
   * 0x02 | 0x10 | 0x20 = 0x32: video, serial and second video.
   */
  public static final int DEFAULT_ENABLED_STREAMS = VIDEO_BIT | SERIAL_BIT | VIDEO2_BIT;
  /**
   * 0x3E, every stream bit except KM_BIT.
   */
  public static final int ALL_STREAMS = VIDEO_BIT | AUDIO_BIT | USB_BIT | SERIAL_BIT | VIDEO2_BIT;
  
	/**
	 * Indexed by stream index, not by bit value, so tag i describes bit 1 shifted by i.
	 */
	private static final char[] _streamTags = new char[] {'K', 'V', 'A', 'U', 'S', 'W'};

	private byte _streams;
	
	public Streams(byte streams) {
		_streams = streams;
	}

	public static String getStreamsStr(byte streams, String seprator) {
  	String str = "";
  	// Only indices 1 to 4 are rendered, so the KM and VIDEO2 bits never appear; for example, 0x16
  	// with separator "," gives "V,A,S", and with null it gives "VAS".
  	for (int i = Streams.VIDEO; i < Streams.STREAM_NUMBER - 1; i++)
	  {
	  	if ((streams & (1 << i)) != 0)
	  	{
	  		if (seprator == null)
	  			str += _streamTags[i];
	  		else if (str.equals(""))
	  			str += _streamTags[i];
	  		else
	  			str += seprator + _streamTags[i];
	  	}
	  }
	  return str;
	}

	public String getStreamsStr() {
		return getStreamsStr(_streams, null);
	}
	
	@Override
	public boolean equals(Object old) {
		// Equality is the mask byte alone.
		return _streams== ((Streams)old)._streams;
	}
	
	public byte getStreams() {
		return _streams;
	}

	public boolean isVideoEnFlag() {
		return (_streams & Streams.VIDEO_BIT) != 0;
	}
	public void setVideoEnFlag(boolean videoEnFlag) {
		if (videoEnFlag)
			this._streams |= Streams.VIDEO_BIT;
		else
			this._streams &= ~Streams.VIDEO_BIT;
	}
	public boolean isAudioEnFlag() {
		return (_streams & Streams.AUDIO_BIT) != 0;
	}
	public void setAudioEnFlag(boolean audioEnFlag) {
		if (audioEnFlag)
			this._streams |= Streams.AUDIO_BIT;
		else
			this._streams &= ~Streams.AUDIO_BIT;
	}		
	
	public boolean isUSBEnFlag() {
		return (_streams & Streams.USB_BIT) != 0;
	}
	public void setUSBEnFlag(boolean USBEnFlag) {
		if (USBEnFlag)
			this._streams |= Streams.USB_BIT;
		else
			this._streams &= ~Streams.USB_BIT;
	}
	
	public boolean isRSEnFlag() {
		return (_streams & Streams.SERIAL_BIT) != 0;
	}
	public void setRSEnFlag(boolean RsEnFlag) {
		if (RsEnFlag)
			this._streams |= Streams.SERIAL_BIT;
		else
			this._streams &= ~Streams.SERIAL_BIT;
	}

	public Streams combineAnd(byte streams) {
		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
		{
		}
		
		return this;
	}
	
  // Merges the requested streams of identical target TXs into one entry.
  public static byte[] mergeTXStreams(Target target, byte streams)
  {
  	// Starts with each requested stream in its own slot, holding that stream's single bit.
  	byte[] subStreams = new byte[Streams.STREAM_NUMBER];
  	String[] txIds = target.getTxIds();
  	
  	for (int i = 0; i < Streams.STREAM_NUMBER; i++)
  	{
    	byte streamBit = (byte)(1 << i);  		
    	if ((streams & streamBit) != 0)
    		subStreams[i] = streamBit;
  	}
  	
    for (int i = 0; i < Streams.STREAM_NUMBER; i++)
    {
    	// A slot is skipped only when it has neither a requested bit nor a TX id, so an
    	// unrequested slot with an id can still collect bits from later slots.
    	if (subStreams[i] == 0 && txIds[i] == null)
    		continue;
    	
    	for (int j = i + 1; j < Streams.STREAM_NUMBER; j++)
    	{
    		// Worked case: a bound target with all ids "T1" and streams 0x12 leaves slot 0 as 0x12
    		// and every other slot 0, because slots 1 and 4 fold into slot 0.
    		if (subStreams[j] != 0 && txIds[j] != null && txIds[j].equals(txIds[i]))
    		{
    			subStreams[i] |= subStreams[j];
    			subStreams[j] = 0;
    		}
    	}
    }
    
    return subStreams;
  }
}
