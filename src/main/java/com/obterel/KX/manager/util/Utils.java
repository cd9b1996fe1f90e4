package com.obterel.KX.manager.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.TimeZone;

import org.eclipse.jetty.util.MultiMap;

/**
 * Static helpers shared by the manager: hex ids, names, addresses, versions and fingerprints.
 * Device ids are 8 bytes, written as 16 upper-case hex characters.
 */
public class Utils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String hexify(byte[] data, String separator) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * (2 + separator.length()));
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String hexToString(byte[] data) {
		return hexify(data, "");
	}

	/**
	 * Decodes hex text, two characters a byte; null for null.
	 */
	public static byte[] stringToHex(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static String idToHexString(int id) {
		return String.format("%016X", id);
	}

	public static int idToInt(String id) {
		return (int) Long.parseUnsignedLong(id, 16);
	}

	public static byte[] concatArray(byte[] first, byte[] second) {
		if (first == null) {
			first = new byte[0];
		}
		if (second == null) {
			second = new byte[0];
		}
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static <T> T[] concatArray(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Each "key=value" section is split at its first '='; a section without one is a key with an
	 * empty value. A key keeps one value, the last.
	 */
	public static void splitKeyValues(String[] sections, MultiMap<String> map) {
		for (String section : sections) {
			if (section.isEmpty()) {
				continue;
			}
			int eq = section.indexOf('=');
			if (eq < 0) {
				map.put(section, "");
			} else {
				map.put(section.substring(0, eq), section.substring(eq + 1));
			}
		}
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String toggleFirstChar(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		char c = s.charAt(0);
		c = Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
		return c + s.substring(1);
	}

	/**
	 * The id as it is shown beside a name, "(id)"; an empty string for a blank id.
	 */
	public static String id2Name(String id) {
		return id2Name(id, "");
	}

	public static String id2Name(String id, String dflt) {
		return isBlank(id) ? dflt : "(" + id + ")";
	}

	public static String getName(String name, String id) {
		return isBlank(name) ? id2Name(id) : name;
	}

	/**
	 * A NUL-terminated byte string, up to its first NUL; null for null.
	 */
	public static String cstringToJava(byte[] cstring) {
		if (cstring == null) {
			return null;
		}
		int len = 0;
		while (len < cstring.length && cstring[len] != 0) {
			len++;
		}
		return new String(cstring, 0, len);
	}

	/**
	 * The offset of the local time zone from UTC now, in seconds.
	 */
	public static int getTimeZoneOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	public static InetAddress cloneInetAddress(InetAddress addr) {
		if (addr == null) {
			return null;
		}
		try {
			return InetAddress.getByAddress(addr.getAddress());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static String ip2string(InetAddress addr) {
		return addr == null ? "" : addr.getHostAddress();
	}

	/**
	 * A firmware version number as "major.minor.build" (bits 24-31, 16-23, 0-15) in the firmware
	 * file's form a.bb.cc (FWFile.FileSegment.getVersion), so that the two compare as strings.
	 */
	public static String version2String(int version) {
		return String.format("%d.%02d.%02d", version >>> 24, (version >>> 16) & 0xFF, version & 0xFFFF);
	}

	public static String macHex2Str(byte[] mac) {
		return hexify(mac, ":");
	}

	public static byte[] macStr2Hex(String mac) {
		return mac == null ? null : stringToHex(mac.replaceAll("[:\\-]", ""));
	}

	public static String getMD5FingerPrint(byte[] data) {
		return digest("MD5", data);
	}

	public static String getMD5FingerPrint(X509Certificate cert) {
		return digest("MD5", encoded(cert));
	}

	public static String getSHA1FingerPrint(X509Certificate cert) {
		return digest("SHA-1", encoded(cert));
	}

	private static byte[] encoded(X509Certificate cert) {
		try {
			return cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String digest(String algorithm, byte[] data) {
		try {
			return hexify(MessageDigest.getInstance(algorithm).digest(data), ":");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
