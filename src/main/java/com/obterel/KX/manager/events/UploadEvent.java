/*
 * Reports firmware upload progress keyed by the upload id, carrying bytes sent, total bytes and a
 * finished flag for both the message and the JSON output.
 */
package com.obterel.KX.manager.events;

import java.util.Map;

public class UploadEvent extends KEEvent
{

	long contentPosition;
	long contentLength;
	boolean completed;
	
	public UploadEvent(String uploadId, long position, long contentLength, boolean completed)
	{
		super(KEEvent.ET_MANAGER_UPLOAD_FIRMWARE, uploadId);
		this.contentLength = contentLength;
		this.contentPosition = position;
		this.completed = completed;
	}
	
	@Override
	public String getMessage()
	{
		// E.g. id "f1" with 1024 of 4096 bytes sent gives "Uploading: fileid=f1, sent=1024,
		// total=4096".
		return String.format("Uploading: fileid=%s, sent=%d, total=%d", getSubjectId(), contentPosition, contentLength);
	}
	
	@Override
	public Map<String, Object> convertForJSON()
	{
		Map<String, Object> res = super.convertForJSON();
		res.put("uploaded", contentPosition);
		res.put("length", contentLength);
		res.put("finished", completed);
		return res;
	}

}
