/*
 * One page of log query results, with the total count and the positions of the first and last
 * record on this page.
 */
package com.obterel.KX.manager.events;

public class POJO_GetLogResult {
	public LogInfo[] logs;
	public int total;
	public int startCount;
	public int endCount;

	/**
	 * The whole array is treated as a single page: 5 logs give total 5, startCount 1 and endCount
	 * 5; an empty array gives 1 and 0.
	 */
	public POJO_GetLogResult(LogInfo[] array) {
		logs = array;
		total = array.length;
		startCount=1;
		endCount=total;
	}

	public POJO_GetLogResult(LogInfo[] array, int total,int start, int end) {
		logs = array;
		this.total =total;
		startCount=start;
		endCount=end;		
	}
}
