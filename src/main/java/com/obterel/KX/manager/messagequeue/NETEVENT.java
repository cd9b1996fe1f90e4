package com.obterel.KX.manager.messagequeue;

/**
 * Connection events delivered to NetConnectable.onNetEvent.
 */
public enum NETEVENT {
	CONNECT,		//With these 2 events, device will bring up/tear down its connection host itself. 
	DISCONNECT,		//Usually origins from user request. Device may shutdown connection at heart break timer.
	LOST,			//disconnected unexpectedly, so other devices on the same connection pool should be notified
	BACK,			//connected back from LOST
	NEWSOCKET,		//A new socket for slave device. Lost device can only be brought up by a new connection event
}
