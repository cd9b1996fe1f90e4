/*
 * Keeps the list of device AppConnections and a list of NetConnectionListener callbacks. register
 * and unregister change the connection list first, then tell each listener, in registration order,
 * through onConnected or onDisconnected. init registers a task with Global.onShutdown that calls
 * disconnectAll, which calls shutdown on every connection still listed.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.messagequeue.AppConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulate the info of Manager Connects ,Generate a temp object,
 * a array for connects,Generate a Listener held by ManagerSwitch.
 * 
 *	维护连接到ManagerServer不同的,NetClient连接,当device连接到ManagerServer上,创建EndPoint对象,并加入到LIST里
 */
public class DevEndpoints {
	
	private List<AppConnection> _appConnectionList;
	private List<NetConnectionListener> _connectionListeners=null;
	
	public DevEndpoints() {
		_appConnectionList = new ArrayList<AppConnection>();
		_connectionListeners = new ArrayList<NetConnectionListener>();
	}

	public void init() {
		Global.onShutdown(new Runnable(){
			@Override
			public void run() {
				disconnectAll();
			}		
		});
	}
	
	protected void disconnectAll() {
		for(AppConnection conn : _appConnectionList) {
			conn.shutdown();
		}
	}
	
	/**
	 * 返回所有连接
	 * 
	 * @return
	 */
	public List<AppConnection> getDevConnections(){
		// Returns the live list itself, so a caller's changes affect what isDeviceConnecting and
		// disconnectAll see.
		return _appConnectionList;
	}
	/**
	 * 注册新连接并通知监听者
	 * @param cn
	 */
	public void register(AppConnection cn) {
		_appConnectionList.add(cn);
		notifyConnected(cn);
	}
	
	//通知监听者有设备连接上来
	private void notifyConnected(AppConnection cn) {
		for(int i=0; i < _connectionListeners.size();++i) {
			_connectionListeners.get(i).onConnected(cn);
		}	
	}
	
	//通知监听者有设备断开连接
	private void notifyDisconnected(AppConnection cn) {
		for(int i=0; i < _connectionListeners.size();++i) {
			_connectionListeners.get(i).onDisconnected(cn);
		}
	}

	public boolean isDeviceConnecting(String ipaddr) {
		for(int i=0;i<_appConnectionList.size();++i) {
			// Compares with exact string equality against getRemoteAddr; a null ipaddr throws
			// NullPointerException once the list is non-empty.
			if (ipaddr.equals(_appConnectionList.get(i).getRemoteAddr())) return true; 
		}
		return false;
	}

	public void unregister(AppConnection cn) {
		// Listeners are told of the disconnect even if cn was never in the list.
		_appConnectionList.remove(cn);
		notifyDisconnected(cn);
	}
	
	public void registerListeners(NetConnectionListener listener) {
		_connectionListeners.add(listener);
	}
	
	public void unregisterListeners(NetConnectionListener  listener) {
		_connectionListeners.remove(listener);
	}

	@Override
	public String toString() {
		// Any exception raised while building the text is returned as its string rather than
		// thrown.
		try {
			StringBuffer buffer = new StringBuffer();
			for(int i=0 ; i < _appConnectionList.size();++i) {
				buffer.append("Connection["+i+"]:");
				buffer.append(_appConnectionList.get(i).toString());
				buffer.append("\r\n");
			}
			buffer.append("\r\n");
			return buffer.toString(); 
		}
		catch(Exception e) {
			return e.toString();
		}
	}
	
	

}
