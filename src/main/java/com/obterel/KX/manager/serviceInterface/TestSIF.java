/*
 * Implements the service interface as a thin facade. Almost every method forwards its arguments to
 * one of eight manager objects and returns that manager's result or lets its exception pass:
 * devices, sessions, users, connections, events, system configuration, keystore and access
 * control. init fetches those managers from the Global registry and caches them in fields, so it
 * must run before any method that reads a field. Login and logout fetch the authenticator from
 * Global on each call instead. Authorization checks go through isAuthorized, which grants every
 * request.
 */
package com.obterel.KX.manager.serviceInterface;

import com.obterel.KX.manager.config.FatANMS;
import com.obterel.KX.manager.config.GlobalSettings;
import com.obterel.KX.manager.config.SystemConfiguration;
import com.obterel.KX.manager.db.DataAccessException;
import com.obterel.KX.manager.db.PagenizedEnumeration;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceManager;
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
import com.obterel.KX.manager.events.EventManager;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.security.AccessController;
import com.obterel.KX.manager.security.AppAuthenticator;
import com.obterel.KX.manager.security.CertInfo;
import com.obterel.KX.manager.security.KEKeystore;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KESessionManager;
import com.obterel.KX.manager.session.LoginSession;
import com.obterel.KX.manager.session.POJO_Session;
import com.obterel.KX.manager.session.StreamConnection;
import com.obterel.KX.manager.users.FatUGroup;
import com.obterel.KX.manager.users.FatUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserException;
import com.obterel.KX.manager.users.UserManager;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Its methods share only the eight fields that init assigns. They read those fields with no
 * synchronization of their own.
 */
public class TestSIF implements ServiceInterface {

	/**
	 * Each manager reference stays null until init runs, so a forwarding call made before init
	 * throws NullPointerException when it dereferences its field.
	 */
	private DeviceManager dm;
	private KESessionManager sm;
	private UserManager um;
	private ConnectionManager cm;
	private EventManager em;
	private SystemConfiguration sc;
	private KEKeystore ks;
	private AccessController ac;
	
	/**
	 * Copies each manager out of Global once. Calling init again replaces all eight cached
	 * references with whatever Global returns at that moment.
	 */
	@Override
	public void init() {
		dm = Global.getDeviceManager();
		sm = Global.getSessionManager();
		um = Global.getUserManager();
		cm = Global.getConnectionManager();
		em = Global.getEventManager();
		sc = Global.getSysConfiguration();
		ks = Global.getKeystore();
		ac = Global.getAccessController();
	}

	/**
	 * Returns true for any session id and function name, including null. The guards in logout and
	 * both getFatUser overloads therefore always proceed.
	 */
	@Override
	public boolean isAuthorized(String sessionId, String function) {
		return true;
	}

	/**
	 * A null id short-circuits to null without asking the session manager. Any other result is
	 * cast to LoginSession, so a session of another type would raise ClassCastException.
	 */
	@Override
	public LoginSession getSession(String sessionId, String function) {
		if(sessionId == null) return null;
		return (LoginSession) sm.getSession(sessionId);
	}

	/**
	 * Uses no cached field, so login does not depend on init having run. Failures are reported
	 * inside the returned LoginResult as the authenticator builds it.
	 */
	@Override
	public LoginResult login(String username, String password, String insessionId, String loginMethod,
			String sourceAddr) {
		AppAuthenticator aa = Global.getAuthenticator();
		return aa.login(username, password, insessionId, loginMethod, sourceAddr);
	}

	/**
	 * Since isAuthorized grants every call, this reaches aa.logout and returns SUCCESS whatever
	 * the authenticator did with the id.
	 */
	@Override
	public EC logout(String sessionId) {
		AppAuthenticator aa = Global.getAuthenticator();
		if(!isAuthorized(sessionId, "logout")) {
			return EC.SESSION_INVALID;
		}
		aa.logout(sessionId);
		return EC.SUCCESS;
	}

	/**
	 * Unlike getFatUser, no isAuthorized guard runs here. The session id goes straight to the user
	 * manager.
	 */
	@Override
	public User getUser(String sessionId, String userId) throws KEException {
		return um.getUser(sessionId, userId);
	}

