/*
 * Models a connectable target as six per-stream transmitter ids plus permission, enabled-stream
 * and bound flags, and is the serializable base that Target extends. When the target is bound,
 * every stream slot holds the same TX id, and reads go through the KM slot. When it is unbound,
 * each slot may name a different TX. The bound flag must be set before any per-stream id is
 * written, because setTxId ignores writes on bound targets.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.Global;

import org.codehaus.jackson.annotate.JsonIgnore;

public class POJO_Target extends Entity {
  /**
   * Always exactly STREAM_NUMBER entries; the array itself is final, so setters overwrite elements
   * rather than replacing it.
   */
  protected final String[] _txIds = new String[Streams.STREAM_NUMBER]; // 0:KM, 1:Video, 2:Audio, 3:USB, 4:Serial, 5:Video2. All are identical for bound TXs.
  private byte _perm;
  private byte _activePerm;

  protected byte _enabledStreams;
  protected boolean _bound;
  private String _location;
  
  // Required empty constructor for Jackson
  public POJO_Target() {}
    
  public POJO_Target(Transmitter tx)
  {
		super(tx.getId(), tx.getName(), tx.getDescription());
  	setLocation(tx.getLocation());
		setBound(true);
		// Permission starts from the system configuration's initial allowed connection mode; the
		// TX's stream mask is narrowed to a byte.
		setPerm(Global.getSysConfiguration().getInitAllowedConnectionMode());
		setStreams((byte)tx.getEnabledStreams());
		
		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
			_txIds[i] = tx.getId();
  }
  
	// Bound targets use videoTxId for every stream; unbound ones get one TX id per stream.
	public POJO_Target(String id, String name, String description, String location, byte perm, byte enabledStreams, boolean boundFlag, String videoTxId, String audioTxId, String usbTxId, String serialTxId) {
		super(id, name, description);
		setLocation(location);
		// setBound must run before the setTxId calls below, because setTxId silently does nothing
		// once the target is bound.
		setBound(boundFlag);
		setPerm(perm);
		setStreams(enabledStreams);
		
		if (boundFlag)
		{
			for (int i = 0; i < Streams.STREAM_NUMBER; i++)
				_txIds[i] = videoTxId;
		}
		else
		{
			setTxId(Streams.KM, videoTxId);
			setTxId(Streams.VIDEO, videoTxId);
			setTxId(Streams.VIDEO2, videoTxId);
			setTxId(Streams.AUDIO, audioTxId);
			setTxId(Streams.USB, usbTxId);
			setTxId(Streams.SERIAL, serialTxId);
		}
	}

	// Unbound target with default permission and all streams enabled.
	public POJO_Target(String id, String name, String description, String location, String videoTxId, String audioTxId, String usbTxId, String serialTxId) {
		// Passes ALL_STREAMS (0x3E), which leaves out KM_BIT, and marks the target unbound.
		this(id, name, description, location, (byte)15, (byte)Streams.ALL_STREAMS, false, videoTxId, audioTxId, usbTxId, serialTxId);
	}

	// Constructor for Bound Target (inner and outer)
	public POJO_Target(String id, String name, String description, String location, byte perm, byte enabledStreams, String txId) {
		super(id, name, description);
		setLocation(location);
		setBound(true);
		setPerm(perm);
		setStreams(enabledStreams);
		
		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
			_txIds[i] = txId;
	}

  // Deep copy of a POJO_Target
  public POJO_Target(POJO_Target ptgt)
  {
  	String[] src = ptgt.getTxIds();
  	// Copies element by element into this object's own array, so the copy's ids can change without
  	// touching the source; _activePerm is not carried over and stays 0.
  	for (int i = 0; i < _txIds.length; i++)
  		this._txIds[i] = src[i];
  	
  	this._perm = ptgt.getPerm();
  	this._enabledStreams = ptgt.getStreams();
  	this._bound = ptgt.isBound();
  	
  	this.setId(ptgt.getId());
  	this.setName(ptgt.getName());
  	this.setDescription(ptgt.getDescription());
  	this.setLocation(ptgt.getLocation());
  }
  
  public String[] getTxIds() {
		// Returns the live internal array, so callers that write into it change this target.
		return _txIds;
	}
  
  public void setTxIds(String[] txIds) {
  	// Reads the first STREAM_NUMBER entries and throws if the input is shorter; unlike setTxId,
  	// this writes even when the target is bound.
  	for (int i = 0; i < Streams.STREAM_NUMBER; i++)
  		_txIds[i] = txIds[i];
	}

	@JsonIgnore
	public String getVideoId() {
		return getTxId(Streams.VIDEO);
	}

	@JsonIgnore
	public String getAudioId() {
		return getTxId(Streams.AUDIO);
	}

	@JsonIgnore
	public String getUsbId() {
		return getTxId(Streams.USB);
	}

	@JsonIgnore
	public String getSerialId() {
		return getTxId(Streams.SERIAL);
	}
  
  public byte getPerm() {
		return _perm;
	}
  
  public void setPerm(byte perm) {
  	_perm = perm;
  }
  
  public boolean isBound() {
		return _bound;
	}
  
  @JsonIgnore
  public byte getBoundByte() {
		// Encodes the bound flag as 1 or 0 for byte-oriented callers; JsonIgnore keeps this
		// derived value out of JSON.
		return isBound() ? (byte)1 : 0;
	}
  
  public byte getStreams() {
		return _enabledStreams;
	}
  
  public void setStreams(byte enabledStreams) {
  	_enabledStreams = enabledStreams;
  }
  
  protected void setBound(boolean bound) {
		_bound = bound;
	}
  
	@JsonIgnore
  protected String getTxId(int idx)
  {
  	// Indices at or above STREAM_NUMBER yield null; a bound target answers every stream from the
  	// KM slot.
  	if (idx >= Streams.STREAM_NUMBER)
  		return null;
  	
  	if (!isBound())
  		return _txIds[idx];
  	else
  		return _txIds[Streams.KM];
  }

	protected void setTxId(int idx, String txId) {
  	// Ignored on bound targets and for indices at or above STREAM_NUMBER.
  	if (!isBound() && idx < Streams.STREAM_NUMBER)
  		_txIds[idx] = txId;
	}
	
	public String getLocation() {
		return _location;
	}

	public void setLocation(String location) {
  	_location = location;
	}
	
  public byte getActivePerm() {
		return _activePerm;
	}

	public void setActivePerm(byte perm) {
		_activePerm = perm;
	}
	
}
