/*
 * Declares the operations of the manager service: login and sessions, users and user groups,
 * receivers, transmitters, targets and their groups, presets, stream connections, logs, settings,
 * certificates, backup, restore and upgrade. Every method except init and login takes a session id
 * as its first argument. Depending on the method, the outcome comes back as an EC result code, as
 * a checked exception such as UserException or DataAccessException, or as the returned object.
 * Permissions are passed as PermissionsByUser for users and user groups, and as TargetPermByDev
 * for targets and target groups.
 */
package com.obterel.KX.manager.serviceInterface;

import com.obterel.KX.manager.config.FatANMS;
import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.db.PagenizedEnumeration;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.FatTGroup;
import com.obterel.KX.manager.devices.FatTarget;
import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.POJO_TransmitterShort;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Target;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.devices.UpgradeException;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.security.CertInfo;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.session.POJO_Session;
import com.obterel.KX.manager.session.StreamConnection;
import com.obterel.KX.manager.users.FatUGroup;
import com.obterel.KX.manager.users.FatUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public interface ServiceInterface {
	public void init();

	/**
	 * No checked exception is declared, so the outcome comes back only through LoginResult.
	 * Besides the credentials, it receives an incoming session id, a login method and the source
	 * address.
	 */
	public LoginResult login(String username, String password, String insessionId, String loginMethod, String sourceAddr);
	public EC logout(String sessionId);

	/** Session services **/
	public LoginSession getSession(String sessionId, String function);

	/** User services **/
	public User[] getUsers(String sessionId) throws UserException;
	/**
	 * Overload of getFatUser with an extra detailLevel; the two-argument form declared below has
	 * no level parameter.
	 */
	public FatUser getFatUser(String sessionId, String userId, int detailLevel) throws KEException;
	public User getUser(String sessionId, String userId) throws KEException;
	public FatUser getFatUser(String sessionId, String userId) throws KEException;
	public User addUser(String sessionId, User user) throws UserException;
	public User modifyUser(String sessionId, User user) throws UserException;
	public User removeUser(String sessionId, String userId) throws UserException;
	/**
	 * Properties is this package's String-to-String map, here paired with an EC result.
	 * setUserPreferences takes the same type but returns nothing and signals failure with
	 * DataAccessException.
	 */
	public EC setUserProperties(String sessionId, String userId, Properties properties);
	public void setUserPreferences( String sessionId, String userId,Properties preferences) throws DataAccessException;
	public UserPreferences getUserPreferences(String sessionId, String userId) throws DataAccessException;
	public UserPreferences setDefaultUserPreferences( String sessionId,String userId) throws DataAccessException;
	
	public UGroup[] getUGroups(String sessionId) throws UserException;
	public UGroup getUGroup(String sessionId, String ugroupId) throws UserException;
	public String[] getUGroupMembers(String sessionId, String ugroupId) throws UserException;
	public FatUGroup getFatUGroup(String sessionId, String ugroupId) throws UserException;
	public UGroup addUGroup(String sessionId, UGroup ugroup) throws UserException;
	public UGroup modifyUGroup(String sessionId, UGroup ugroup) throws UserException;
	public UGroup removeUGroup(String sessionId, String ugroupId) throws UserException;
	/**
	 * User and user group permissions share the PermissionsByUser type, so one object shape serves
	 * both setters.
	 */
	public EC setUserPermissions(String sessionId, String userId, PermissionsByUser permissions);
	public EC setUGroupPermissions(String sessionId, String ugroupId, PermissionsByUser permissions);
	/**
	 * Takes the group ids as one array, whereas receiver and target groups also offer
	 * single-member add and remove calls.
	 */
	public EC setUserGroups(String sessionId, String userId, String[] ugroupIds);

	public void changeUserPassword(String sessionId, String userId, String oldPassword, String password) throws UserException, DataAccessException;
	/**
	 * Checks a permission given by name and answers with a plain boolean, with no EC code or
	 * exception.
	 */
	public boolean isAuthorized(String sessionId, String permission);

	/** Device related services **/
	public Device moveInManaged(String sessionId, String devId, String ipaddr) throws DataAccessException;

	/** Receiver related service **/
	public Receiver getReceiver(String sessionId, String receiverId);
	/**
	 * activeOnly is a filter flag, and the short POJO form is returned rather than full Receiver
	 * objects.
	 */
	public POJO_ReceiverShort[] getReceivers(String sessionId, boolean activeOnly) throws DataAccessException;
	public Receiver removeReceiver(String sessionId, String receiverId) throws DataAccessException;
	public EC setRXProperties(String sessionId, String receiverId, Properties properties);

	public RGroup removeRGroup(String sessionId, String receiverGroupId) throws DataAccessException;
	public RGroup[] getRGList(String sessionId) throws DataAccessException;
	public RGroup getRGroup(String sessionId, String rgroupId) throws DataAccessException;
	public RGroup addRGroup(String sessionId, RGroup rgroup) throws DataAccessException;
	public POJO_ReceiverShort[] getRGroupMembers(String sessionId, String rgroupId) throws DataAccessException;
	/**
	 * Unlike modifyUGroup and modifyTGroup, the group id is passed separately from the RGroup
	 * object.
	 */
	public RGroup modifyRGroup(String sessionId, String rgroupId, RGroup rgroup) throws DataAccessException;
	public RGroup addRGroupMember(String sessionId, String rgroupId, String receiverId) throws DataAccessException;
	public RGroup removeRGroupMember(String sessionId, String rgroupId, String receiverId) throws DataAccessException;

	/** Transmitter related services **/
	public Transmitter getTransmitter(String sessionId, String transmitterId);
	public POJO_TransmitterShort[] getTransmitters(String sessionId, boolean activeOnly) throws DataAccessException;
	public Transmitter removeTransmitter(String sessionId, String transmitterId) throws DataAccessException;
	public EC setTXProperties(String sessionId, String transmitterId, Properties properties);

	/** Target related services **/
	public Target getTarget(String sessionId, String targetId);
	public FatTarget getFatTarget(String sessionId, String targetId) throws DataAccessException;
	/**
	 * Takes an int flags argument instead of the boolean activeOnly used for receivers and
	 * transmitters.
	 */
	public Target[] getTargets(String sessionId, int flags) throws DataAccessException;
	public Target removeTarget(String sessionId, String targetId) throws DataAccessException, DeviceException;
	public Target addTarget(String sessionId, POJO_Target target) throws DataAccessException;
	public Target modifyTarget(String sessionId, POJO_Target target) throws DataAccessException;
	
	public String[] getTargetGroupIds(String sessionId, String targetId) throws DataAccessException;
	/**
	 * TargetPermByDev holds, for this one target, permissions keyed by user id and user group id.
	 * setTargetPermissions and setTGroupPermissions take the same type.
	 */
	public TargetPermByDev getTargetPermissions(String sessionId, String targetId) throws DataAccessException;
	public EC setTargetPermissions(String sessionId, String targetId, TargetPermByDev permissions) throws DataAccessException;
	/**
	 * Group membership can be set from the target side here, or from the group side through
	 * setTGroupMembers and the add and remove member calls.
	 */
	public EC setTargetGroupIds(String sessionId, String targetId, String tgroupIds[]) throws DataAccessException;
	/**
	 * Here, and in getUserToTargetPermissions, the permissions are those of userId, who need not be
	 * the user of the session.
	 */
	public TargetPerm getUserToTargetActivePermissions(String sessionId, String userId, String targetId);
	public TargetPerm getUserToTargetPermissions(String sessionId, String userId, String targetId);
	public TGroup addTGroup(String sessionId, TGroup tgroup) throws DataAccessException;
	public EC setTGroupPermissions(String sessionId, String tgroupId, TargetPermByDev permissions) throws DataAccessException;

	public TGroup getTGroup(String sessionId, String tgroupId) throws DataAccessException;
	public FatTGroup getFatTGroup(String sessionId, String tgroupId) throws DataAccessException;
	public TGroup[] getTGList(String sessionId) throws DataAccessException;
	public TGroup modifyTGroup(String sessionId, TGroup tgroup) throws DataAccessException;
	public TGroup removeTGroup(String sessionId,String tgroupId)  throws DataAccessException;
	public Target[] getTGroupMembers(String sessionId, String targetGroupId) throws DataAccessException;
	/**
	 * Takes the member target ids as one array, while addTGroupMember and removeTGroupMember
	 * change one target and return the TGroup.
	 */
	public EC setTGroupMembers(String sessionId, String targetGroupId, String targetIds[]) throws DataAccessException;
	public TGroup addTGroupMember(String sessionId, String targetGroupId, String targetId) throws DataAccessException;
	public TGroup removeTGroupMember(String sessionId, String targetGroupId, String targetId) throws DataAccessException;

	/** Preset related services **/
	public Preset getPreset(String sessionId, String presetId);
	public Preset[] getPresets(String sessionId) throws DataAccessException;
	public Preset removePreset(String sessionId, String presetId) throws DataAccessException;
	public Preset addPreset(String sessionId, Preset preset) throws DataAccessException;
	public Preset modifyPreset(String sessionId, Preset preset) throws DataAccessException;
	
	/**
	 * mode is a single byte; disconnect needs only the receiver id, not the target.
	 */
	public EC connect(String sessionId, String rxId, String targetId, byte mode);
	public EC disconnect(String sessionId, String rxId);
	public POJO_Session[] getSessions(String sessionId);
	/**
	 * killList is an array of ids passed alongside the caller's session id, with one EC code for
	 * the whole list.
	 */
	public EC killSessions(String sessionId, String[] killList);
	
	public POJO_ReceiverShort[] getUnmanagedReceivers(String sessionId);
	public POJO_TransmitterShort[] getUnmanagedTransmitters(String sessionId);
	
	/**
	 * Returns void rather than an EC code, unlike rebootDevice below.
	 */
	public void scanDevices(String sessionId, boolean bSearchLocal, String strSubnet,  String strSearchIP);
	/**
	 * Takes an int delay and a restoreDefault flag, and reports the outcome as an EC code.
	 */
	public EC rebootDevice(String sessionId, String devId, int delay, boolean restoreDefault);
	
	/**
	 * Takes no user id, unlike getUserToTargetPermissions, so the result is tied to the session
	 * alone.
	 */
	public Target[] getAccessibleTargets(String sessionId);
	
	public Preset[] getAccessiblePresets(String sessionId);
	
	public StreamConnection[] getConnections(String sessionId);
	
	/**
	 * startCount to endCount select one page of the logs matching logFilter.
	 */
	public PagenizedEnumeration<LogInfo> getLogs(String sessionId, LogFilter logFilter, int startCount, int endCount);
	
	public GlobalSettings getGlobalSettings(String sessionId) throws DataAccessException;
	/**
	 * updateFlag is passed as a separate string next to the settings object.
	 */
	public void setGlobalSettings(String sessionId, GlobalSettings settings, String updateFlag) throws DataAccessException;
	/**
	 * getANMS and setANMS read and write the same FatANMS type and declare no checked exception.
	 */
	public FatANMS getANMS( String sessionId);
	public void setANMS(String sessionId, FatANMS anms);
	
	/**
	 * Besides the mode, it takes a manager IP and port, and returns an EC code.
	 */
	public EC setDeviceMode(String sessionId, String devId, int mode, String managerIP, int managerPort);
	
	/**
	 * Has the same delay-plus-flag shape as rebootDevice, but without a device id.
	 */
	public EC shutdown(String sessionId, int delay, boolean reboot);
	
	public void clearLogs(String sessionId, Date before);
	
	/** Certificate services **/
	public CertInfo getCertInfo(String sessionId);
	/**
	 * Returns the CSR as raw bytes, while the other certificate calls return CertInfo.
	 */
	public byte[] getCSR(String sessionId);
	public CertInfo newCert(String sessionId,String subject);
	public CertInfo restoreCert(String sessionId);
	/**
	 * Takes the certificate as a stream and reports failure with KEException instead of an EC
	 * code.
	 */
	public CertInfo importCert(String sessionId, InputStream inputStream) throws KEException;
	/**
	 * backup takes an OutputStream and restore an InputStream, each with a password, and both
	 * return an EC code.
	 */
	public EC backup(String sessionId, String password, OutputStream outputStream);
	public EC restore(String sessionId, String password, InputStream inputStream);
	/**
	 * Returns an int rather than EC, takes the device ids as a List instead of an array, and can
	 * throw IOException as well as UpgradeException.
	 */
	public int upgrade(String sessionId, List<String> deviceIds, boolean checkVersion, InputStream inputStream) throws IOException, UpgradeException;
	
	/**
	 * connectPreset and disconnectPreset work on a preset id, where connect and disconnect take
	 * receiver and target ids.
	 */
	public EC connectPreset(String sessionId, String presetId);
	public EC disconnectPreset(String sessionId, String presetId);
	
	/**
	 * vql is passed as an int for the transmitter given by txId.
	 */
	public EC setTxVql(String sessionId, String txId, int vql);
}
