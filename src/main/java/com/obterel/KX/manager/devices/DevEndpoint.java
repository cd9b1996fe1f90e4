package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.messagequeue.AppConnection;

/**
 * 当device连接到ManagerServer那一刻往这个对象上添加信息
 * _conn,_devManager都会用到这个类,所以来了一个包装变量(this).
 *
 */
public class DevEndpoint {
	
	/**
	 * Pairs a connection with the device that arrived on it.
	 */
	private AppConnection _connection;
	private Device _device;
	
	/**
	 * @return the conn
	 */
	public AppConnection getConnection() {
		return _connection;
	}

	/**
	 * @param conn the conn to set
	 */
	public void setConnection(AppConnection conn) {
		this._connection = conn;
	}

	/**
	 * @return the device
	 */
	public Device getDevice() {
		return _device;
	}

	/**
	 * @param device the device to set
	 */
	public void setDevice(Device device) {
		this._device = device;
	}
	
	@Override
	public String toString() {
		// Both connection and device must be set first; if either is null, this throws
		// NullPointerException.
		return "ManagerConnect [_endp=" + _connection.getEndPoint() + ", _connection=" + _connection
				+ ", _device=" + _device.getName()+"]";
	}
	
	
}