	/**
	 * Passes FatUser.ALL so the user comes back with every section filled. A failed guard would
	 * surface as KEException carrying SESSION_INVALID.
	 */
	@Override
	public FatUser getFatUser(String sessionId, String userId) throws KEException {
		if(!isAuthorized(sessionId, "getUser")) throw new KEException(EC.SESSION_INVALID);
		return um.getFatUser(sessionId, userId, FatUser.ALL);
	}

	/**
	 * Same guard as the overload above, but the caller picks which sections to load through
	 * option, which is passed through unchanged.
	 */
	@Override
	public FatUser getFatUser(String sessionId, String userId, int option) throws KEException {
		if(!isAuthorized(sessionId, "getUser")) throw new KEException(EC.SESSION_INVALID);
		return um.getFatUser(sessionId, userId, option);
	}

	/**
	 * Maps onto the user manager's getAllUsers; a UserException from it propagates to the caller.
	 */
	@Override
	public User[] getUsers(String sessionId) throws UserException {
		return um.getAllUsers(sessionId);
	}

	@Override
	public User addUser(String sessionId, User user) throws UserException {
		return um.add(sessionId, user);
	}


	/**
	 * Error codes come back as EC values rather than exceptions, as with the other permission and
	 * group setters below.
	 */
	@Override
	public EC setUserPermissions(String sessionId, String id, PermissionsByUser perm) {
		return um.setUserPermissions(sessionId, id, perm);
	}

	@Override
	public EC setUGroupPermissions(String sessionId, String id, PermissionsByUser perm) {
		return um.setUGroupPermissions(sessionId, id, perm);
	}

	/**
	 * The array is forwarded as given; whether it replaces or adds to the user's groups is decided
	 * by the user manager.
	 */
	@Override
	public EC setUserGroups(String sessionId, String id, String[] ugroupIds) {
		return um.setUserGroups(sessionId, id, ugroupIds);
	}

	@Override
	public UGroup[] getUGroups(String sessionId) throws UserException {
		return um.getUGroups(sessionId);
	}

	@Override
	public UGroup getUGroup(String sessionId, String ugroupId) throws UserException {
		return um.getUGroup(sessionId, ugroupId);
	}
	
	@Override
	public FatUGroup getFatUGroup(String sessionId, String ugroupId) throws UserException {
		return um.getFatUGroup(sessionId, ugroupId);
	}

	@Override
	public UGroup removeUGroup(String sessionId, String ugroupId) throws UserException {
		return um.removeUGroup(sessionId, ugroupId);
	}

	@Override
	public void changeUserPassword(String sessionId, String id, String oldPassword, String newPassword)
			throws UserException, DataAccessException {
		um.changeUserPassword(sessionId, id, oldPassword, newPassword);
	}

	@Override
	public User modifyUser(String sessionId, User user) throws UserException {
		return um.modify(sessionId, user);
	}

	/**
	 * Maps onto deleteUser and returns the User object that call yields.
	 */
	@Override
	public User removeUser(String sessionId, String userid) throws UserException {
		return um.deleteUser(sessionId, userid);
	}


	@Override
	public EC setUserProperties(String sessionId, String userid, Properties properties) {
		return um.setUserProperties(sessionId, userid, properties);
	}

	/**
	 * Unlike setUserProperties, this returns nothing and signals failure only through
	 * DataAccessException.
	 */
	@Override
	public void setUserPreferences(String sessionId, String userid, Properties preferences) throws DataAccessException {
		um.setUserPreferences(sessionId, userid, preferences);
	}

	@Override
	public UserPreferences getUserPreferences(String sessionId, String userid) throws DataAccessException {
		return um.getUserPreferences(sessionId, userid);
	}

	/**
	 * Returns the preferences the user manager reports after resetting them, so callers need no
	 * second getUserPreferences call.
	 */
	@Override
	public UserPreferences setDefaultUserPreferences(String sessionId, String userid) throws DataAccessException {
		return um.setDefaultUserPreferences(sessionId, userid);
	}


