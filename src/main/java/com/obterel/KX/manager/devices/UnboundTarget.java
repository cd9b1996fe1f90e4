/*
 * Builds a Target from transmitter objects rather than ids. The constructor hands the base class
 * each transmitter's id, or null, and then places the objects into stream slots. Association
 * changes are announced slot by slot, and unassociateThisTX empties the slots holding one given
 * transmitter.
 */
package com.obterel.KX.manager.devices;

public class UnboundTarget extends Target{
    
    public UnboundTarget(String id, String name, String description, String location,
                byte perm, byte enabledStreams, Transmitter video,
                Transmitter audio, Transmitter usb, Transmitter serial) {
            super(id, name, description, location, perm, enabledStreams,
                            video==null?null:video.getId(), 
                            audio==null?null:audio.getId(), 
                            usb==null?null:usb.getId(), 
                            serial==null?null:serial.getId());
            
            // The same video transmitter fills both video slots, so a later unassociateThisTX on
            // it clears both.
            setVideoTX(video);
            setVideo2TX(video);
            setAudioTX(audio);
            setUsbTX(usb);
            setSerialTX(serial);
    }
    
    public UnboundTarget(String id, String name, String description, String location, 
                    Transmitter video,
                    Transmitter audio, Transmitter usb, Transmitter serial) {
            // Defaults the permission byte to 15 and enables every stream.
            this(id, name, description, location,
                            (byte) 15, 
                            (byte) Streams.ALL_STREAMS,
                            video, audio, usb, serial);          
    }
    
    public UnboundTarget(POJO_Target pojo_Target){
    	super(pojo_Target);
    }
    
    private void setVideoTX(Transmitter v){
            setTX(Streams.VIDEO, v);
    }
    
    private void setAudioTX(Transmitter a){
            setTX(Streams.AUDIO, a);
    }
    
    private void setVideo2TX(Transmitter v2){
            setTX(Streams.VIDEO2, v2);
    }
    
    private void setSerialTX(Transmitter s){
            setTX(Streams.SERIAL, s);
    }
    
    private void setUsbTX(Transmitter u){
            setTX(Streams.USB, u);
    }
    
    /* (non-Javadoc)
	 * @see com.obterel.KX.manager.devices.Target#unassociateTXs()
	 */
    @Override
	public void unassociateTXs() {
    	// Notifies every slot index with false, including empty slots; associateTXs below does the
    	// same with true.
    	int len = getTxMap().length;
		for(int i=0;i<len;i++)
			notifyTxAssociationChange(i,false);
	}

	/* (non-Javadoc)
	 * @see com.obterel.KX.manager.devices.Target#associateTXs()
	 */
	@Override
	public void associateTXs() {
		int len = getTxMap().length;
		for(int i=0;i<len;i++)
			notifyTxAssociationChange(i,true);		
	}

	public void unassociateThisTX(Transmitter tx) {		
		
		Transmitter[] txMap=getTxMap();
		for(int i=0;i<txMap.length;i++){
			// Compares by reference, so only this exact instance is cleared, and a transmitter
			// held in several slots is removed from each of them.
			if(tx==txMap[i])
				setTX(i, null);
		}		
	}

}
