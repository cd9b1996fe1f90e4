package com.obterel.KX.manager.db;

import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.security.TargetPermByUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Storage contract for users, groups, permissions, devices, logs and settings.
 * AbstractDataAccessor supplies no-op lifecycle methods and routes the PermissionsByUser and
 * "2Target" permission setters to the TargetPermByUser overloads, so implementers only write
 * those.
 */
public interface DataAccessor {
	/**
	 * DataAccessor对需要初始化的资源进行初始化操作。
	 */
	void init();

	/**
	 * 判断DataAccessor的资源是否已经准备好
	 * @return
	 */
	boolean isReady();

	/**
	 * DataAccessor对其所需释放的资源进行释放操作。
	 */	
	void close();
	

	
	/**
	 *
	 * 获取指定登录名的用户ID
	 * @param name
	 * @return 登陆名对应的用户ID
	 * @return 若无指定登录名的用户则返回null
	 */
	String getUserId(String name);
	
	/**
	 * 添加用户
	 * @param user
	 * @throws DataAccessException
	 */
	User add(User user) throws DataAccessException;
	
	/**
	 * 修改用户属性
	 * @param user
	 * @throws DataAccessException
	 */
	User modify(User user) throws DataAccessException;
		
	/**
	 * @return
	 * @throws DataAccessException
	 */
	User[] getUsers() throws DataAccessException;
	
	
	/**
	 * @param name
	 * @return
	 */
	String getUGroupId(String name);
	
	UGroup[] getUGroups() throws DataAccessException;

	UGroup getUGroup(String id) throws DataAccessException;
	
	/**
	 * 添加组，成功后可以直接返回新的UGROUP，不需要再进行一次find
	 * @param ug
	 * @return
	 * @throws DataAccessException
	 */
	UGroup add(UGroup ug) throws DataAccessException;
	
	UGroup modify(UGroup updates) throws DataAccessException;
	
	/**
	 * @param id
	 * @return
	 */
	int removeUGroup(String id) throws DataAccessException;
	
	/**
	 * 查找当前用户所属的所有用户组Id
	 * @param userId
	 * @return
	 * @throws DataAccessException
	 */
	String[] getBelongedUGroupIds(String userId) throws DataAccessException;
	
	/**
	 * Counterpart of getBelongedUGroupIds, taking the full array of group ids for one user.
	 */
	void setBelongedUGroupIds(String userId,String[] ugroupIds) throws DataAccessException;
			
	/**
	 * 根据用户id判断用户是否已存在
	 * @param id
	 * @return
	 * @throws DataAccessException 
	 */
	boolean userExist(String id) throws DataAccessException;
	
	/**
	 * 根据用户名判断用户是否已存在
	 * @param name
	 * @return
	 * @throws DataAccessException 
	 */
	boolean userExistByName(String name) throws DataAccessException;

	
	/**
	 * @param id
	 * @return
	 * @throws DataAccessException 
	 */
	boolean ugroupExist(String id) throws DataAccessException;

	
	/**
	 * @param name
	 * @return
	 * @throws DataAccessException 
	 */
	boolean ugroupExistByName(String name) throws DataAccessException;
	
	/**
	 * 获取用户组中包含的所有用户Id
	 * @param ugroupId
	 * @return
	 * @throws DataAccessException
	 */
	String[] getUGroupMembers(String ugroupId) throws DataAccessException;

	/**
	 * Counterpart of getUGroupMembers, taking user ids rather than User objects.
	 */
	void setUGroupMembers(String ugroupId, String[] userIds) throws DataAccessException;

	/**
	 * @param id
	 * @return
	 */
	int removeUser(String id) throws DataAccessException;
	
	
	/**
	 * @param id
	 * @return
	 * @throws DataAccessException 
	 */
	User getUser(String id) throws DataAccessException;

	/**
	 * Looks up by login name. AbstractDataAccessor.getUserPassword relies on getUser returning
	 * null for an unknown id.
	 */
	User getUserByName(String name) throws DataAccessException;
	
	/**
	 * @param userId
	 * @return
	 * @throws DataAccessException 
	 */
	UserPreferences getUserPreferences(String userId) throws DataAccessException;