	/**
	 * The single-device getters throw no checked exception, while the list getters can throw
	 * DataAccessException.
	 */
	@Override
	public Receiver getReceiver(String sessionId, String id) {
		return dm.getReceiver(sessionId, id);
	}

	@Override
	public POJO_ReceiverShort[] getReceivers(String sessionId, boolean activeOnly) throws DataAccessException {
		return dm.getReceivers(sessionId, activeOnly);
	}

	@Override
	public Transmitter getTransmitter(String sessionId, String id) {
		return dm.getTransmitter(sessionId, id);
	}

	@Override
	public POJO_TransmitterShort[] getTransmitters(String sessionId, boolean activeOnly) throws DataAccessException {
		return dm.getTransmitters(sessionId, activeOnly);
	}

	@Override
	public Target getTarget(String sessionId, String id) {
		return dm.getTarget(sessionId, id);
	}

	/**
	 * Always requests FatTarget.ALL; there is no overload here that narrows the option.
	 */
	@Override
	public FatTarget getFatTarget(String sessionId, String targetId) throws DataAccessException {
		return dm.getFatTarget(sessionId, targetId, FatTarget.ALL);
	}

	@Override
	public String[] getTargetGroupIds(String sessionId, String targetId) throws DataAccessException {
		return dm.getTargetGroupIds(sessionId, targetId);
	}

	@Override
	public TargetPermByDev getTargetPermissions(String sessionId, String targetId) throws DataAccessException {
		return dm.getTargetPermissions(sessionId, targetId);
	}

	/**
	 * option is passed to the device manager unchanged; its meaning is defined there.
	 */
	@Override
	public Target[] getTargets(String sessionId, int option) throws DataAccessException {
		return dm.getTargets(sessionId, option);
	}

	@Override
	public Preset getPreset(String sessionId, String id) {
		return dm.getPreset(sessionId, id);
	}

	/**
	 * Forwards to getAccessiblePresets, the same call as the later getAccessiblePresets method,
	 * but here a DataAccessException propagates.
	 */
	@Override
	public Preset[] getPresets(String sessionId) throws DataAccessException {
		return dm.getAccessiblePresets(sessionId);
	}

	@Override
	public Receiver removeReceiver(String sessionId, String id) throws DataAccessException {
		return dm.removeReceiver(sessionId, id);
	}

	@Override
	public Transmitter removeTransmitter(String sessionId, String id) throws DataAccessException {
		return dm.removeTransmitter(sessionId, id);
	}

	/**
	 * The only removal here that also declares DeviceException, so callers must handle both types.
	 */
	@Override
	public Target removeTarget(String sessionId, String id) throws DataAccessException, DeviceException {
		return dm.removeTarget(sessionId, id);
	}

	@Override
	public Preset removePreset(String sessionId, String id) throws DataAccessException {
		return dm.removePreset(sessionId, id);
	}
	

	/**
	 * The IP address is forwarded unchanged alongside the device id; the device manager returns
	 * the resulting Device.
	 */
	@Override
	public Device moveInManaged(String sessionId, String id, String ipaddr) throws DataAccessException {
		return dm.moveInManaged(sessionId, id, ipaddr);
	}

	@Override
	public EC setTXProperties(String sessionId, String devId, Properties properties) {
		return dm.setTXProperties(sessionId, devId, properties);
	}

	@Override
	public EC setRXProperties(String sessionId, String devId, Properties properties) {
		return dm.setRXProperties(sessionId, devId, properties);
	}

	/**
	 * mode is a raw byte passed through to the device manager without validation here.
	 */
	@Override
	public EC connect(String sessionId, String rxId, String targetid, byte mode) {
		return dm.connect(sessionId, rxId, targetid, mode);
	}

	@Override
	public EC disconnect(String sessionId, String rxId) {
		return dm.disconnect(sessionId, rxId);
	}
	
	@Override
	public Target addTarget(String sessionId, POJO_Target target) throws DataAccessException {
		return dm.addTarget(sessionId, target);
	}

