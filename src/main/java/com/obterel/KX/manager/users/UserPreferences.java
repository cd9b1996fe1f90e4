/*
 * Holds one user's five display and session settings. Those settings are merged from a Properties
 * bag through an AllowedProperties filter built on prefPropertyNames, and serialized back through
 * that same filter. UserManager reads logoutTimeout, in minutes, to set session intervals, and
 * uses DEFAULT values when none are stored.
 */
package com.obterel.KX.manager.users;

import com.obterel.KX.manager.devices.AllowedProperties;
import com.obterel.KX.manager.serviceInterface.Properties;

/**
 * UserPreferences information is saved inside, but used outside */
public class UserPreferences
{
	public static final int VF_ALL = 0xFFFFFFFF;
	public static final int VF_POWERON = 1;
	public static final int VF_FAVORITE = 2;
	private String _language;
	private int _welcome;
	private int _logoutTimeout;
	private int _hotkey;
	private int _screenBlanker;
	
	/**
	 * These names must match the five keys that toProperties writes, or the filter drops them when
	 * merging and serializing.
	 */
	public static final String[] prefPropertyNames = {"language", "welcome", "logoutTimeout", "hotkey", "screenBlanker"};
	public static final AllowedProperties allowedProperties = new AllowedProperties(UserPreferences.class, prefPropertyNames);
	/**
	 * Language "en", welcome 0, logout timeout 30, hotkey 0, screen blanker 30.
	 */
	public static UserPreferences DEFAULT = new UserPreferences("en", 0, 30, 0, 30);

	public UserPreferences(String _language, int _welcome, int _logoutTimeout, int _hotkey, int _screenBlanker){
		super();
		this._language = _language;
		this._welcome = _welcome;
		this._logoutTimeout = _logoutTimeout;
		this._hotkey = _hotkey;
		this._screenBlanker = _screenBlanker;
	}
	
	public String getLanguage() { return _language; }
	public void setLanguage(String language) { this._language = language; }
	
	public int getWelcome() { return _welcome; }
	public void setWelcome(int welcome) { this._welcome = welcome; }
	
	public int getLogoutTimeout() { return _logoutTimeout; }
	public void setLogoutTimeout(int logoutTimeout) { this._logoutTimeout = logoutTimeout; }
	
	public int getHotkey() { return _hotkey; }
	public void setHotkey(int _hotkey) { this._hotkey = _hotkey; }
	
	public int getScreenBlanker() { return _screenBlanker; }
	public void setScreenBlanker(int _screenBlanker) { this._screenBlanker = _screenBlanker; }
	
	/**
	 * Updates only the properties named in prefPropertyNames, and changes this object in place.
	 */
	public void concatNewValues(Properties ppts)
	{
		allowedProperties.updateProperties(this, ppts);
	}
	
	/**
	 * Turns UserPreference into a string
	 * @return string form of the allowed preference properties */
	public String toPropertiesString()
	{
		Properties ppts = toProperties();
		// Builds the full property set, then serializes only what allowedProperties permits.
		return ppts.toString(allowedProperties);
	}
	
	/**
	 * converts preferences into Properties
	 * @return resulting Properties */
	private Properties toProperties()
	{
		Properties ppts = new Properties();
		ppts.put("language", this.getLanguage());
		ppts.put("welcome", Integer.toString(this.getWelcome()));
		ppts.put("logoutTimeout", Integer.toString(this.getLogoutTimeout()));
		ppts.put("hotkey", Integer.toString(this.getHotkey()));
		ppts.put("screenBlanker", Integer.toString(this.getScreenBlanker()));
		
		return ppts;
	}
}