	/**
	 * @param userId
	 * @param prefs
	 */
	void setUserPreferences(String userId,UserPreferences prefs) throws DataAccessException;
	
	
	/**
	 * Unlike its neighbours, this lookup declares no DataAccessException.
	 */
	PermissionsByUser getUserPermissions(String userId);
	Map<String,PermissionsByUser> getAllUserPermissions() throws DataAccessException ;
	Map<String,PermissionsByUser> getAllUGroupPermissions() throws DataAccessException ;

	
	/**
	 * @param targetId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setTargetPermInBatch(String targetId,TargetPermByDev perms) throws DataAccessException;
	
	/**
	 * Read side of setTargetPermInBatch, addressed by target id.
	 */
	TargetPermByDev getTargetPermInBatch(String targetId) throws DataAccessException;

	/**
	 * @param tgroupId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setTGroupPermInBatch(String tgroupId,TargetPermByDev perms) throws DataAccessException;
	/**
	 * Read side of setTGroupPermInBatch, addressed by target group id.
	 */
	TargetPermByDev getTGroupPermInBatch(String tgroupId) throws DataAccessException;
	
	
	/**
	 * @param userId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUser2TargetPermInBatch(String userId,TargetPermByUser perms) throws DataAccessException ;
	
	/**
	 * @param userId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUserPermInBatch(String userId,PermissionsByUser perms) throws DataAccessException;
	
	/**
	 * @param userId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUserPermInBatch(String userId,TargetPermByUser perms) throws DataAccessException;
	
	
	/**
	 * @param ugroupId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUGroup2TargetPermInBatch(String ugroupId,TargetPermByUser perms) throws DataAccessException ;	
	
	/**
	 * @param ugroupId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUGroupPermInBatch(String ugroupId,PermissionsByUser perms) throws DataAccessException;
	
	/**
	 * @param ugroupId
	 * @param perms
	 * @throws DataAccessException
	 */
	void setUGroupPermInBatch(String ugroupId,TargetPermByUser perms) throws DataAccessException ;	
	
	/**
	 * Each remove drops the permission entries tied to one target, target group, user group or
	 * user.
	 */
	void removeTargetPerm(String targetId) throws DataAccessException;
	void removeTGroupPerm(String tgroupId) throws DataAccessException;
	void removeUGroupPerm(String ugroupId) throws DataAccessException;
	void removeUserPerm(String userId) throws DataAccessException;
	
	
	
	/**
	 * @param ugroupId
	 * @param tgroupId
	 * @param perm
	 * @throws DataAccessException
	 */
	void setUGroup2TGroupPerm(String ugroupId,String tgroupId,TargetPerm perm) throws DataAccessException ;
	
	/**
	 * @param userId
	 * @param tgroupId
	 * @param perm
	 * @throws DataAccessException
	 */
	void setUser2TGroupPerm(String userId,String tgroupId,TargetPerm perm) throws DataAccessException;
	
	/**
	 * @param ugroupId
	 * @param targetId
	 * @param perm
	 * @throws DataAccessException
	 */
	void setUGroup2TargetPerm(String ugroupId,String targetId,TargetPerm perm) throws DataAccessException ;
	
	/**
	 * @param userId
	 * @param targetId
	 * @param perm
	 * @throws DataAccessException
	 */
	void setUser2TargetPerm(String userId,String targetId,TargetPerm perm)  throws DataAccessException ;
	

	/**
	 * add a new transmitter
	 * @param tx
	 * @return the added transmitter
	 */
	Transmitter add(Transmitter tx) throws DataAccessException;
	/**
	 * Device records follow the same add, modify, remove and get pattern; add and modify return
	 * the stored object.
	 */
	Receiver add(Receiver rx) throws DataAccessException;
	POJO_Target add(POJO_Target tgt) throws DataAccessException;
	
	Preset add(Preset preset) throws DataAccessException;
	
	Transmitter modify(Transmitter tx)  throws DataAccessException;
	Receiver modify(Receiver rx)  throws DataAccessException;
	POJO_Target modify(POJO_Target tgt)  throws DataAccessException;
	Preset modify(Preset preset)  throws DataAccessException;

	
	int removeTransmitter(String txId) throws DataAccessException;
	int removeReceiver(String rxId) throws DataAccessException;
	int removeTarget(String tgtId) throws DataAccessException;
	int removePreset(String presetId) throws DataAccessException;
	