	@Override
	public Target modifyTarget(String sessionId, POJO_Target target) throws DataAccessException {
		return dm.modifyTarget(sessionId, target);		
	}

	/**
	 * The target setters below declare DataAccessException and also return an EC, so callers must
	 * check both.
	 */
	@Override
	public EC setTargetPermissions(String sessionId, String id, TargetPermByDev perm) throws DataAccessException {
		return dm.setTargetPermissions(sessionId, id, perm);		
	}

	@Override
	public EC setTargetGroupIds(String sessionId, String id, String[] tgroupIds) throws DataAccessException {
		return dm.setTargetGroupIds(sessionId, id, tgroupIds);		
	}

	
	@Override
	public Preset addPreset(String sessionId, Preset presetsInfo) throws DataAccessException {
		return dm.addPreset(sessionId, presetsInfo);
	}

	@Override
	public Preset modifyPreset(String sessionId, Preset presetsInfo) throws DataAccessException {
		return dm.modifyPreset(sessionId, presetsInfo);		
	}
	
	/**
	 * Declares a local that shadows the sm field and fetches the session manager from Global on
	 * each call. This method and killSessions therefore work even if init has not run.
	 */
	@Override
	public POJO_Session[] getSessions(String sessionId) {
		KESessionManager sm = Global.getSessionManager();
		return sm.getPOJOSessions(sessionId);
	}

	/**
	 * The kill list is forwarded as given, and the manager's EC is returned as the overall
	 * outcome.
	 */
	@Override
	public EC killSessions(String sessionId, String[] killList) {
		KESessionManager sm = Global.getSessionManager();
		return sm.killSessions(sessionId, killList);	
	}

	@Override
	public POJO_ReceiverShort[] getUnmanagedReceivers(String sessionId) {
		return dm.getUnmanagedReceivers(sessionId);	
	}

	@Override
	public POJO_TransmitterShort[] getUnmanagedTransmitters(String sessionId){
		return dm.getUnmanagedTransmitters(sessionId);	
	}

	@Override
	public RGroup removeRGroup(String sessionId, String rgid) throws DataAccessException {
		return dm.removeRGroup(sessionId, rgid);	
	}

	@Override
	public RGroup[] getRGList(String sessionId) throws DataAccessException {
		return dm.getRGList(sessionId);	
	}

	@Override
	public RGroup getRGroup(String sessionId, String gid) throws DataAccessException {
		return dm.getRGroup(sessionId, gid);	
	}

	@Override
	public RGroup addRGroup(String sessionId, RGroup rgroup) throws DataAccessException {
		return dm.addRGroup(sessionId, rgroup);	
	}
	
	/**
	 * Returns short receiver records for the group rather than full Receiver objects.
	 */
	@Override
	public POJO_ReceiverShort[] getRGroupMembers(String sessionId, String rgid) throws DataAccessException{
		return dm.getRGroupMembers(sessionId, rgid);	

	}

	/**
	 * Takes the group id separately from the RGroup body. modifyTGroup below takes only the body.
	 */
	@Override
	public RGroup modifyRGroup(String sessionId, String id, RGroup rgroup) throws DataAccessException {
		return dm.modifyRGroup(sessionId, id, rgroup);	
	}

	@Override
	public RGroup addRGroupMember(String sessionId, String rgid, String rxid) throws DataAccessException {
		return dm.addRGroupMember(sessionId, rgid, rxid);	
	}

	@Override
	public RGroup removeRGroupMember(String sessionId, String rgid, String rxid) throws DataAccessException {
		return dm.removeRGroupMember(sessionId, rgid, rxid);	
	}

	@Override
	public TGroup addTGroup(String sessionId, TGroup tgroup) throws DataAccessException{
		return dm.addTGroup(sessionId, tgroup);	
	}

	@Override
	public EC setTGroupPermissions(String sessionId, String tgid, TargetPermByDev devPerm) throws DataAccessException{
		return dm.setTGroupPermissions(sessionId, tgid, devPerm);	
	}

	@Override
	public TGroup getTGroup(String sessionId, String gid) throws DataAccessException{
		return dm.getTGroup(sessionId, gid);	
	}

