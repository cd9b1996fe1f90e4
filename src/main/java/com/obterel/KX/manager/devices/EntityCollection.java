/*
 * Keeps an in-memory cache of entities keyed by id, backed by a store that subclasses reach
 * through the db* methods. Each change goes to the store first, and the cache is updated only when
 * the store call returns a result. A parallel id list keeps the order of loading and adding, so
 * getAll returns entities in that order. load replaces the whole cache from dbGetAll, and add
 * enforces an optional size limit.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.main.EC;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("serial")
public abstract class EntityCollection< T extends Entity> extends ConcurrentHashMap<String, T>
{
	private Class<? extends Entity> _clazz;
	/**
	 * Zero or less means no limit, as checkSize shows.
	 */
	private int _maxSize = -1;
	
	public EntityCollection(Class<? extends Entity> clazz, int maxSize)
	{
		_clazz = clazz;
		_maxSize = maxSize;
	}
	
	protected void setMaxSize(int maxSize)
	{
		_maxSize = maxSize;
	}
	
	/** Implement these method to operate data */
	public abstract T[] dbGetAll() throws DataAccessException;
	public abstract T dbAdd(T t) throws DataAccessException;
	public abstract T dbUpdate(T t) throws DataAccessException;
	public abstract int dbRemove(String id)  throws DataAccessException;
	
	/**
	 * Keeps the ids in order for getAll; add, remove and set update it together with the map.
	 */
	protected final Vector<String> _idlist    = new Vector<String>();
	
	public T[] load() throws DataAccessException
	{
		T[] tlist = dbGetAll();
		set(tlist);
		return tlist;
	}

	@SuppressWarnings("unchecked")
	public synchronized T[] getAll()
	{
		// Builds the result in _idlist order, skips null ids and trims the array to the number
		// filled; for ids {a, null, b} it returns two entries.
		int size =  _idlist.size();
		T[] tlist = (T[]) Array.newInstance(_clazz, size);
		
		if(size ==  0)
			return tlist;
		
		int i = 0;
		for(String id : _idlist)
		{
			if(id != null) 
				tlist[i++] = get(id);
		}
		
		return Arrays.copyOf(tlist, i);
	}
	
	public EC validate(T t) throws DataAccessException
	{
		return EC.SUCCESS;
	}
	
	public EC checkDuplicateName(Entity t) throws DataAccessException
	{
			String inId = t.getId();
			String inName = t.getName();
			
			for(T _t : values())
			{
				// A clash is another entity with the same name; the entity with the same id is the
				// one being checked and is skipped, and a null name never clashes.
				if(inName != null && (inId == null || !inId.equals(_t.getId())) && inName.equals(_t.getName()))
					throw new DataAccessException(EC.NAME_DUPLICATES);
			}
		
		return EC.SUCCESS;
	}
	
	public void checkSize() throws DataAccessException 
	{
		// With a limit of 10, add is refused once 10 entries exist.
		if(_maxSize > 0 && size() >= _maxSize )
			throw new DataAccessException(EC.EXCEED_LIMIT);
	}
	
	public T add(T t) throws DataAccessException
	{
		checkSize();
		validate(t);
		T result = dbAdd(t);
		if(result != null)
		{
			synchronized(this)
			{
				this.put(result.getId(), result);
				_idlist.add(result.getId());
			}
		}
		return result;
	}
	
	public T modify(T t)  throws DataAccessException
	{
		validate(t);
		T result = dbUpdate(t);
		if(result != null)
			this.put(result.getId(), result);
		return result;
	}
	
	public T remove(String id)  throws DataAccessException
	{
		int deletedNum = dbRemove(id);
		// Any count of zero or more, including zero rows removed, still drops the entry from the
		// cache; a negative count leaves it in place and returns null.
		if(deletedNum >= 0)
		{
			T deleted;
			synchronized(this)
			{
				deleted = super.remove(id);
				_idlist.remove(id);
			}
			return deleted;
		}
		else
			return null;
	}
	
	public void set(T[] tlist)
	{
		clear();
		_idlist.clear();
		if(tlist != null)
			for(T t : tlist)
			{
				synchronized(this)
				{
					String id = t.getId();
					put(id,t);
					_idlist.add(id);
			  }
		}
		
	}
}
