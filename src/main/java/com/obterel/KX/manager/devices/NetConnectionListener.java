/*
 * Callbacks for when an application connection is established and when it is lost.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.messagequeue.AppConnection;

import java.util.EventListener;

public interface NetConnectionListener extends EventListener
{	
   public void onConnected(AppConnection ac);
      
   public void onDisconnected(AppConnection ac);
      
}