	@Override
	public FatTGroup getFatTGroup(String sessionId, String gid) throws DataAccessException{
		return dm.getFatTGroup(sessionId, gid);	
	}

	@Override
	public TGroup[] getTGList(String sessionId) throws DataAccessException{
		return dm.getTGList(sessionId);	
	}

	@Override
	public TGroup modifyTGroup(String sessionId, TGroup tgroup) throws DataAccessException{
		return dm.modifyTGroup(sessionId, tgroup);	
	}

	@Override
	public TGroup removeTGroup(String sessionId, String tgid) throws DataAccessException{
		return dm.removeTGroup(sessionId, tgid);	
	}

	@Override
	public Target[] getTGroupMembers(String sessionId, String tgid) throws DataAccessException{
		return dm.getTGroupMembers(sessionId, tgid);	
	}

	@Override
	public TGroup addTGroupMember(String sessionId, String tgid, String targetid) throws DataAccessException{
		return dm.addTGroupMember(sessionId, tgid, targetid);	
	}

	/**
	 * Sets the whole member list in one call, in contrast to adding and removing single members
	 * with addTGroupMember and removeTGroupMember.
	 */
	@Override
	public EC setTGroupMembers(String sessionId, String tgid, String [] memberIds) throws DataAccessException{
		return dm.setTGroupMembers(sessionId, tgid, memberIds);
	}

	@Override
	public TGroup removeTGroupMember(String sessionId, String tgid, String targetid) throws DataAccessException {
		return dm.removeTGroupMember(sessionId, tgid, targetid);	
	}

	/**
	 * Returns nothing, so results of the scan have to be read later through other calls such as
	 * getUnmanagedReceivers.
	 */
	@Override
	public void scanDevices(String sessionId, boolean bSearchLocal, String strSubnet, String strSearchIP) {
		dm.scan(sessionId, bSearchLocal, strSubnet, strSearchIP);
	}

	/**
	 * delay and restoreDefault pass through unchanged; the EC reports whether the device manager
	 * accepted the request.
	 */
	@Override
	public EC rebootDevice(String sessionId, String devId, int delay, boolean restoreDefault) {
		return dm.rebootDevice(sessionId, devId, delay, restoreDefault);
	}

	@Override
	public String[] getUGroupMembers(String sessionId, String ugroupId) throws UserException  {
		return um.getUGroupMembers(sessionId, ugroupId);
	}

	@Override
	public UGroup addUGroup(String sessionId, UGroup ugroup) throws UserException {
		return um.addUGroup(sessionId, ugroup);
	}

	@Override
	public UGroup modifyUGroup(String sessionId, UGroup ugroup) throws UserException {
		return um.modifyUGroup(sessionId, ugroup);
	}

	@Override
	public Target[] getAccessibleTargets(String sessionId) {
		return dm.getAccessibleTargets(sessionId);
	}

