/*
 * Describes a named preset of one of three kinds (matrix, panel array or TV wall) with a default
 * connection mode, a status that starts at 0 and an item array. The item array stays null until
 * setItems supplies it. The static helpers delegate to Utils to convert between string and integer
 * ids.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Preset extends Entity {
	private static final byte DEFAULT_CONNECT_MODE = 2;
	
	public static final int MATRIX = 1;
	public static final int PANELARRAY = 2;
	public static final int TVWALL = 3;


	private byte _defaultConnMode;
	private int _type;
	private PresetItem[] _items;
	private int _status = 0;
	
	public Preset()
	{
		// Gives the Jackson-built instance the same default connection mode (2) that the typed
		// constructors use.
		setDefaultConnMode(DEFAULT_CONNECT_MODE);
	}
	public Preset(String id, String name, String description, int type) {

		this(id, name, description, type, DEFAULT_CONNECT_MODE);
	}

	public Preset(String id, String name, String description, int type, byte connMode) {

		super(id, name, description);

		_type = type;

		// Items start null rather than empty, so readers of getItems must handle null.
		_items = null;
		
		_defaultConnMode = connMode;
	}

	public static String idToHexString(int id) {
		return Utils.idToHexString(id);
	}

	public static int idToInt(String idstr) {
		return Utils.idToInt(idstr);
	}

	@JsonIgnore
	public int getIntId() {
		// Parses the string id through Utils.idToInt so numeric protocols can use it.
		return idToInt(getId());
	}

	public int getType() {
		return _type;
	}

	public void setType(int type) {
		this._type = type;
	}

	public PresetItem[] getItems() {
		return _items;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		this._status = status;
	}

	public byte getDefaultConnMode() {
		return _defaultConnMode;
	}

	public void setDefaultConnMode(byte defaultConnMode) {
		this._defaultConnMode = defaultConnMode;
	}

	public void setItems(PresetItem[] items) {
		this._items = items;
	}

}
