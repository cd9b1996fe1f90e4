/*
 * Base record with an id, name and description that can be copied field by field; the JsonIgnore
 * getters derive values from these fields and are left out of JSON output.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.util.Utils;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Entity
{
	private String _id;
	private String _name;
	private String _description;
	
	public Entity(String id, String name, String description)
	{
		_id = id;
		_name = name;
		_description = description;
	}
	
	public Entity(Entity src)
	{
		_id		= src._id;
		_name	= src._name;
		_description = src._description;
	}
	
	public Entity()
	{
		
	}
	
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
	}
	
	@JsonIgnore
	public byte[] getIdBytes()
	{
		return Utils.stringToHex(getId());
	}
	
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	public void setDescription(String description)
	{
		_description = description;
	}
	
	/**
	 * Both null and the empty string count as no id.
	 */
	@JsonIgnore
	public boolean isBlankId()
	{
		return (_id == null || _id.equals(""));
	}
	
	@JsonIgnore
	public String getCombinedName()
	{
		// With a name set, the result is the name followed by the id-derived text; otherwise it is
		// only the id-derived text.
		if(!Utils.isBlank(getName()))
			return getName() +  Utils.id2Name(getId());
		else
			return Utils.id2Name(getId());
	}
}
