/*
 * Models a transmitter device on top of Device. It holds multicast enables and addresses, video
 * tuning values, connection-mode flags, and a map of associated targets keyed by target id.
 * compare starts from the base device's change bits and adds two more: one when any of the four
 * connection-mode flags differ, and one for whatever equalProperties finds different. The four
 * video tuning fields can also be handled as a single quality level through VideoQualityMixer:
 * changeVQLevel writes them from a preset and getVQLevel scores them back. txPropertyNames and
 * allowedProperties list the editable property names of this class together with the inherited
 * ones.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Transmitter extends Device {

	private int _Edid, _BGRefresh, _BandwidthLimit, _ColorDepth, _SampleRate, _VideoQty;
	private boolean _videoMCastEn, _audioMCastEn, _ExeclusiveEn, _OccupyEn, _ShareEn, _ViewOnlyEn;
	private String _videoMCastIP, _audioMCastIP;

	private int _OSLanguage = 0,
			_PortOS = 0,
			_videoType = 0,
					_resolution,
					_occupyTimeout;
	
	/**
	 * Created lazily by associateTarget and null until the first association, so every reader
	 * below checks for null first.
	 */
	private Map<String, Target> _associatedTargets;	
	
	public Transmitter(String id, String name, String address) {
		// Tags the base device with the DT_TX type.
		super(id, name, address, DT_TX);
	}

	public Transmitter(DeviceVerInfo ver)
	{
		super(ver);
	}

	public Transmitter(Transmitter src) {
		// Copies inherited state through the base copy constructor and then the transmitter fields
		// assigned below; the associated-target map is not assigned here, so the copy starts with
		// none.
		super(src);

		this._Edid = src._Edid;
		this._videoMCastEn = src._videoMCastEn;
		this._videoMCastIP = src._videoMCastIP;
		this._audioMCastEn = src._audioMCastEn;
		this._audioMCastIP = src._audioMCastIP;
		this._BGRefresh = src._BGRefresh;
		this._BandwidthLimit = src._BandwidthLimit;
		this._ColorDepth = src._ColorDepth;
		this._SampleRate = src._SampleRate;
		this._VideoQty = src._VideoQty;
		this._ExeclusiveEn = src._ExeclusiveEn;
		this._OccupyEn = src._OccupyEn;
		this._ShareEn = src._ShareEn;
		this._ViewOnlyEn = src._ViewOnlyEn;
		this._occupyTimeout=src._occupyTimeout;
		this._resolution=src._resolution;
	}

	public Transmitter(String id, String name, String description, String location, int mode, String address,
			int enabledStreams, String macAddress, String mcastVideoIp, String mcastAudioIp, int bgrefresh,
			int colorDepth, int bandwidth, int skippingRate, int EDIDMode, int videoQty) {
		// Both multicast enables are switched on whatever addresses are passed; skippingRate is
		// stored as the sample rate and EDIDMode as the Edid value.
		super(id, name, description, location, DT_TX, mode, address, enabledStreams,
				macAddress);
		this.setVideoMCastEn(true);
		this.setVideoMCastIP(mcastVideoIp);
		this.setAudioMCastEn(true);
		this.setAudioMCastIP(mcastAudioIp);

		this.setBGRefresh(bgrefresh);
		this.setColorDepth(colorDepth);
		this.setBandwidthLimit(bandwidth);
		this.setSampleRate(skippingRate);
		this.setEdid(EDIDMode);
		this.setVideoQty(videoQty);
	}

	public Transmitter(String id, String name, String description, String location, int mode, String address,
			int enabledStreams, String macAddress, String mcastVideoIp, String mcastAudioIp, int bgrefresh,
			int colorDepth, int bandwidth, int skippingRate, int EDIDMode) {

		// Delegates with a video quantity of 1.
		this(id, name, description, location, mode, address, enabledStreams, macAddress, mcastVideoIp, mcastAudioIp,
				bgrefresh, colorDepth, bandwidth, skippingRate, EDIDMode, 1);

	}
	
	/**
	 * Returns false at the first differing field. A multicast address counts only while its stream
	 * is enabled: once the enable checks pass, both sides agree, so two transmitters with video
	 * multicast off but different video addresses compare equal. The connection-mode flags are not
	 * checked here; compare handles them with their own bit.
	 */
	public boolean equalProperties(Transmitter old) {
		if (this._videoMCastEn != old._videoMCastEn)
			return false;
		if (this._audioMCastEn != old._audioMCastEn)
			return false;
		if (this._Edid != old._Edid
				|| (this._videoMCastEn && !Utils.equals(this._videoMCastIP, old._videoMCastIP))
				|| (this._audioMCastEn && !Utils.equals(this._audioMCastIP, old._audioMCastIP))
				|| this._BGRefresh != old._BGRefresh || this._BandwidthLimit != old._BandwidthLimit
				|| this._ColorDepth != old._ColorDepth || this._SampleRate != old._SampleRate
				|| this._VideoQty != old._VideoQty 
				|| this._PortOS != old._PortOS 
				|| this._OSLanguage != old._OSLanguage
				)
			return false;

		return true;
	}
	
	public int compare(Transmitter old){
		
		// The cast selects the inherited overload that takes a POJO_Device, so this starts from
		// the base device's change bits instead of recursing into this method.
		int changeFlag = compare((POJO_Device)old);
		
		// Both this bit and the one below can be set in the same result.
		if(this._ExeclusiveEn!=old._ExeclusiveEn
				||this._OccupyEn!=old._OccupyEn
				||this._ShareEn!=old._ShareEn
				||this._ViewOnlyEn!=old._ViewOnlyEn)
			 changeFlag|=CHANGE_ALLOWEDCONNECTIONS; // general transmitter properties changed
		
		if(!equalProperties(old))
			  changeFlag |= CHANGE_OTHERS; // transmitter properties changed
			
		return changeFlag;
	}

	/**
	 * @return the _Edid
	 */
	public int getEdid() {
		return _Edid;
	}

	/**
	 * @param edid
	 *            the _Edid to set
	 */
	public void setEdid(int edid) {
		this._Edid = edid;
	}

	/**
	 * @return the _videoMCastEn
	 */
	public boolean isVideoMCastEn() {
		return _videoMCastEn;
	}

	/**
	 * @param videoMCastEn
	 *            the _videoMCastEn to set
	 */
	public void setVideoMCastEn(boolean videoMCastEn) {
		this._videoMCastEn = videoMCastEn;
	}

	/**
	 * @return the _videoMCastIP
	 */
	public String getVideoMCastIP() {
		return _videoMCastIP;
	}

	/**
	 * @param videoMCastIP
	 *            the _videoMCastIP to set
	 */
	public void setVideoMCastIP(String videoMCastIP) {
		this._videoMCastIP = videoMCastIP;
	}

	/**
	 * @return the _audioMCastEn
	 */
	public boolean isAudioMCastEn() {
		return _audioMCastEn;
	}

	/**
	 * @param audioMCastEn
	 *            the _audioMCastEn to set
	 */
	public void setAudioMCastEn(boolean audioMCastEn) {
		this._audioMCastEn = audioMCastEn;
	}

	/**
	 * @return the _audioMCastIP
	 */
	public String getAudioMCastIP() {
		return _audioMCastIP;
	}

	/**
	 * @param audioMCastIP
	 *            the _audioMCastIP to set
	 */
	public void setAudioMCastIP(String audioMCastIP) {
		this._audioMCastIP = audioMCastIP;
	}

	/**
	 * @return the _BGRefresh
	 */
	public int getBGRefresh() {
		return _BGRefresh;
	}

	/**
	 * @param bGRefresh
	 *            the _BGRefresh to set
	 */
	public void setBGRefresh(int bGRefresh) {
		this._BGRefresh = bGRefresh;
	}

	/**
	 * @return the _BandwidthLimit
	 */
	public int getBandwidthLimit() {
		return _BandwidthLimit;
	}

	/**
	 * @param bandwithLimit
	 *            the _BandwidthLimit to set
	 */
	public void setBandwidthLimit(int bandwithLimit) {
		this._BandwidthLimit = bandwithLimit;
	}

	/**
	 * @return the _ColorDepth
	 */
	public int getColorDepth() {
		return _ColorDepth;
	}

	/**
	 * @param colorDepth
	 *            the _ColorDepth to set
	 */
	public void setColorDepth(int colorDepth) {
		this._ColorDepth = colorDepth;
	}

	/**
	 * @return the _SampleRate
	 */
	public int getSampleRate() {
		return _SampleRate;
	}

	/**
	 * @param SampleRate
	 *            the _SampleRate to set
	 */
	public void setSampleRate(int SampleRate) {
		this._SampleRate = SampleRate;
	}

	/**
	 * @return the _VideoQty
	 */
	public int getVideoQty() {
		return _VideoQty;
	}

	/**
	 * @param videoQty
	 *            the _VideoQty to set
	 */
	public void setVideoQty(int videoQty) {
		this._VideoQty = videoQty;
	}
	
	/**
	 * @return the _ExeclusiveEn
	 */
	public boolean isExeclusiveEn() {
		return _ExeclusiveEn;
	}

	/**
	 * @param execlusiveEn
	 *            the _ExeclusiveEn to set
	 */
	public void setExeclusiveEn(boolean execlusiveEn) {
		this._ExeclusiveEn = execlusiveEn;
	}

	/**
	 * @return the _OccupyEn
	 */
	public boolean isOccupyEn() {
		return _OccupyEn;
	}

	/**
	 * @param occupyEn
	 *            the _OccupyEn to set
	 */
	public void setOccupyEn(boolean occupyEn) {
		this._OccupyEn = occupyEn;
	}

	/**
	 * @return the _ShareEn
	 */
	public boolean isShareEn() {
		return _ShareEn;
	}

	/**
	 * @param shareEn
	 *            the _ShareEn to set
	 */
	public void setShareEn(boolean shareEn) {
		this._ShareEn = shareEn;
	}

	/**
	 * @return the _ViewOnlyEn
	 */
	public boolean isViewOnlyEn() {
		return _ViewOnlyEn;
	}

	/**
	 * @param viewOnlyEn
	 *            the _ViewOnlyEn to set
	 */
	public void setViewOnlyEn(boolean viewOnlyEn) {
		this._ViewOnlyEn = viewOnlyEn;
	}

	public void changeVQLevel(int vql) {
		// The level is narrowed to short. A level without its own preset, such as 4 or 0, gets the
		// default preset, and the bandwidth limit is always reset to 0.
		VideoQualityMixer.VIDEO_LEVEL_PARA vqlPara = VideoQualityMixer.setVideoLevel((short) vql);

		fromVQLevel(vqlPara);
	}

	public int getVQLevel() {

		// Scores the current tuning values; for example BGRefresh 0x40, ColorDepth 24 and VideoQty
		// 4 score as level 4.
		return VideoQualityMixer.getVideoLevel(toVQLevel());
	}

	/**
	 * Overwrites only the four tuning fields; sample rate and every other setting keep their
	 * values.
	 */
	public void fromVQLevel(VideoQualityMixer.VIDEO_LEVEL_PARA vqlPara) {
		_BandwidthLimit = vqlPara.m_BandwidthLimit;
		_BGRefresh = vqlPara.m_BGRefresh;
		_ColorDepth = vqlPara.m_ColorDepth;
		_VideoQty = vqlPara.m_VideoQty;
	}

	public VideoQualityMixer.VIDEO_LEVEL_PARA toVQLevel() {
		VideoQualityMixer.VIDEO_LEVEL_PARA vqlPara = new VideoQualityMixer.VIDEO_LEVEL_PARA();
		// Narrowing casts keep the low 16 bits, so values outside the short range wrap before they
		// are scored.
		vqlPara.m_BandwidthLimit = (short) _BandwidthLimit;
		vqlPara.m_BGRefresh = (short) _BGRefresh;
		vqlPara.m_ColorDepth = (short) _ColorDepth;
		vqlPara.m_VideoQty = (short) _VideoQty;

		return vqlPara;
	}

	/**
	 * @return the _associatedTargets
	 */
	@JsonIgnore
	public Map<String, Target> getAssociatedTargets() {
		// Returns the field itself, or null before the first association, so changes made through
		// it change this transmitter's associations.
		return _associatedTargets;
	}
	
	@JsonIgnore
	public Target getBoundTarget(){
		// Looks up the entry keyed by this transmitter's own id, so it finds only a target whose
		// id equals the transmitter's; null when nothing was ever associated.
		if(_associatedTargets!=null)
			return _associatedTargets.get(this.getId());
		return null;
	}

	public void associateTarget(Target tgt) {
		// Keyed by target id, so associating a second target with the same id replaces the first.
		if (_associatedTargets == null)
			_associatedTargets = new HashMap<String, Target>();
		_associatedTargets.put(tgt.getId(), tgt);
	}

	public void unassociateTarget(Target tgt) {
		// No-op before any association; removal also goes by id, so any target object with that id
		// is dropped.
		if (_associatedTargets != null)
			_associatedTargets.remove(tgt.getId());
	}

	public void clearAssociateTargets() {
		// Empties the map but keeps it allocated, so getAssociatedTargets afterwards returns an
		// empty map rather than null.
		if (_associatedTargets != null)
			_associatedTargets.clear();
	}
	
	public int getOSLanguage() {
		return _OSLanguage;
	}

	public void setOSLanguage(int oSLanguage) {
		this._OSLanguage = oSLanguage;
	}

	public int getPortOS() {
		return _PortOS;
	}

	public void setPortOS(int portOS) {
		this._PortOS = portOS;
	}
	
	public int getVideoType() {
		return _videoType;
	}

	public void setVideoType(int videoType) {
		this._videoType = videoType;
	}
	
	public int getResolution() {
		return _resolution;
	}

	public void setResolution(int resolution) {
		this._resolution = resolution;
	}
	

	public int getOccupyTimeout() {
		return _occupyTimeout;
	}

	public void setOccupyTimeout(int occupyTimeout) {
		this._occupyTimeout = occupyTimeout;
	}
	
		/**
		 * the name of the editable properties
		 */
		public static final String[] txPropertyNames = { 
			"Edid", "videoMCastEn", "videoMCastIP", "audioMCastEn", "audioMCastIP", "BGRefresh", "BandwidthLimit",
				"ColorDepth", "SampleRate", "VideoQty", "ExeclusiveEn", "OccupyEn", "ShareEn", "ViewOnlyEn","OSLanguage","PortOS","VideoType","OccupyTimeout","Resolution" };

		/**
		 * A collection of all property names of this class, including inheritated
		 * properties
		 */
		public static final AllowedProperties allowedProperties = 
				new AllowedProperties(Transmitter.class, Utils.concatArray(txPropertyNames, Device.devPropertyNames));

	/* (non-Javadoc)
	 * @see com.obterel.KX.manager.devices.Device#runOnce()
	 */
	@Override
	protected void runOnce() {
		// Unmanaged transmitters skip the update; managed ones build a new GlobalPropertiesUpdater
		// for the resolution property on every call.
		if(isManaged())
				new GlobalPropertiesUpdater("resolution",this).update(2000L);			
		
	}
}
