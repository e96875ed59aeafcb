/*
 * Stores license results in the registry under rkey. Each id gets a subkey holding the C_R, V_D
 * and E_D string values, and the root key itself holds the active id in A_I_D. The constructor
 * creates the root key, so each instance touches the registry as soon as it is built, including
 * the static ones in DefaultLicenseVerifier and LicenseIfImpl.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.Confs;
import com.prirazo.license.common.domain.LicResult;
import com.prirazo.license.parser.ResultOperator;
import com.prirazo.license.parser.WinRegistry;

import java.util.Map;

/**
 * 基于注册表实现的授权验证结果操作默认实现
 * 
 * 注册表根键 -2147483646 即 0x80000002 (HKEY_LOCAL_MACHINE)
 * 
 * @see ResultOperator
 */
public class RegResultOperator implements ResultOperator {
	/**
	 * This separates the root key from the per-license subkey in paths passed to WinRegistry. It is
	 * chosen from os.name once, when the class loads.
	 */
	private static String PREFERENCES_SEPARATOR;

	static {
		if (System.getProperty("os.name").startsWith("Windows")) {
			PREFERENCES_SEPARATOR = "\\";
		} else {
			PREFERENCES_SEPARATOR = "/";
		}
	}

	private String rkey;

	public RegResultOperator(String rkey) {
		// A null argument falls back to Confs.R_KEY.
		this.rkey = rkey == null ? Confs.R_KEY : rkey;
		// Creating the root key up front lets setActiveID write to it before any result has been
		// saved.
		WinRegistry.createKey(-2147483646, this.rkey);
	}

	@Override
	public LicResult getResult(String id) {
		// Unlike saveResult, this does not rewrite slashes in the id. Callers pass ids that
		// already had slashes replaced, as LicenseIfImpl and DefaultLicenseVerifier do.
		String key = rkey + PREFERENCES_SEPARATOR + id;
		Map<String, String> map = WinRegistry.readStringValues(-2147483646, key);
		// A missing or empty subkey means no result.
		if (map == null || map.isEmpty()) {
			return null;
		}
		LicResult licResult = new LicResult();
		licResult.setId(id);
		licResult.setCr(map.get("C_R"));
		licResult.setEd(map.get("E_D"));
		licResult.setVd(map.get("V_D"));
		return licResult;
	}

	@Override
	public void saveResult(LicResult licRes) {
		// A record without an id is ignored without an error.
		if (licRes == null || licRes.getId() == null) {
			return;
		}
		//这里需要处理下base64编码中的/问题,主要为了在regedit中使用
		//因为在以/分割的路径中使用Base64编码会出现错误
		String key = rkey + PREFERENCES_SEPARATOR + licRes.getId().replaceAll("/", "=");
		// The subkey is created before its values are written.
		WinRegistry.createKey(-2147483646, key);
		String cr = licRes.getCr();
		String vd = licRes.getVd();
		String ed = licRes.getEd();
		// Null fields are skipped, so an earlier value under that name stays unchanged.
		if (cr != null) {
			WinRegistry.writeStringValue(-2147483646, key, "C_R", cr);
		}
		if (vd != null) {
			WinRegistry.writeStringValue(-2147483646, key, "V_D", vd);
		}
		if (ed != null) {
			WinRegistry.writeStringValue(-2147483646, key, "E_D", ed);
		}
	}

	@Override
	public void setActiveID(String id) {
		// The active id is a value on the root key itself, not on a per-id subkey.
		WinRegistry.writeStringValue(-2147483646, rkey, "A_I_D", id);
	}

	@Override
	public String getActiveID() {
		return WinRegistry.readString(-2147483646, rkey, "A_I_D");
	}

}
