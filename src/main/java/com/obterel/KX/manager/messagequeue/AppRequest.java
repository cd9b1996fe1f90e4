/*
 * Carries one incoming packet through processing together with its login session, the connection
 * to answer on, and a parameter object that later steps may replace.
 */
package com.obterel.KX.manager.messagequeue;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.session.LoginSession;

public class AppRequest {
	private MessagePacket _rawPacket;
	private LoginSession _session; // from live session
	private Object _params; // init raw params, used in postprocess before
							// finishing processing
	private NetIO _connection; // set different connection to request

	public AppRequest(MessagePacket pkt, NetIO con, LoginSession session,
			Object params) {
		_rawPacket = pkt;
		_session = session;
		_connection = con;
		_params = params;
	}

	public MessagePacket getRawPacket() {
		return _rawPacket;
	}

	public LoginSession getSession() {
		return _session;
	}

	public NetIO getConnection() {
		return _connection;
	}

	public short getResponseCmd() {
		return _rawPacket.getResponseCmd();
	}

	public Object getParams() {
		return _params;
	}

	public void setParams(Object _params) {
		this._params = _params;
	}

	public Device getConnectedDevice() {
		// Assumes a non-null connection is an AppConnection whose device is a Device; a null
		// connection gives null.
		AppConnection conn = (AppConnection) getConnection();
		if (conn == null)
			return null;
		return (Device) conn.getConnectedDevice();
	}

}
