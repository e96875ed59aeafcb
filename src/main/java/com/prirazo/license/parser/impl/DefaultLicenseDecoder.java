/*
 * Turns a Base64-encoded license blob into a LicData by reading three sections in order: a
 * length-prefixed MAC list, a length-prefixed license XML, and then every remaining byte as the
 * signature. I/O failures are rethrown as LicenseException.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.domain.LicData;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.parser.LicenseDecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * 授权文件解析器
 * 
 */
public class DefaultLicenseDecoder implements LicenseDecoder {

	@Override
	public LicData decode(byte[] data) {
		try {
			LicData licData = new LicData();
			byte[] lic = Base64.decodeBase64(data);
			ByteArrayInputStream bis = new ByteArrayInputStream(lic);
			DataInputStream din = new DataInputStream(bis);
			//读取macs数据
			int len = din.readInt();
			// The MAC length is capped at 100000 bytes so a corrupt prefix cannot force a huge
			// allocation. A negative value is rejected before it reaches the array size.
			if (len < 0 || len > 100000) {
				throw new LicenseException("Invalid license data!");
			}
			byte[] buf = new byte[len];
			din.read(buf);
			licData.setMacs(buf);
			//读取xml数据
			int xmlLen = din.readInt();
			// The XML length must fit in the bytes still unread, so a bad prefix cannot swallow
			// the signature section.
			if (xmlLen < 0 || xmlLen > din.available()) {
				throw new LicenseException("Invalid license data!");
			}
			buf = new byte[xmlLen];
			din.read(buf);
			licData.setLicenseXml(buf);
			//读取sign数据
			buf = new byte[din.available()];
			din.read(buf);
			licData.setSign(buf);
			din.close();
			return licData;
		} catch (IOException e) {
			throw new LicenseException(e);
		}
	}

}
