package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.util.Utils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class StreamConnection {
  private String _id;		// Each stream of each connection should have a unique id, and this id is auto generated when a connection is instantiated
	private String _launchId;	// rxId and targetId joined by '_', shared by all streams of one connection
  private String _userId;	// the ID of the user who initiated this connection
  private String _rxId;		// receiver initiated for this connection
  private String _targetId;		// the ID of corresponding target
  private byte _streams;	// corresponding streams represented in one byte
  private byte _mode;
	private Date _startTime;	// the start time of this connection
	/**
	 * Default level, kept until calculateVql finds a video transmitter on the target.
	 */
	private int _vql = 6;
	private User _user;
	private Receiver _rx;
	private Target _target;

  public StreamConnection(String userId, String rxId, String targetId, byte streams, byte mode) {
  	_launchId = rxId + '_' + targetId;
  	_rxId = rxId;
  	_targetId = targetId;
  	_streams = streams;
  	_mode = mode;
    _userId = userId;
    _startTime = new Date();
    // generateId reads the receiver id, so this must run after _rxId is set.
    _id = ConnectionManager.generateId(this);
  }
  
  public String getId() {
  	return _id;
  }

  public void setId(String id) {
  	_id = id;
  }
  
  public String getLaunchId() {
  	return _launchId;
  }

  public void setLaunchId(String launchId) {
  	_launchId = launchId;
  }
  
  @JsonIgnore
  public String getUserId() {
    return _userId;
  }
  
  /**
   * Without a resolved user the name falls back to Utils.id2Name on the id, with "System" passed
   * as the default.
   */
  public String getUsername() {
  	if (_user != null)
  		return _user.getName();
  	else
  		return Utils.id2Name(_userId, "System");
  }

  public void setUserId(String userId) {
    _userId = userId;
  }
    
  @JsonIgnore
  public Receiver getRx() {
  	return _rx;
  }
  
  public String getRxName() {
  	if (_rx != null)
  		return _rx.getName();
  	else
  		return Utils.id2Name(_rxId);
  }

  public void setRx(Receiver rx) {
    _rx = rx;
  }
  
  @JsonIgnore
	public Target getTarget() {
		return _target;
	}

  public String getTargetName() {
  	if (_target != null)
  		return _target.getName();
  	else
  		return Utils.id2Name(_targetId);
  }

  @JsonIgnore
  public String getTargetCombinedName() {
  	if (_target != null)
  		return _target.getCombinedName();
  	else
  		return Utils.id2Name(_targetId);
  }

  public void setTarget(Target target) {
		this._target = target;
	}

  public byte getStreams() {
		return _streams;
	}

	public void setStreams(byte streams) {
		this._streams = streams;
	}

	public Date getStartTime() {
    return _startTime;
  }
  
	public byte getMode() {
		return _mode;
	}

	public void setMode(byte mode) {
		this._mode = mode;
	}
	  
	@JsonIgnore
	public String getRxId() {
		return _rxId;
	}

	public void setRxId(String rxId) {
		this._rxId = rxId;
	}

  @JsonIgnore
	public String getTargetId() {
		return _targetId;
	}

	public void setTargetId(String targetId) {
		this._targetId = targetId;
	}
	
	public void setUser(User user) {
		_user = user;
	}
	
	public int getVql() {
		// Recalculated on every read so the value follows the transmitter's current level. The
		// last value is kept when there is no target or transmitter.
		calculateVql();
		return _vql;
	}

	public void setVql(int vql) {
		this._vql = vql;
	}
	
	public void calculateVql() {
		if (_target != null) {
			Transmitter tx = _target.getVideoTX();
			
			if (tx != null)
				setVql(tx.getVQLevel());
		}
	}	
}
