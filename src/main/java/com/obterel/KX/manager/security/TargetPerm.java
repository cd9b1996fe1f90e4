package com.obterel.KX.manager.security;

/**
 * One permission byte of connection-mode bits: 1 view-only, 2 share, 4 occupy, 8 exclusive
 * (15 full access, 0 no access).
 */
public class TargetPerm {

	public static final TargetPerm PERM_FULLACCESS = new TargetPerm((byte) 15);

	private byte _perm;

	public TargetPerm(byte perm) {
		_perm = perm;
	}

	public TargetPerm(TargetPerm src) {
		_perm = src._perm;
	}

	public byte getPerm() {
		return _perm;
	}

	public boolean isNoAccess() {
		return _perm == 0;
	}

	/**
	 * Keeps only the modes the given permission also allows.
	 */
	public void constrainsBy(byte perm) {
		_perm &= perm;
	}

	/**
	 * Adds the modes of the other permission to this one.
	 */
	public void extend(TargetPerm other) {
		_perm |= other._perm;
	}

	/**
	 * A new permission with the modes of all given ones; nulls are skipped, and null is returned
	 * when none is given.
	 */
	public static TargetPerm combine(TargetPerm... perms) {
		TargetPerm result = null;
		for (TargetPerm p : perms) {
			if (p == null)
				continue;
			if (result == null)
				result = new TargetPerm(p);
			else
				result.extend(p);
		}
		return result;
	}

	/**
	 * The mode bit of a mode name (VIEWONLY, SHARE, OCCUPY, EXCLUSIVE, any case); 0 for null or
	 * an unknown name.
	 */
	public static byte name2mode(String name) {
		if ("VIEWONLY".equalsIgnoreCase(name))
			return 1;
		if ("SHARE".equalsIgnoreCase(name))
			return 2;
		if ("OCCUPY".equalsIgnoreCase(name))
			return 4;
		if ("EXCLUSIVE".equalsIgnoreCase(name))
			return 8;
		return 0;
	}
}