	Transmitter  []getTransmitters() throws DataAccessException;
	Receiver  []getReceivers() throws DataAccessException;
	POJO_Target[] getTargets() throws DataAccessException;
	Preset [] getPresets() throws DataAccessException;	
	
	Receiver getReceiver(String rxId) throws DataAccessException;
	POJO_Target getTarget(String tgtId) throws DataAccessException;

	Transmitter getTransmitter(String txId) throws DataAccessException;
	Preset getPreset(String presetId) throws DataAccessException;	
	
	/**
	 * Get all RGroups
	 * @return
	 * @throws DataAccessException
	 */
	RGroup[] getRGList()  throws DataAccessException;
	
	RGroup getRGroup(String rgroupId)  throws DataAccessException;
	
	RGroup addRGroup(RGroup rgroup) throws DataAccessException;
	int removeRGroup(String id) throws DataAccessException;

	/**
	 * get all RGroup members information
	 * @return
	 */
	POJO_ReceiverShort[] getRGroupMembers(String receiverGID) throws DataAccessException;
	
	/**
	 * Takes the group id separately from the object, unlike modifyTGroup, which takes only the
	 * group.
	 */
	RGroup modifyRGroup(String rgid,RGroup rgroup) throws DataAccessException;
	
	/**
	 * add rgroup member.
	 * @param rgid rgroup's id.
	 * @param rxid receiver's id.
	 * @return
	 */
	RGroup addRGroupMember(String rgid,String rxid) throws DataAccessException;	
	
	/**
	 * remove rgroup member.
	 * @param rgid rgroup's id.
	 * @param rxid
	 */
	int removeRGroupMember(String rgid,String rxid) throws DataAccessException;
	
	/**
	 * Get all TGroups
	 * @return
	 */
	TGroup[] getTGList()  throws DataAccessException;
	TGroup getTGroup(String tgroupId)  throws DataAccessException;
	
	TGroup addTGroup(TGroup tgroup) throws DataAccessException;
	int removeTGroup(String id) throws DataAccessException;

	/**
	 * get all TGroup members information
	 * @return
	 */
	String[] getTGroupMembers(String targetGID) throws DataAccessException;
	
	/**
	 * No separate id argument here, unlike modifyRGroup.
	 */
	TGroup modifyTGroup(TGroup tgroup) throws DataAccessException;
	
	/**
	 * add TGroup member.
	 * @param tgid TGroup's id.
	 * @param targetId target's id.
	 * @return
	 */
	TGroup addTGroupMember(String tgid,String targetId) throws DataAccessException;	
	
	/**
	 * remove TGroup member.
	 * @param id TGroup's id.
	 * @param targetId
	 * @throws DataAccessException 
	 */
	int removeTGroupMember(String id,String targetId) throws DataAccessException;

	/**
	 * Counterpart of getTGroupMembers, taking target ids.
	 */
	void setTGroupMembers(String tgroupId, String[] targetIds) throws DataAccessException;
	
	/**
	 * Get all group Ids that the target belongs to.
	 * @param targetId
	 * @return
	 */
	String[] getTargetGroupIds(String targetId) throws DataAccessException ;
	
	/**
	 * Counterpart of getTargetGroupIds, seen from the target's side.
	 */
	void setTargetGroupIds(String targetId, String[] tgIds) throws DataAccessException;
		

	KEEvent newEvent(KEEvent event) throws DataAccessException;
	
	/**
	 * Per-thread hooks; neither declares a checked exception.
	 */
	void onThreadRecycled();
	void onThreadDispatched();
	
	void setLog(LogInfo log);
	/**
	 * Returns a paged enumeration. KeDbEnumerator is one such, and it returns its borrowed
	 * connection only once iteration runs out.
	 */
	PagenizedEnumeration<LogInfo> getLogs(LogFilter filter, int startCount, int endCount);
	/**
	 * The logItem here is a LogInfo, not the LogFilter that getLogs takes.
	 */
	void clearLogs(LogInfo logItem, Date cutoffTime);
	
	/**
	 * Settings are plain string name and value pairs.
	 */
	String getSettings(String name);
	void setSettings(String name,String value);

	/**
	 * Backup writes to the given stream and restore reads from one; a password is passed
	 * alongside.
	 */
	void backupDatabase(String password, OutputStream bos)  throws DataAccessException;
	
	void restoreDatabase(String password, InputStream inputStream) throws DataAccessException;
}
