/*
 * Keeps all of the manager's data in memory, in hash maps and lists held by one instance, with no
 * persistence behind them. init() seeds sample transmitters, receivers, targets, a preset,
 * receiver and target groups, and permissions through the same add methods that callers use.
 * User-to-group membership lives in one flat list of pairs, which is read and rewritten from the
 * group side and from the user side. Permissions sit in two maps, one keyed by user id and one by
 * user group id, and the per-target batch methods turn that layout around by scanning every entry.
 * Field initializers run at construction whatever their place in the source, so every map exists
 * before init() is called.
 */
package com.obterel.KX.manager.db;

import com.obterel.KX.manager.devices.POJO_ReceiverShort;
import com.obterel.KX.manager.devices.POJO_Target;
import com.obterel.KX.manager.devices.Preset;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.devices.RGroup;
import com.obterel.KX.manager.devices.Receiver;
import com.obterel.KX.manager.devices.TGroup;
import com.obterel.KX.manager.devices.Transmitter;
import com.obterel.KX.manager.events.KEEvent;
import com.obterel.KX.manager.events.LogFilter;
import com.obterel.KX.manager.events.LogInfo;
import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.security.PermissionsByUser;
import com.obterel.KX.manager.security.TargetPerm;
import com.obterel.KX.manager.security.TargetPermByDev;
import com.obterel.KX.manager.security.TargetPermByUser;
import com.obterel.KX.manager.users.UGroup;
import com.obterel.KX.manager.users.User;
import com.obterel.KX.manager.users.UserPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.eclipse.jetty.util.ArrayQueue;

/**
 * Each override reads or writes only the fields of this instance, apart from the static id
 * counters, which all instances share.
 */
public class TestAccessor extends AbstractDataAccessor {
    /**
     * Keyed by the id that add(User) assigns; add and modify keep names unique by scanning the
     * values.
     */
    private final Map<String, User> _users = new HashMap<String, User>();
    private final Map<String, UGroup> _userGroups = new HashMap<String, UGroup>();
    private final Map<String, UserPreferences> _preferences = new HashMap<String, UserPreferences>();
    /**
     * setLog appends each entry here in arrival order.
     */
    private final List<LogInfo> _logs = new ArrayList<LogInfo>();

    /**
     * One membership pair of a user id and a user group id. Nothing stops the same pair from being
     * stored twice, but every reader collects into a HashSet, so repeats collapse.
     */
    private class UserGroupRelation {
        public String   userId;
        public String   groupId;
        
        public UserGroupRelation(String uid, String gid) {
            userId = uid;
            groupId = gid;
        }
    }
    
    /**
     * One membership pair of a target id and a target group id, kept under the same list-of-pairs
     * scheme as user groups.
     */
    private class TargetGroupRelation {
        public String   targetId;
        public String   tgroupId;
        
        public TargetGroupRelation(String tid, String tgid) {
            targetId = tid;
            tgroupId = tgid;
        }
    }

    /**
     * Shared by getUGroupMembers, setUGroupMembers, getBelongedUGroupIds and setBelongedUGroupIds,
     * so a change made from either side is seen by the other.
     */
    private final List<UserGroupRelation> _userGroupRelations = new ArrayList<UserGroupRelation>();
    private final List<TargetGroupRelation> _targetGroupRelations = new ArrayList<TargetGroupRelation>();
    
