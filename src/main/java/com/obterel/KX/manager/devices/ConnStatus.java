package com.obterel.KX.manager.devices;

/**
 * Holds one connection-state byte per stream, six streams.
 */
public class ConnStatus {

	/**
	 * Array of 6 values of the connstatus for each tx.
	 */
	private byte[] _connStatus;
	

	/* see KE Data specification CONN COMMAND. */
	public static final byte AVAILABLE = 0x04;
	public static final byte VIEWONLY = 0x05;
	public static final byte SHARE_OCCUPY = 0x06;
	public static final byte EXCLUSIVE = 0x07;
	
	public static final byte POWEROFF = 0x00;
	public static final byte NOTVALID = (byte)0xFF;
	

	/**
	 * All six streams start as POWEROFF.
	 */
	public ConnStatus() {
		this._connStatus = new byte[Streams.STREAM_NUMBER];
		for(int i=0; i<Streams.STREAM_NUMBER; ++i) {
			this._connStatus[i] = POWEROFF;
		}		
	}	
	
	public byte[] getConnStatus() {
		return _connStatus;
	}
	/**
	 * Stores the array as given; every other method assumes at least six entries.
	 */
	public void setConnStatus(byte[] connStatus) {
		_connStatus = connStatus;
	}

	
	//condensed-connstatus: every 2 bits represents the connstatus of a TX.
	public short getCondensedStatus() {
		// The low 2 bits of stream i are shifted left by 2*i bits and ORed in, with stream 0
		// lowest; stream 1, for example, is shifted by 2.
		short status = 0;
		for(int i=0; i<Streams.STREAM_NUMBER; ++i) {
			status |= (getConnStatus()[i] & 0x03) << i*2;
		}
		return status;
	}
	
	
	/**
	 * Create the targetConnStatus array from the data get from TX_STATUS polling (KE8950).
	 * In this function we take care of the ZERO part which is NOT returned by the 8950. 
	 * @param targetConnStatus
	 */
	public void updateConnStatus(byte[] targetConnStatus) {
		// Input needs at least six entries. An entry of 0xFF keeps the previous value, so partial
		// polling data doesn't overwrite known states.
		for(int i = 0; i < Streams.STREAM_NUMBER; ++i) {
			if (targetConnStatus[i] != ConnStatus.NOTVALID) {  //if set to 0xFF (value not provided by TX_STATUS), we leave its value unaffected.
				this._connStatus[i] = targetConnStatus[i];							
			}			
		}		
	}
	
	public void updateConnStatus(int streamNum, byte connMode) {
		// Stream numbers of 6 or more are ignored; a negative number throws
		// ArrayIndexOutOfBoundsException.
		if (streamNum < Streams.STREAM_NUMBER) {
			this._connStatus[streamNum] = connMode;							
		}
	}
	

	/**
	 * Matches exact mode values only, so 0, unknown codes and combined bits such as 0x03 all map
	 * to AVAILABLE.
	 */
	public static byte toStreamMode(byte cm) {
		switch (cm) {
			case 0x01 /* CONN_CMD_mode.VIEWONLY */:
				return VIEWONLY;
			case 0x02 /* CONN_CMD_mode.SHARE */:
			case 0x04 /* CONN_CMD_mode.OCCUPY */:
				return SHARE_OCCUPY;	
			case 0x08 /* CONN_CMD_mode.EXCLUSIVE */:
				return EXCLUSIVE;	
		}
		return AVAILABLE;
	}
	public void AllTXPowerOff() {
		for(int i=0; i<Streams.STREAM_NUMBER; ++i) {
			this._connStatus[i] = ConnStatus.POWEROFF;
		}		
	}
	
	/**
	 * Only powered-off streams become AVAILABLE; streams in view, share or exclusive state keep
	 * that state.
	 */
	public void AllTXPowerOn() {
		for(int i=0; i<Streams.STREAM_NUMBER; ++i) {
			if (this._connStatus[i] == ConnStatus.POWEROFF) {
				this._connStatus[i] = ConnStatus.AVAILABLE;
			}
		}		
	}

	//Translate a single POWERONOFF-status to the CONNSTATUS
	public void translateSingleTXStatus(int streamNum, int status) {
		// Status 0 powers the stream off. Any other value marks it AVAILABLE only if it was off.
		// streamNum is not range-checked here.
		if (status == 0) {
			_connStatus[streamNum] = ConnStatus.POWEROFF;
		}
		else if (_connStatus[streamNum] == ConnStatus.POWEROFF) {  //TX_POWERON or other error
			_connStatus[streamNum] = ConnStatus.AVAILABLE;
		}
	}

	//similar with translateSingleTXStatus(), but for ALL TX
	public void translateAllTXStatus(int status) {
		for (int i = 0; i < Streams.STREAM_NUMBER; ++i) {
			this.translateSingleTXStatus(i, status);
		}
	}
	
	/**
	 * Bytes widen with sign extension, so NOTVALID reads as -1, not 255.
	 */
	public int[] getStatusValues() {
		int[] values = new int[_connStatus.length];
		for(int i=0; i < _connStatus.length; ++i) {
			values[i] = _connStatus[i];
		}
		return values;
	}
}
