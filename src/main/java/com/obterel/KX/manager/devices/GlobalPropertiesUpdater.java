package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.serviceInterface.Properties;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Builds one property set for receivers and one for transmitters from GlobalSettings and writes
 * them to the devices. A null set means that kind of device is skipped.
 */
public  class GlobalPropertiesUpdater
{ 
	private static final Logger LOG = Log.getLogger(GlobalPropertiesUpdater.class);
	
	public final static String[] DEFAULT_PROPERTIES = {
		"resolution",
		"beeper",
		"edid",
		"occupyTimeout",
	};
	
	private Properties rxUpdatePara;
	private Properties txUpdatePara;
	
	private Receiver[] _rxs;
	private Transmitter[] _txs;	
	/**Initial global properties to be sent to device update.
	 * @param updateItems : properties to be updated.
	 * 				        format is like {"resolution","beeper","edid"}
	 * @param rxs	: target Receiver collections (null is allowed)
	 * @param txs	: target transmitter collections (null is allowed)
	*/
	public void  constructGlobalPropertiesUpdater(String[] updateItems,
												  Receiver[] rxs, Transmitter[] txs)
	{	
		
		_rxs = rxs; _txs = txs;
		
		// No receivers gives no receiver set, so update() skips receivers entirely.
		if(rxs != null && rxs.length > 0)
			rxUpdatePara = new Properties();
		else
			rxUpdatePara = null;
		
		if(txs != null && txs.length > 0)
			txUpdatePara = new Properties();
		else
			txUpdatePara = null;

		buildGlobalProperties(updateItems);
	}

	/**Initial global properties to be sent to all devices(receivers,transmitters) updater.
	 * some of them are not supported by rx, for rx, only return data through below properties:
	 * "beeper", "managerPort".
	 * @param updateItems : properties to be updated.
	 * 					   format is like {"resolution","beeper","edid"}
	*/
	public GlobalPropertiesUpdater(String[] updateItems)
	{
		// _dm is already set here: field initializers run before this constructor body even though
		// the field is declared further down.
		// Only devices powered on at construction time are targeted.
		constructGlobalPropertiesUpdater(updateItems,_dm.getPoweronReceivers(),_dm.getPoweronTransmitters());
	}
	
	/**Initial global properties to be sent to all devices(receivers,transmitters) updater. (default)
	*/
	public GlobalPropertiesUpdater()
	{
		this(DEFAULT_PROPERTIES);
	}

	/**Initial global properties to be sent to all devices(receivers,transmitters) updater.
	 * @param updateFlag : comma-separated properties to be updated.
	*/
	public GlobalPropertiesUpdater(String updateFlag)
	{
		// "a,b" splits into {"a","b"}; spaces are kept, so "a, b" gives " b", which matches no
		// property.
		this(updateFlag.split(","));
	}
		
	/**Initial properties to be sent to device updater.
	 * some of them are not supported by rx, for rx, only return data through below properties:
	 * "beeper", "managerPort".
	 * @param updateItems : properties to be updated.
	 * 				        format is like {"resolution","beeper","edid"}
	 * @param dev	: target device (null is allowed)
	*/
	public GlobalPropertiesUpdater(String[] updateItems, Device dev)
	{
		// With no device both sets stay null and update() returns NOTHING_TO_DO.
		if(dev == null)
		{
			rxUpdatePara = null;
			txUpdatePara = null;
			return;
		}
		
		// dev must be a Receiver or a Transmitter; any other Device makes the cast throw
		// ClassCastException.
		if(dev instanceof Receiver)
			constructGlobalPropertiesUpdater(updateItems, new Receiver[] {(Receiver)dev}, null);
		else
			constructGlobalPropertiesUpdater(updateItems, null, new Transmitter[] {(Transmitter)dev});

	}
		
	public GlobalPropertiesUpdater(Device dev)
	{
		this(DEFAULT_PROPERTIES,dev);
	}
	
	public GlobalPropertiesUpdater(String updateFlag, Device dev)
	{
		this(updateFlag.split(","),dev);
	}

