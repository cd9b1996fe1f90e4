package com.obterel.KX.manager.wsrelated;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The response body is this map. "ec" holds the code value, "em" the message for any non-SUCCESS
 * code, and "resp" the payload.
 */
public class WSResponse extends HashMap<String, Object>
{
    WSResponse() {} // disallow the caller to use parameter-less version

    /**
     * Response with an EC only
     */
    public WSResponse(EC ec)
    {
        this(ec, null, null);    
    }
    public WSResponse(KEException e)
    {
        this(e.getErrorCode(), null, null);    
    }
    /**
     *  Response with an object to be treated as the actual response only.
     */
    public WSResponse(Object resp)
    {
        this(EC.SUCCESS, null, resp);
    }
    
    /**
     *  Successful Response with object.
     *  resp will show up in client side as resp.<tag>.
     *  extraResult are treated as additional name/value pairs that when existed, will also
     *  be visible together with <tag>.
     */
    public WSResponse(String tag, Object resp, Object... extraResult)
    {
        this(EC.SUCCESS, tag, resp, extraResult);
    }
    
    /**
     *  Response with EC and object.
     *  When tag is null, resp will be the value of the attribute resp.
     */
    public WSResponse(EC ec, String tag, Object resp,Object... extraResult)
    {
        // A null code leaves the map empty, without even an "ec" key.
        if (ec == null) return;

        put("ec", ec.getValue());
        
        if (ec != EC.SUCCESS)
        {
            put("em", ec.getMessage());
        }
        
        if (resp != null)
        {
        	// With a tag the payload is nested, so resp becomes {tag: resp, extra pairs...}.
        	if (tag != null)
        	{
        		Map<String, Object> inner = new HashMap<String, Object>();
            	inner.put(tag, resp);
            	
            	if (extraResult.length > 0)
            	{
            		int i = 0;
            		
            		// extraResult is read as name/value pairs, and a trailing odd element is
            		// ignored. For example, ("a", 1, "b") adds only a=1. Names must be Strings or
            		// the cast throws.
            		while (i < extraResult.length - 1)
            		{
            			inner.put((String)extraResult[i++], extraResult[i++]);
            		}
            	}
            	
                put("resp", inner);
        	}
        	else
        	{
        		put("resp", resp);
        	}
        }
    }
    
    /**
     * Non-null codes are packed to the front and the array is trimmed. For example, (null, X)
     * gives extraEC = [X]. If every code is null, no "extraEC" key is added.
     */
    public void addExtraECs(EC... ecs)
    {
    	WSResponse[] inner = new WSResponse[ecs.length];
    	
    	int i = 0;
    	for (EC ec : ecs)
    	{
    		if (ec != null)
    		{
    			inner[i++] = new WSResponse(ec);
    		}
    	}
    	
    	if (i > 0)
    	{
    		if (i != ecs.length)
    		{
    			inner = Arrays.copyOf(inner, i);
    		}
    		
    		put("extraEC", inner);
    	}
    }
}
