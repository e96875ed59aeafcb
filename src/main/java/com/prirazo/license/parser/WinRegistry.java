package com.prirazo.license.parser;

import com.prirazo.license.common.exception.LicenseException;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * 注册表访问
 * 
 * The registry is kept in java.util.prefs: hkey -2147483646 (HKEY_LOCAL_MACHINE) is
 * Preferences.systemRoot(), the only root the callers use. A key path, separated by "/" or "\\",
 * names the node below it.
 */
public class WinRegistry {

	public static void createKey(int hkey, String key) {
		node(key);
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value) {
		node(key).put(valueName, value);
	}

	/**
	 * Returns null when the value is absent.
	 */
	public static String readString(int hkey, String key, String valueName) {
		return node(key).get(valueName, null);
	}

	/**
	 * Returns every value of the key, or an empty map when the key does not exist.
	 */
	public static Map<String, String> readStringValues(int hkey, String key) {
		Map<String, String> ret = new HashMap<String, String>();
		try {
			if (Preferences.systemRoot().nodeExists(key.replace('\\', '/'))) {
				Preferences node = node(key);
				for (String name : node.keys()) {
					ret.put(name, node.get(name, null));
				}
			}
		} catch (BackingStoreException e) {
			throw new LicenseException(e);
		}
		return ret;
	}

	private static Preferences node(String key) {
		return Preferences.systemRoot().node(key.replace('\\', '/'));
	}
}