    /**
     * Any DataAccessException is printed and ends seeding at the step that threw, so entries added
     * before that step stay in the maps.
     */
    @Override
    public void init() {
        try {
            // Both transmitters are held in locals because the target constructors below take
            // their ids.
            Transmitter tx1 = new Transmitter("1a1b1c1d00010000", "Server1", "This is a server1", "",
                    1, "192.168.1.1", 0xff, "A0:A1:A2:A3:A4:A5",
                            "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1);
            Transmitter tx2 = new Transmitter("1a1b1c1d00020000", "Server2", "This is a server2", "",
                    1, "192.168.1.2", 0xff, "B1:A1:A2:A3:A4:A5",
                            "192.168.1.250", "192.168.1.251",
                            20, 16, 200, 20, 0, 1);
            // add(Transmitter) marks each one managed before storing it under its own id.
            this.add(tx1);
            this.add(tx2);

            this.add(new Receiver("2a1b1c1d00010000", "User Station1", "This is a user station1", "",
                    1, "192.168.1.3", 0xff, "B1:A1:A2:A3:A4:A5",
                    "192.168.1.1", "192.168.1.1", "192.168.1.1"));

            this.add(new Receiver("2a1b1c1d00020000", "User Station2", "This is a user station2", "",
                    1, "192.168.1.5", 0xff, "B2:A1:A2:A3:A4:A5",
                    "192.168.1.2", "192.168.1.2", "192.168.1.2"));

            this.add(new Receiver("2a1b1c1d00030000", "User Station3", "This is a user station1", "",
                    1, "192.168.1.77", 0xff, "B3:A1:A2:A3:A4:A5",
                    "192.168.1.1", "192.168.1.1", "192.168.1.1"));

            this.add(new Receiver("2a1b1c1d00040000", "User Station4", "This is a user station2", "",
                    1, "192.168.1.88", 0xff, "B4:A1:A2:A3:A4:A5",
                    "192.168.1.2", "192.168.1.2", "192.168.1.2"));

            // This target is built from tx1 itself. add(POJO_Target) gives it a generated id only
            // if isBlankId() reports that it has none.
            this.add(new POJO_Target(tx1));

            // The remaining targets carry fixed ids and pass transmitter ids in four positions.
            // Target1 uses tx1 in all four, and every later target uses the pattern tx1, tx2, tx2,
            // tx1.
            this.add(new POJO_Target("3a1b1c1d00010000", "Target1", "This is a target1", "",
                    tx1.getId(), tx1.getId(), tx1.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00030000", "Target3", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00040000", "Target4", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00050000", "Target5", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00060000", "Target6", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00070000", "Target7", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00080000", "Target8", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00090000", "Target9", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            this.add(new POJO_Target("3a1b1c1d00100000", "Target10", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00110000", "Target11", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00120000", "Target12", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00130000", "Target13", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00140000", "Target14", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00150000", "Target15", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00160000", "Target16", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00170000", "Target17", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00180000", "Target18", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00190000", "Target19", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            this.add(new POJO_Target("3a1b1c1d00200000", "Target20", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00210000", "Target21", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00220000", "Target22", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00230000", "Target23", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00240000", "Target24", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            this.add(new POJO_Target("3a1b1c1d00250000", "Target26", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00260000", "Target27", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00270000", "Target28", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00280000", "Target29", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00290000", "Target30", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            this.add(new POJO_Target("3a1b1c1d00300000", "Target31", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00310000", "Target32", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00320000", "Target33", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00330000", "Target34", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00340000", "Target35", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00350000", "Target36", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00360000", "Target37", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00370000", "Target38", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00380000", "Target39", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00390000", "Target40", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            this.add(new POJO_Target("3a1b1c1d00400000", "Target41", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00410000", "Target42", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00420000", "Target43", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00430000", "Target44", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));
            this.add(new POJO_Target("3a1b1c1d00440000", "Target45", "This is a target3", "",
                    tx1.getId(), tx2.getId(), tx2.getId(), tx1.getId()));

            // The items are set before add(p1), so the preset is stored with them already
            // attached.
            Preset p1 = new Preset("4a1b1c1d00010000", "Preset1", "This is a preset", 0x1);
            PresetItem pi1 = new PresetItem("2a1b1c1d00010000", "TGT0002");
            PresetItem pi2 = new PresetItem("2a1b1c1d00010000", "TGT0001");
            p1.setItems(new PresetItem[]{pi1, pi2});
            this.add(p1);

            // RX Group
            this.addRGroup(new RGroup("", "RX Group1", "This is a RX Group", new String[]{"2a1b1c1d00010000", "2a1b1c1d00020000"}, new String[]{ "User Station1", "User Stations2" }));
            this.addRGroup(new RGroup("", "RX Group2", "This is another RX Group", new String[]{"2a1b1c1d00030000"}, new String[]{ "User Station3" }));
            this.addRGroup(new RGroup("", "RX Group3", "This is another RX Group", new String[]{"2a1b1c1d00040000"}, new String[]{ "User Station4" }));

            // Target Group
            this.addTGroup(new TGroup("", "Target Group1", "tttt", new String[]{"3a1b1c1d00010000"}, new String[]{ "Target1" }));
            this.addTGroup(new TGroup("", "Target Group2", "tttt2", new String[0], new String[0]));
            this.addTGroup(new TGroup("", "Target Group3", "tttt3", new String[]{"3a1b1c1d00010000", "3a1b1c1d00030000"}, new String[]{ "Target1", "Target3" }));

            // The same perms object is handed to both the user "1" entry and the user group "1"
            // entry. PermissionsByUser is passed where a TargetPermByUser is expected, so it is a
            // subtype of it.
            PermissionsByUser userPerms = new PermissionsByUser();
            userPerms.setTargetPerm("1a1b1c1d00010000", new TargetPerm((byte)9));
            userPerms.setTargetPerm("3a1b1c1d00010000", new TargetPerm((byte)0));
            userPerms.setTGroupPerm("1", new TargetPerm((byte)9));
            // Both permission maps are still empty at this point, so each batch call takes the
            // branch that creates a new entry.
            setUserPermInBatch("1", userPerms);
            setUGroupPermInBatch("1", userPerms);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each device map is keyed by the device's own id, so adding an id that already exists
     * replaces the earlier object.
     */
    private final Map<String, Transmitter> _txs = new HashMap<String, Transmitter>();
    private final Map<String, Receiver> _rxs = new HashMap<String, Receiver>();
    private final Map<String, POJO_Target> _targets = new HashMap<String, POJO_Target>();
    private final Map<String, Preset> _presets = new HashMap<String, Preset>();
    /**
     * Keyed by user id. Each value holds that user's per-target and per-target-group permissions,
     * which the batch getters and remove methods walk.
     */
    private final Map<String, PermissionsByUser> _userPermData = new HashMap<String, PermissionsByUser>();
    /**
     * The same layout as _userPermData, keyed by user group id instead.
     */
    private final Map<String, PermissionsByUser> _ugroupPermData = new HashMap<String, PermissionsByUser>();
    private final Map<String, RGroup> _rxGroups = new HashMap<String, RGroup>();
    private final Map<String, TGroup> _targetGroups = new HashMap<String, TGroup>();

    private UserPreferences upref;

    /**
     * Math.random() returns a value in [0, 1), and the int cast truncates it, so every counter
     * starts at 0. The counters are static, so all instances draw ids from one shared sequence.
     */
    private static int userIdGenerator = (int)Math.random();
    private static int ugroupIdGenerator = (int)Math.random();
    private static int targetIdGenerator = (int)Math.random();
    private static int presetIdGenerator = (int)Math.random();
    private static int rgroupIdGenerator = (int)Math.random();
    private static int tgroupIdGenerator = (int)Math.random();

    /**
     * The post-increment returns the current value and then advances it: the first call yields "0"
     * and the second "1".
     */
    public static String getNextUserId() {
        return Integer.toString(userIdGenerator ++);
    }

    public static String getNextUserGroupId() {
        return Integer.toString(ugroupIdGenerator ++);
    }

    public static String getNextTargetId() {
        return Integer.toString(targetIdGenerator ++);
    }

    public static String getNextPresetId() {
        return Integer.toString(presetIdGenerator ++);
    }

    public static String getNextRGroupId() {
        return Integer.toString(rgroupIdGenerator ++);
    }

    public static String getNextTGroupId() {
        return Integer.toString(tgroupIdGenerator ++);
    }

    @Override
    public User add(User u) throws DataAccessException {
        if (userExistByName(u.getName()))
            throw new DataAccessException(EC.USER_DUPLICATES);

        u.setId(getNextUserId());
        _users.put(u.getId(), u);

        return u;
    }

    @Override
    public User modify(User u) throws DataAccessException {
        if (!userExist(u.getId()))
            throw new DataAccessException(EC.USER_NOT_EXIST);
        String idOfNewName = getUserId(u.getName());
        if (idOfNewName != null && !idOfNewName.equals(u.getId()))
            throw new DataAccessException(EC.NAME_DUPLICATES);

        _users.put(u.getId(), u);

        return u;
    }

    @Override
    public boolean userExist(String id) throws DataAccessException {
        return _users.containsKey(id);
    }

    @Override
    public boolean userExistByName(String name) throws DataAccessException {
        for (User u : _users.values()) {
            if (Objects.equals(u.getName(), name))
                return true;
        }

        return false;
    }

    @Override
    public boolean ugroupExistByName(String name) throws DataAccessException {
        for (UGroup g : _userGroups.values()) {
            if (Objects.equals(g.getName(), name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean ugroupExist(String id)
            throws DataAccessException {
        return _userGroups.containsKey(id);
    }

    @Override
    public String[] getUGroupMembers(String ugroupId)
            throws DataAccessException {
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < _userGroupRelations.size(); i ++) {
            final UserGroupRelation ug = _userGroupRelations.get(i);
            if (ug.groupId.equals(ugroupId)) {
                result.add(ug.userId);
            }
        }
        
        return result.toArray(new String[0]);
    }

    @Override
    public void setUGroupMembers(String ugroupId, String[] members)
            throws DataAccessException {

        // getUGroup already throws for an unknown id, so a missing group ends the method here,
        // before any relation changes.
        UGroup g = getUGroup(ugroupId);
        if (g == null)
            throw new DataAccessException(EC.GROUP_NOT_EXIST);

        // Drops every pair for this group. The index advances only when nothing is removed,
        // because remove(i) shifts the next pair into slot i. For example, with pairs for groups
        // [g, g, h], slot 0 is removed twice and then the loop steps past h.
        for (int i = 0; i < _userGroupRelations.size(); ) {
            UserGroupRelation ug = _userGroupRelations.get(i);
            if (ug.groupId.equals(ugroupId)) {
                _userGroupRelations.remove(i);
            } else {
                i ++;
            }
        }
        // Null entries get no relation pair, but they stay in the array that setMembers stores
        // below.
        for (int i = 0; i < members.length; i ++) {
            if (members[i] != null)
                _userGroupRelations.add(new UserGroupRelation(members[i], ugroupId));
        }
        // The group's own members array is updated as well, so both views agree after this call.
        g.setMembers(members);
    }

    @Override
    public User getUser(String id) throws DataAccessException {
        User u = _users.get(id);
        if (u == null)
            throw new DataAccessException(EC.USER_NOT_EXIST);
        return u;
    }

    @Override
    public User getUserByName(String username)
            throws DataAccessException {
        for (User u : _users.values()) {
            // Returns the first user whose name matches. Because names are kept unique, there is
            // at most one match.
            if (u.getName().equals(username)) {
                return u;
            }
        }
        return null;
    }

    @Override
    public String getUserId(String username) {
        for (User u : _users.values()) {
            if (u.getName().equals(username)) {
                return u.getId();
            }
        }
        return null;
    }

    @Override
    public int removeUser(String id) throws DataAccessException {
        User u = _users.remove(id);
        if (u == null)
            return 0;
        else
            return 1;
    }

    @Override
    public User[] getUsers() throws DataAccessException {
        int size = _users.size();
        if (size == 0)
            return null;
        return _users.values().toArray(new User[0]);
    }

    @Override
    public String getUGroupId(String ugroupName) {
        for (UGroup g : _userGroups.values()) {
            if (g.getName().equals(ugroupName)) {
                return g.getId();
            }
        }
        return null;
    }

    @Override
    public UGroup[] getUGroups() throws DataAccessException {
        int size = _userGroups.size();
        if (size == 0)
            return null;
        return _userGroups.values().toArray(new UGroup[0]);
    }

    @Override
    public UGroup getUGroup(String id) throws DataAccessException {
        UGroup g = _userGroups.get(id);
        if (g == null)
            throw new DataAccessException(EC.GROUP_NOT_EXIST);
        return g;
    }

    @Override
    public UGroup add(UGroup g) throws DataAccessException {
        if (ugroupExistByName(g.getName()))
            throw new DataAccessException(EC.USER_DUPLICATES);

        g.setId(getNextUserGroupId());
        _userGroups.put(g.getId(), g);

        return g;
    }

    @Override
    public UGroup modify(UGroup g) throws DataAccessException {
        if (!ugroupExist(g.getId()))
            throw new DataAccessException(EC.USER_NOT_EXIST);
        String idOfNewName = getUGroupId(g.getName());
        if (idOfNewName != null && !idOfNewName.equals(g.getId()))
            throw new DataAccessException(EC.NAME_DUPLICATES);

        _userGroups.put(g.getId(), g);

        return g;
    }

    @Override
    public int removeUGroup(String id) throws DataAccessException {
        UGroup g = _userGroups.remove(id);
        if (g == null)
            return 0;
        else
            return 1;
    }

    @Override
    public Transmitter[] getTransmitters() throws DataAccessException {
        return _txs.values().toArray(new Transmitter[0]);
    }

    @Override
    public Receiver[] getReceivers() throws DataAccessException {
        return _rxs.values().toArray(new Receiver[0]);
    }

    @Override
    public POJO_Target[] getTargets() throws DataAccessException {
        return _targets.values().toArray(new POJO_Target[0]);
    }

    @Override
    public Preset[] getPresets() throws DataAccessException {
        return _presets.values().toArray(new Preset[0]);
    }

    @Override
    public Transmitter add(Transmitter tx) throws DataAccessException {
        tx.setManaged(true);
        _txs.put(tx.getId(), tx);
        return tx;
    }

    @Override
    public Receiver add(Receiver rx) throws DataAccessException {
        rx.setManaged(true);
        _rxs.put(rx.getId(), rx);
        return rx;
    }

    @Override
    public POJO_Target add(POJO_Target target) throws DataAccessException {
        if (target.isBlankId()) {
            target.setId(getNextTargetId());
        }
        _targets.put(target.getId(), target);
        return target;
    }

    @Override
    public Preset add(Preset preset) throws DataAccessException {
        if (preset.isBlankId()) {
            preset.setId(getNextPresetId());
        }
        _presets.put(preset.getId(), preset);
        return preset;
    }

    @Override
    public Transmitter modify(Transmitter tx)
            throws DataAccessException {
        _txs.put(tx.getId(), tx);
        return tx;
    }

    @Override
    public Receiver modify(Receiver rx) throws DataAccessException {
        _rxs.put(rx.getId(), rx);
        return rx;
    }

    @Override
    public POJO_Target modify(POJO_Target target)
            throws DataAccessException {
        _targets.put(target.getId(), target);
        return target;
    }

    @Override
    public Preset modify(Preset preset) throws DataAccessException {
        _presets.put(preset.getId(), preset);
        return preset;
    }

    @Override
    public int removeTransmitter(String id) throws DataAccessException {
        Transmitter t = _txs.remove(id);
        if (t == null)
            return 0;
        else
            return 1;
    }

    @Override
    public int removeReceiver(String id) throws DataAccessException {
        Receiver r = _rxs.remove(id);
        if (r == null)
            return 0;
        else
            return 1;
    }

    @Override
    public int removeTarget(String id) throws DataAccessException {
        POJO_Target tgt = _targets.remove(id);
        if (tgt == null)
            return 0;
        else
            return 1;
    }

    @Override
    public int removePreset(String id) throws DataAccessException {
        Preset p = _presets.remove(id);
        if (p == null)
            return 0;
        else
            return 1;
    }

    @Override
    public UserPreferences getUserPreferences(String userid)
            throws DataAccessException {
        return _preferences.get(userid);
    }

    /**
     * Replaces any earlier preferences for the user. No check is made that the user exists.
     */
    @Override
    public void setUserPreferences(String userid, UserPreferences pref)
            throws DataAccessException {
        _preferences.put(userid, pref);
    }

    @Override
    public Map<String, PermissionsByUser> getAllUserPermissions()
            throws DataAccessException {
        return _userPermData;
    }

    @Override
    public Map<String, PermissionsByUser> getAllUGroupPermissions()
            throws DataAccessException {
        return _ugroupPermData;
    }

    @Override
    public void setUserPermInBatch(String userid, TargetPermByUser perms)
            throws DataAccessException {
        PermissionsByUser pu = _userPermData.get(userid);
        if (pu == null) {
            pu = new PermissionsByUser(perms);
            _userPermData.put(userid, pu);
        }
        pu.setTargetPermData(perms);
    }

    @Override
    public void setUGroupPermInBatch(String ugroupid, TargetPermByUser perms)
            throws DataAccessException {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if (pu == null) {
            pu = new PermissionsByUser(perms);
            _ugroupPermData.put(ugroupid, pu);
        }
        pu.setTargetPermData(perms);
    }

    @Override
    public void setTargetPermInBatch(String targetid, TargetPermByDev perms)
            throws DataAccessException {
        Map<String, TargetPerm> t2uPerm = perms.getUserPermPairs();
        for (Map.Entry<String, TargetPerm> up : t2uPerm.entrySet()) {
            setUser2TargetPerm(up.getKey(), targetid, up.getValue());
        }
        Map<String, TargetPerm> t2ugPerm = perms.getUgroupPermPairs();
        for (Map.Entry<String, TargetPerm> up : t2ugPerm.entrySet()) {
            setUGroup2TargetPerm(up.getKey(), targetid, up.getValue());
        }
    }

    @Override
    public TargetPermByDev getTargetPermInBatch(String targetid)
            throws DataAccessException {
        TargetPermByDev permForDev = new TargetPermByDev();
        Map<String, TargetPerm> upair = permForDev.getUserPermPairs();
        for (Map.Entry<String, PermissionsByUser> upu : _userPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            String userid = upu.getKey();
            Map<String, TargetPerm> t2permPair = pu.getTargetPerms();
            for (Map.Entry<String, TargetPerm> e : t2permPair.entrySet()) {
                if (Objects.equals(e.getKey(), targetid)) {
                    upair.put(userid, e.getValue());
                }
            }
        }
        // The same scan over user group entries fills the group side of the result.
        Map<String, TargetPerm> ugpair = permForDev.getUgroupPermPairs();
        for (Map.Entry<String, PermissionsByUser> upu : _ugroupPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            String ugroupid = upu.getKey();
            Map<String, TargetPerm> t2permPair = pu.getTargetPerms();
            for (Map.Entry<String, TargetPerm> e : t2permPair.entrySet()) {
                if (Objects.equals(e.getKey(), targetid)) {
                    ugpair.put(ugroupid, e.getValue());
                }
            }
        }
        return permForDev;
    }

    @Override
    public void setTGroupPermInBatch(String tgroupid, TargetPermByDev perms)
            throws DataAccessException {
        Map<String, TargetPerm> t2uPerm = perms.getUserPermPairs();
        for (Map.Entry<String, TargetPerm> up : t2uPerm.entrySet()) {
            setUser2TGroupPerm(up.getKey(), tgroupid, up.getValue());
        }
        Map<String, TargetPerm> t2ugPerm = perms.getUgroupPermPairs();
        for (Map.Entry<String, TargetPerm> up : t2ugPerm.entrySet()) {
            setUGroup2TGroupPerm(up.getKey(), tgroupid, up.getValue());
        }
    }

    @Override
    public TargetPermByDev getTGroupPermInBatch(String tgroupid)
            throws DataAccessException {
        TargetPermByDev permForDev = new TargetPermByDev();
        Map<String, TargetPerm> upair = permForDev.getUserPermPairs();
        for (Map.Entry<String, PermissionsByUser> upu : _userPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            String userid = upu.getKey();
            Map<String, TargetPerm> t2permPair = pu.getTGroupPerms();
            for (Map.Entry<String, TargetPerm> e : t2permPair.entrySet()) {
                if (Objects.equals(e.getKey(), tgroupid)) {
                    upair.put(userid, e.getValue());
                }
            }
        }
        Map<String, TargetPerm> ugpair = permForDev.getUgroupPermPairs();
        for (Map.Entry<String, PermissionsByUser> upu : _ugroupPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            String ugroupid = upu.getKey();
            Map<String, TargetPerm> t2permPair = pu.getTGroupPerms();
            for (Map.Entry<String, TargetPerm> e : t2permPair.entrySet()) {
                if (Objects.equals(e.getKey(), tgroupid)) {
                    ugpair.put(ugroupid, e.getValue());
                }
            }
        }
        return permForDev;
    }

    @Override
    public void removeTargetPerm(String targetid)
            throws DataAccessException {
        for (Map.Entry<String, PermissionsByUser> upu : _userPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            Map<String, TargetPerm> t2permPair = pu.getTargetPerms();
            t2permPair.remove(targetid);
        }
        for (Map.Entry<String, PermissionsByUser> upu : _ugroupPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            Map<String, TargetPerm> t2permPair = pu.getTargetPerms();
            t2permPair.remove(targetid);
        }
    }

    @Override
    public void removeTGroupPerm(String tgroupid)
            throws DataAccessException {
        for (Map.Entry<String, PermissionsByUser> upu : _userPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            Map<String, TargetPerm> t2permPair = pu.getTGroupPerms();
            t2permPair.remove(tgroupid);
        }
        for (Map.Entry<String, PermissionsByUser> upu : _ugroupPermData.entrySet()) {
            PermissionsByUser pu = upu.getValue();
            Map<String, TargetPerm> t2permPair = pu.getTGroupPerms();
            t2permPair.remove(tgroupid);
        }
    }

    @Override
    public void removeUGroupPerm(String ugroupid)
            throws DataAccessException {
        _ugroupPermData.remove(ugroupid);
    }

    @Override
    public void removeUserPerm(String userid)
            throws DataAccessException {
        _userPermData.remove(userid);
    }
    
    /**
     * Creates an empty entry on first use, so the single-pair setters work for ids that have never
     * been seen. The created entry stays even if nothing is set in it later.
     */
    private TargetPermByUser getOrCreateByUser(String userid) {
        PermissionsByUser pu = _userPermData.get(userid);
        if (pu == null) {
            pu = new PermissionsByUser();
            _userPermData.put(userid, pu);
        }
        return pu.getTargetPermData();
    }

    /**
     * The user group counterpart of getOrCreateByUser, working on _ugroupPermData.
     */
    private TargetPermByUser getOrCreateByUGroup(String ugroupid) {
        PermissionsByUser pu = _ugroupPermData.get(ugroupid);
        if (pu == null) {
            pu = new PermissionsByUser();
            _ugroupPermData.put(ugroupid, pu);
        }
        return pu.getTargetPermData();
    }

    @Override
    public void setUGroup2TGroupPerm(String ugroupid, String tgroupid,
            TargetPerm perm) throws DataAccessException {
        TargetPermByUser tpu = getOrCreateByUGroup(ugroupid);
        tpu.setTGroupPerm(tgroupid, perm);
    }

    @Override
    public void setUser2TGroupPerm(String userid, String tgroupid,
            TargetPerm perm) throws DataAccessException {
        TargetPermByUser tpu = getOrCreateByUser(userid);
        tpu.setTGroupPerm(tgroupid, perm);
    }

    @Override
    public void setUGroup2TargetPerm(String ugroupid, String targetid,
            TargetPerm perm) throws DataAccessException {
        TargetPermByUser tpu = getOrCreateByUGroup(ugroupid);
        tpu.setTargetPerm(targetid, perm);
    }

    @Override
    public void setUser2TargetPerm(String userid, String targetid,
            TargetPerm perm) throws DataAccessException {
        TargetPermByUser tpu = getOrCreateByUser(userid);
        tpu.setTargetPerm(targetid, perm);
    }

    @Override
    public RGroup[] getRGList() throws DataAccessException {
        return _rxGroups.values().toArray(new RGroup[0]);
    }

    @Override
    public RGroup getRGroup(String rgid) throws DataAccessException {
        return _rxGroups.get(rgid);
    }

    @Override
    public RGroup addRGroup(RGroup rgroup) throws DataAccessException {
        if (rgroup.isBlankId()) {
            rgroup.setId(getNextRGroupId());
        }
        _rxGroups.put(rgroup.getId(), rgroup);
        return rgroup;
    }

    @Override
    public int removeRGroup(String rgid) throws DataAccessException {
        RGroup rg = _rxGroups.remove(rgid);
        if (rg == null)
            return 0;
        else
            return 1;
    }

    @Override
    public POJO_ReceiverShort[] getRGroupMembers(String rgid)
            throws DataAccessException {
        RGroup rg = _rxGroups.get(rgid);
        if (rg == null)
            return new POJO_ReceiverShort[0];
        int count = 0;
        String[] members = rg.getMemberIds();
        POJO_ReceiverShort[] result = new POJO_ReceiverShort[members.length];
        for (String m : members) {
            Receiver r = this.getReceiver(m);
            if (r != null) {
                result[count ++] = new POJO_ReceiverShort(r);
            }
        }
        result = Arrays.copyOf(result, count);
        return result;
    }

    @Override
    public RGroup modifyRGroup(String id, RGroup rgroup)
            throws DataAccessException {
        return null;
    }

    @Override
    public RGroup addRGroupMember(String rgid, String rxid)
            throws DataAccessException {
        return null;
    }

    @Override
    public int removeRGroupMember(String rgid, String rxid)
            throws DataAccessException {
        return 1;
    }

    @Override
    public TGroup[] getTGList() throws DataAccessException {
        return _targetGroups.values().toArray(new TGroup[0]);
    }

    @Override
    public TGroup getTGroup(String tgid) throws DataAccessException {
        return _targetGroups.get(tgid);
    }

    @Override
    public TGroup addTGroup(TGroup tgroup) throws DataAccessException {
        if (tgroup.isBlankId()) {
            tgroup.setId(getNextTGroupId());
        }
        _targetGroups.put(tgroup.getId(), tgroup);
        return tgroup;
    }

    @Override
    public int removeTGroup(String tgid) throws DataAccessException {
        TGroup tg = _targetGroups.remove(tgid);
        if (tg == null)
            return 0;
        else
            return 1;
    }

    @Override
    public String[] getTGroupMembers(String tgid)
            throws DataAccessException {
        TGroup tg = _targetGroups.get(tgid);
        if (tg == null)
            return null;
        return tg.getMemberIds();
    }

    @Override
    public TGroup modifyTGroup(TGroup tgroup) throws DataAccessException {
        return null;
    }

    @Override
    public TGroup addTGroupMember(String tgid, String targetid)
            throws DataAccessException {
        return null;
    }

    @Override
    public int removeTGroupMember(String tgid, String targetid)
            throws DataAccessException {
        return 1;
    }

    @Override
    public Receiver getReceiver(String rxid) throws DataAccessException {
        return _rxs.get(rxid);
    }

    @Override
    public POJO_Target getTarget(String targetid) throws DataAccessException {
        return _targets.get(targetid);
    }

    @Override
    public Transmitter getTransmitter(String txid) throws DataAccessException {
        return _txs.get(txid);
    }

    @Override
    public Preset getPreset(String presetid) throws DataAccessException {
        return _presets.get(presetid);
    }

    private final Queue<KEEvent> _events = new ArrayQueue<KEEvent>();
    @Override
    public void onThreadDispatched() {
    }

    @Override
    public void onThreadRecycled() {
    }

    /**
     * Appends the event to _events and hands the same object back.
     */
    @Override
    public KEEvent newEvent(KEEvent event) throws DataAccessException {
        _events.add(event);
        return event;
    }

    @Override
    public String[] getBelongedUGroupIds(String userId)
            throws DataAccessException {
        Set<String> result = new HashSet<String>();
        for (int i = 0; i < _userGroupRelations.size(); i ++) {
            final UserGroupRelation ug = _userGroupRelations.get(i);
            if (ug.userId.equals(userId)) {
                result.add(ug.groupId);
            }
        }
        
        return result.toArray(new String[0]);
    }

    @Override
    public void setBelongedUGroupIds(String userId,
            String[] ugroupIds) throws DataAccessException {
        for (int i = 0; i < _userGroupRelations.size(); ) {
            UserGroupRelation ug = _userGroupRelations.get(i);
            if (ug.userId.equals(userId)) {
                _userGroupRelations.remove(i);
            } else {
                i ++;
            }
        }
        for (int i = 0; i < ugroupIds.length; i ++) {
            _userGroupRelations.add(new UserGroupRelation(userId, ugroupIds[i]));
        }
    }

    @Override
    public PermissionsByUser getUserPermissions(String userId) {
        return _userPermData.get(userId);
    }

    @Override
    public void setTargetGroupIds(String id, String[] tgroupIds)
            throws DataAccessException {
        // Delete all target-group relations for the id
        for (int i = 0; i < _targetGroupRelations.size(); ) {
            TargetGroupRelation tg = _targetGroupRelations.get(i);
            if (tg.targetId.equals(id)) {
                _targetGroupRelations.remove(i);
            } else {
                i ++;
            }
        }
        for (int i = 0; i < tgroupIds.length; i ++) {
            _targetGroupRelations.add(new TargetGroupRelation(id, tgroupIds[i]));
        }
    }

    @Override
    public String[] getTargetGroupIds(String id)
            throws DataAccessException {
        Set<String> tgroupIds = new HashSet<String>();
        for (int i = 0; i < _targetGroupRelations.size(); i ++) {
            TargetGroupRelation tg = _targetGroupRelations.get(i);
            if (tg.targetId.equals(id)) {
                tgroupIds.add(tg.tgroupId);
            }
        }
        return tgroupIds.toArray(new String[0]);
    }

    @Override
    public void setLog(LogInfo logItem) {
        _logs.add(logItem);
    }

    @Override
    public PagenizedEnumeration<LogInfo> getLogs(LogFilter filter, int startCount,
            int endCount) {
        return new PagenizedEnumeration<LogInfo>() {

            @Override
            public boolean hasMoreElements() {
                return false;
            }

            @Override
            public LogInfo nextElement() {
                return null;
            }

            @Override
            public int getTotal() {
                return 0;
            }

            @Override
            public int getStart() {
                return 0;
            }

            @Override
            public int getEnd() {
                return 0;
            }
            
        };
    }
    
    /**
     * Plain string key/value settings, held only in memory.
     */
    private Map<String, String> _settings = new HashMap<String, String>();
    @Override
    public void clearLogs(LogInfo logItem, Date before) {
    }

    @Override
    public String getSettings(String key) {
        return _settings.get(key);
    }

    @Override
    public void setSettings(String key, String value) {
        _settings.put(key, value);
    }

    @Override
    public void backupDatabase(String password, OutputStream stream)
            throws DataAccessException {
    }

    @Override
    public void restoreDatabase(String password, InputStream istream)
            throws DataAccessException {
    }

    @Override
    public void setTGroupMembers(String tgid, String[] memberIds)
            throws DataAccessException {
    }
}
