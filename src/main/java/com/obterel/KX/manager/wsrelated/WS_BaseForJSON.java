/*
 * A base for JSON resource classes that fixes the produced media type and shares one
 * ServiceInterface, fetched from Global when the class loads.
 */
package com.obterel.KX.manager.wsrelated;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.serviceInterface.ServiceInterface;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Produces({MediaType.APPLICATION_JSON})
public class WS_BaseForJSON 
{
	protected static final ServiceInterface SIF = Global.getSIF();
}
