/*
 * Lists the hardware addresses of the local network interfaces, either as uppercase hex bytes
 * joined by hyphens or as one comma-joined byte string. These are the forms DefaultLicenseVerifier
 * compares against a license's MAC list.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.parser.MacFetcher;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 默认的MAC地址获取器
 * 
 */
public class DefaultMacFetcher implements MacFetcher {

	@Override
	public String[] queryMacs() {
		try {
			List<String> ret = new ArrayList<String>();
			Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();
			while (enu.hasMoreElements()) {
				NetworkInterface ni = enu.nextElement();
				byte[] mac = ni.getHardwareAddress();
				// Interfaces without a hardware address are skipped.
				if (mac == null) {
					continue;
				}
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < mac.length; i++) {
					// %02X prints a negative byte as its unsigned value, so byte -1 gives FF. Six
					// bytes give a string such as 00-1A-2B-3C-4D-5E.
					buf.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
				}
				ret.add(buf.toString());
			}

			// Returns null, not an empty array, when no interface has an address.
			return ret.isEmpty() ? null : ret.toArray(new String[0]);
		} catch (SocketException e) {
			throw new LicenseException(e);
		}
	}

	@Override
	public byte[] queryMacsAsBytes() {
		String[] macs = queryMacs();
		StringBuffer buf = new StringBuffer();
		if (macs != null) {
			for (int i = 0; i < macs.length; i++) {
				buf.append(macs[i]);
				if (i < macs.length - 1) {
					buf.append(",");
				}
			}
		}
		// Null when no addresses were found. The bytes use the platform default charset.
		return buf.length() == 0 ? null : buf.toString().getBytes();
	}

}
