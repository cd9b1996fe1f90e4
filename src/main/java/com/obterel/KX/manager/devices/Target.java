/*
 * Extends the per-stream TX ids of POJO_Target with live Transmitter references kept index for
 * index with those ids. It links target and transmitters both ways through associateTarget and
 * unassociateTarget. TX change and status callbacks recompute the enabled streams and the
 * connection status held in ConnStatus. Editing follows a fixed order: unassociateTXs, then
 * modifyTarget, then associateTXs.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.TargetPerm;

import java.util.Date;
import java.util.Random;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class Target extends POJO_Target {
    	
    private static final Logger LOG = Log.getLogger(Target.class);
    /**
     * Random start, so ids generated after a restart are unlikely to repeat earlier sequence
     * values.
     */
    private static int UNIQUEID_SEQ = new Random().nextInt();

	static public final int BOUND_TARGETS = 1;
	static public final int UNBOUND_TARGETS = 2;
	/**
	 * Filter bits that can be combined: ALL_TARGETS is 3, and ACCESSIBLE (4) can be OR-ed onto
	 * either.
	 */
	static public final int ALL_TARGETS = BOUND_TARGETS | UNBOUND_TARGETS;
	static public final int ACCESSIBLE = 4;


	protected ConnStatus _connStatus = new ConnStatus();
	
  // Map to the Transmitter objects.
	private Transmitter[] _txMap = new Transmitter[Streams.STREAM_NUMBER];
  private String[] _targetGroupIds;
	
	protected Target(Transmitter tx)
	{
		super(tx);
		
		// Get the Transmitter object. Remember to call associateTarget to complete the three-way mapping.
		for (int i = 0; i < Streams.STREAM_NUMBER; i++)
			_txMap[i] = tx;
		
		// Passes this before any subclass constructor has run, so associateTarget sees a partly
		// built target.
		tx.associateTarget(this);
	}
  
  protected Target(String id, String name, String description, String location, byte perm, byte enabledStreams, String videoTxId, String audioTxId, String usbTxId, String serialTxId)
  {
  	super(id, name, description, location, perm, enabledStreams, false, videoTxId, audioTxId, usbTxId, serialTxId);
  }
	
  protected Target(POJO_Target pojo_Target)
  {
  	super(pojo_Target);
  }
  
  @JsonIgnore
  public String getAltDesc()
  {
  	// With streams 0x12 and description "Desk", this gives "[VS]Desk".
  	String str = "[" + new Streams(getStreams()).getStreamsStr() + "]";
  	str += getDescription();
  	return str;
  }

	@JsonIgnore
	public Transmitter[] getTxMap() {
		return _txMap;
	}

	@JsonIgnore
	public TargetPerm getTargetPerm() {
		return new TargetPerm(getPerm());
	}

	@JsonIgnore
	public Transmitter getVideoTX() {
		return getTX(Streams.VIDEO);
	}

	@JsonIgnore
	public Transmitter getAudioTX() {
		return getTX(Streams.AUDIO);
	}

	@JsonIgnore
	public Transmitter getUsbTX() {
		return getTX(Streams.USB);
	}
  
	@JsonIgnore
	public Transmitter getSerialTX() {
		return getTX(Streams.SERIAL);
	}
	
	@JsonIgnore
	public Transmitter getVideo2TX() {
		return getTX(Streams.VIDEO2);
	}


	@JsonIgnore
  protected Transmitter getTX(int idx)
  {
  	// Same lookup rule as getTxId: out of range gives null, and a bound target always answers from
  	// the KM slot.
  	if (idx >= Streams.STREAM_NUMBER)
  		return null;
  	
  	if (!isBound())
  		return _txMap[idx];
  	else
  		return _txMap[Streams.KM];
  }
  
  public String[] getTxNames()
  {
  	// Slots with no TX object stay null in the result.
  	String[] txNames = new String[Streams.STREAM_NUMBER];
  	for (int i = 0; i < txNames.length; i++)
  	{
  		Transmitter tx = getTX(i);
  		if (tx != null)
  			txNames[i] = tx.getName();
  	}
  	return txNames;
  }
	
  protected void setTX(int idx, Transmitter tx) {
  	if (!isBound() && idx < Streams.STREAM_NUMBER)
  	{
  		// Keeps the id array and the object map in step; a null TX clears both, and bound targets
  		// are left untouched.
  		_txIds[idx] = tx == null ? null : tx.getId();
  		_txMap[idx] = tx;
  	}
	}
  
  protected void notifyTxAssociationChange(int idx, boolean isToAssociate)
  {
  	Transmitter tx = getTX(idx);
  	if (tx != null)
  	{
  		if (isToAssociate)
  		{
    		tx.associateTarget(this);
    		// After linking, the target immediately takes the TX's current status so its
    		// connection state is not stale.
    		onTXStatusChanged(tx);
  		}
    	else
    		tx.unassociateTarget(this);
    }  	
  }
  
  // Called before target editing.
  // Handle both bound and unbound cases.
  public abstract void unassociateTXs();
  
  // Called after target editing.
  // Handle both bound and unbound cases.
  public abstract void associateTXs();
  
  @JsonIgnore
  public String[] getTargetGroupIds() {
		return _targetGroupIds;
	}

	public void setTargetGroupIds(String[] targetGroupIds) {
		this._targetGroupIds = targetGroupIds;
	}
  
	public static String generateUniqueId()
	{
		// Time in the upper 32 bits, a sequence number in the lower ones.
    long uniqueid = new Date().getTime();
    // The low 32 bits of the millisecond clock land in the upper half and the sequence in the
    // lower half, so two calls in the same millisecond still differ.
    uniqueid = (uniqueid << 32) +  UNIQUEID_SEQ++;
    // Always 16 uppercase hex digits, zero-padded.
    return String.format("%016X", uniqueid);
	}

	public void modifyTarget(POJO_Target t) {
		// Links to the old TXs are dropped before the ids change; re-linking through associateTXs
		// is left to the caller.
		if (!isBound())
  		unassociateTXs();
		
		setName(t.getName());
		setDescription(t.getDescription());
		setLocation(t.getLocation());
		setPerm(t.getPerm());

		if (!isBound())
		{
			// Only the ids change here; _txMap keeps the old Transmitter objects until
			// associateTXs runs. Streams and the bound flag are never edited.
			setTxIds(t.getTxIds());
		}
	}
	
	@JsonIgnore
	public short getTypeNStatus() {
		
		// Bit 15 marks a bound target; for example, a condensed status of 0x0003 becomes 0x8003
		// when bound.
		return (short)(_connStatus.getCondensedStatus() | (isBound() ? 0x8000 : 0));
	}

  public void onTXChanged(int changeFlag) {
		if (this instanceof BoundTarget)
		{
			BoundTarget btgt = (BoundTarget)this;
			Transmitter tx = btgt.getBoundTX();
			if (tx != null)
			{
				if ((changeFlag & Device.CHANGE_STREAMS) != 0)
					_enabledStreams = (byte)tx.getEnabledStreams();
				
				btgt.copyAttributeFromTX(tx);
			}
		}
		else
		{
			if ((changeFlag & Device.CHANGE_STREAMS) != 0)
			{
				_enabledStreams = 0;
				// Each stream bit is taken only from the TX in its own slot; for example, a slot-2
				// TX that enables 0x02 adds nothing, because it lacks bit 0x04.
				for (int i = 0; i < Streams.STREAM_NUMBER; i++)
				{
					byte mask = (byte)(1 << i);
					Transmitter tx = _txMap[i];
					if (tx != null)
					{
						int thisTXStreams = tx.getEnabledStreams() & mask;
						if (thisTXStreams != 0)
							_enabledStreams |= thisTXStreams;
					}
				}
			}
		}
	}
 
 	public void updateConnStatus(int streamNum, byte connMode)
 	{
 		_connStatus.updateConnStatus(streamNum, connMode);
 	}

  // Handles both Bound and Unbound TXs.
  public void onTXStatusChanged(Transmitter tx) {
  	if (this instanceof BoundTarget)
  	{
  		// One TX carries all streams of a bound target, so its status applies to every stream at
  		// once.
  		_connStatus.translateAllTXStatus(tx.getStatus());
  	}
  	
  	else for (int j = 0; j < Streams.STREAM_NUMBER; j++)
  	{
  		// Matches by object identity, so a TX that fills several slots updates each of them.
  		if (getTX(j) == tx)
  		{
  			_connStatus.translateSingleTXStatus(j, tx.getStatus());
  		}
  	}
  }
 
 
 	public int[] getConnStatus()
 	{
 		return _connStatus.getStatusValues();
 	}

}
