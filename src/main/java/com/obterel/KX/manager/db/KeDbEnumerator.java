package com.obterel.KX.manager.db;

import com.obterel.KX.manager.DBM.KeDbAccess;
import com.obterel.KX.manager.DBM.KeLogDbAccess;
import com.obterel.KX.manager.DBM.KeSystem;
import com.obterel.KX.manager.DBM.KeTable;

/**
 * Pages over rows of a table. Subclasses supply nextElement and turn each row from _iter into a T.
 */
abstract class KeDbEnumerator<T> implements PagenizedEnumeration<T> {
	
	protected KeDbAccess.RSIterator _iter; 
	private int _total;
	private int _start;
	private int _end;
	private KeDbAccess _dbAccess;
	
	KeDbEnumerator(KeTable table, String condition) {
		// Passes -1 for start and end and order 0, so no ORDER BY is appended.
		this(table, condition, -1, -1, 0);
	}
	
	KeDbEnumerator(KeTable table, String condition, int order){
		this(table, condition, -1, -1, order);
	}
	
	public KeDbEnumerator(KeTable table, String condition, int start, int end) {
		this(table, condition, start, end, 0);
	}
	
	/**
	 * The total is always counted in TableLogBasic, whatever table is passed, and it is counted on
	 * the condition before ORDER BY is appended.
	 */
	public KeDbEnumerator(KeTable table, String condition, int start, int end, int order) {
		_dbAccess = KeLogDbAccess.inquireAccess();
		_total = _dbAccess.tableCountRecordWithCondition(KeSystem.TableLogBasic.table, condition);
		// order 1: newest entries first
		if (order == 1) {
			// Appended as-is, so the condition must not already end in its own ORDER BY or LIMIT
			// clause.
			condition += " ORDER BY logStamp DESC";
		}
		// The KeDbAccess taken above is handed back only when hasMoreElements first finds no more
		// rows.
		_iter = _dbAccess.newRSIterator(table, condition, start, end);		
		this._start = start; 
		this._end = end;
	}
	
	public int getTotal(){
		return this._total;
	}
	public int getStart(){
		return this._start;
	}
	public int getEnd() {
		return this._end;
	}		
	public boolean hasMoreElements() {
		boolean hasMore = _iter.hasMoreElements();
		if (!hasMore) {
			//A request thread on DB access NEED to call KeLogDbAccess.recycleAccess() to recycle the KeDbAccess object 
			//which KeLogDbAccess.inquireAccess() obtained, to save DB connection from being taken up forever!
			//Becuase of client request potientially being aborted before exhaust all condition records, making
			//hasMoreElements() returns FALSE never be called (thus no release), we have to hark on each request thread
			//ending, such that KeEnumerator can release the DB connection it occupied even if the iterator has not
			//exhausted yet!!  I can't find a better place to put the recycleAccess().
			KeLogDbAccess.recycleAccess(_dbAccess);
		}
		return hasMore;
	}
}