	/**
	 * On DataAccessException the stack trace is printed and null is returned instead of the
	 * exception. Callers must check for null, unlike with getPresets.
	 */
	@Override
	public Preset[] getAccessiblePresets(String sessionId) {
		try {
			return dm.getAccessiblePresets(sessionId);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads from the connection manager, the only method that uses the cm field.
	 */
	@Override
	public StreamConnection[] getConnections(String sessionId) {
		return cm.getConnections(sessionId);
	}

	/**
	 * startCount and endCount pass through unchanged. The event manager decides how they bound the
	 * returned page.
	 */
	@Override
	public PagenizedEnumeration<LogInfo> getLogs(String sessionId, LogFilter filter, int startCount, int endCount) {
		return em.getLogs(sessionId, filter, startCount, endCount);
	}

	/**
	 * Removes logs dated before the given Date according to the event manager; nothing is returned
	 * to confirm the outcome.
	 */
	@Override
	public void clearLogs(String sessionId, Date before) {
		em.clearLogs(sessionId, before);		
	}

	@Override
	public GlobalSettings getGlobalSettings(String sessionId) throws DataAccessException {
		return sc.getGlobalSettings(sessionId);
	}

	/**
	 * updateFlag is forwarded as an opaque string; its accepted values are defined by the system
	 * configuration.
	 */
	@Override
	public void setGlobalSettings(String sessionId, GlobalSettings gs, String updateFlag) throws DataAccessException {
		sc.setGlobalSettings(sessionId, gs, updateFlag);	
	}

	@Override
	public FatANMS getANMS(String sessionId) {
		return sc.getANMS(sessionId);
	}

	@Override
	public void setANMS(String sessionId, FatANMS anms) {
		sc.setANMS(sessionId, anms);	
	}

	/**
	 * Manager address and port are sent with the mode so the device manager can apply them in the
	 * same call.
	 */
	@Override
	public EC setDeviceMode(String sessionId, String devId, int mode, String managerIP, int managerPort) {
		return dm.setDeviceMode(sessionId, devId, mode, managerIP, managerPort);
	}

	/**
	 * Calls the static Global.shutdown rather than a cached manager, so it does not depend on init
	 * either.
	 */
	@Override
	public EC shutdown(String sessionId, int delay, boolean reboot) {
		return Global.shutdown(sessionId, delay, reboot);
	}

	/**
	 * The session id is not passed on. The keystore returns its certificate info with no session
	 * context, and getCSR below does the same.
	 */
	@Override
	public CertInfo getCertInfo(String sessionId) {
		return ks.getCertificateInfo();
	}

	@Override
	public byte[] getCSR(String sessionId) {
		return ks.getCSR();
	}

	/**
	 * subject is forwarded as given, and the keystore returns info for the newly generated
	 * self-signed certificate.
	 */
	@Override
	public CertInfo newCert(String sessionId, String subject) {
		return ks.generateSelfSignedCertificate(sessionId, subject);
	}

	@Override
	public CertInfo restoreCert(String sessionId) {
		return ks.restoreDefault(sessionId);
	}

	/**
	 * The only keystore call that declares KEException, which propagates from the keystore
	 * unchanged.
	 */
	@Override
	public CertInfo importCert(String sessionId, InputStream cert) throws KEException {
		return ks.importCert(sessionId, cert);
	}

	/**
	 * The password and the caller's output stream go straight to the system configuration, which
	 * writes the backup into that stream.
	 */
	@Override
	public EC backup(String sessionId, String password, OutputStream backupData) {
		return sc.backup(sessionId, password, backupData);
	}

	@Override
	public EC restore(String sessionId, String password, InputStream stream) {
		return sc.restore(sessionId, password, stream);
	}

	/**
	 * Returns the device manager's int result and lets IOException and UpgradeException propagate.
	 * The devices list and stream go through unchanged.
	 */
	@Override
	public int upgrade(String sessionId, List<String> devices, boolean checkVersion, InputStream stream) throws IOException, UpgradeException {
		return dm.upgrade(sessionId, devices, checkVersion, stream);
	}

	/**
	 * The session id is not passed on. The access controller answers from the user and target ids
	 * alone, and the next method does the same.
	 */
	@Override
	public TargetPerm getUserToTargetActivePermissions(String sessionId, String userId, String targetId) {
		return ac.getTargetActivePerm(userId, targetId);
	}

	/**
	 * Calls getUser2TargetPerm, whereas the method above calls getTargetActivePerm.
	 */
	@Override
	public TargetPerm getUserToTargetPermissions(String sessionId, String userId, String targetId) {
		return ac.getUser2TargetPerm(userId, targetId);
	}

	/**
	 * Connecting and disconnecting a preset are both single device-manager calls that report their
	 * outcome as an EC.
	 */
	@Override
	public EC connectPreset(String sessionId, String presetId) {
		return dm.connectPreset(sessionId, presetId);
	}

	@Override
	public EC disconnectPreset(String sessionId, String presetId) {
		return dm.disconnectPreset(sessionId, presetId);
	}

	/**
	 * vql is an int forwarded unchanged to the device manager, which returns the EC result.
	 */
	@Override
	public EC setTxVql(String sessionId, String devId, int vql) {
		return dm.setTxVql(sessionId, devId, vql);
	}

}