	public GlobalPropertiesUpdater(Properties pps, Device dev)
	{
		this(DEFAULT_PROPERTIES,dev);
		// The given properties go in after the defaults and replace any default with the same key.
		if(rxUpdatePara != null)
			rxUpdatePara.putAll(pps);
		
		if(txUpdatePara != null)
			txUpdatePara.putAll(pps);
	}
		
	private void buildGlobalProperties(String[] updateItems)
	{
		if(updateItems == null || updateItems.length == 0)
			return;
		
		GlobalSettings gs = Global.getGlobalSettings();

		if(rxUpdatePara != null)
		{
			for(String s : updateItems)
			{
				// Receivers take only beeper and managerPort; other names are ignored for them.
				if(s.equals("beeper"))
				{
					// The boolean is sent as "1" or "0".
					String beeper = gs.isBeeper() ? "1" : "0";
					rxUpdatePara.put(s,beeper);
				}
				else if(s.equals("managerPort"))
				{
					rxUpdatePara.put(s,Integer.toString(gs.getDeviceInterfacePort()));
				}
				
			}
		}
		
		if(txUpdatePara != null)
		{
			// Unknown names are skipped, so a misspelled item adds no entry.
			for(String s : updateItems)
			{
				if(s.equals("beeper"))
				{
					String beeper = gs.isBeeper() ? "1" : "0";
					txUpdatePara.put(s,beeper);
				}
				else if(s.equals("resolution"))
				{
					txUpdatePara.put(s,Integer.toString(gs.getResolution()));
				}	
				else if(s.equals("edid"))
				{
					txUpdatePara.put(s,Integer.toString(gs.getEdid()));
				}	
				else if(s.equals("occupyTimeout"))
				{
					txUpdatePara.put(s,Integer.toString(gs.getOccupyTimeout()));
				}	
				else if(s.equals("managerPort"))
				{
					txUpdatePara.put(s,Integer.toString(gs.getDeviceInterfacePort()));
				}	
			}
		}
	}
	
	
	/**Update global properties to devices.
	 * @return execute status
	 * */
	public EC update()
	{
		EC ret = EC.NOTHING_TO_DO;
		
		// When both kinds are present, the transmitter result replaces the receiver result.
		if(rxUpdatePara != null)
			ret =  writePropertiesToDevices(_rxs, rxUpdatePara);
		
		if(txUpdatePara != null)
			ret = writePropertiesToDevices(_txs, txUpdatePara);
		
		return ret;
	}

	/** Update global properties to devices.
	 * @param delay : delay time before update.
	 * @return execute status
	 * */
	public EC update(long delay)
	{
		// Returns SUCCESS at once; results of the delayed writes are discarded.
		EC ret = EC.SUCCESS;
		LOG.debug("Delay {} miliseconds to send updating propertis", delay);
		final Timer timer = new Timer(true);
		timer.schedule(
		        new TimerTask(){
		            @Override
		            public void run() {
		            	LOG.debug("Delay over, now begin to send updating propertis");
		        	    if(rxUpdatePara != null)
		        	    	writePropertiesToDevices(_rxs, rxUpdatePara);
		        	    
		        	    if(txUpdatePara != null)
		        	    	writePropertiesToDevices(_txs, txUpdatePara);
		        	    timer.cancel();
		            }
		        },
		        delay
		);
		return ret;
	}
	
	/**
	 * Set when the object is created, before any constructor body runs, which the String[]
	 * constructor relies on.
	 */
	DeviceManager _dm = Global.getDeviceManager();
	public EC writePropertiesToDevices(Device[] devices, final Properties pps)
	{ 	
		DeviceTask dt = new DeviceTask()
		{  
			public EC call(Device dev)
			{
				// A device powered off by the time the task runs counts as SUCCESS and gets no
				// write.
				if(dev.isPowerOn())
					return dev.writePropertiesToDevice(pps);
				else
					return EC.SUCCESS;
			}
		};
		
		// SUCCESS is returned right after groupAction; per-device codes from the task are not
		// gathered.
		if(pps.size() > 0 && (devices != null && devices.length > 0 ))
		{
			DeviceManager.groupAction(devices,dt);
			return EC.SUCCESS;
		}
		else
			return EC.NOTHING_TO_DO;
	}
}
