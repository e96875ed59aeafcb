/*
 * Substitutes bytes through an Integer-to-Integer table. Each byte is looked up as a signed int
 * from -128 to 127, mapped values are cut back to a byte, and unmapped bytes pass through
 * unchanged. The table comes from setEncryptMap or, if that is unset, is deserialized from the
 * m.key resource on every call.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.parser.ProductKeyEncrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 默认产品加密实现
 * 
 * @see DefaultProductKeyGenerator
 */
public class DefaultProductKeyEncrypt implements ProductKeyEncrypt {
	private Map<Integer, Integer> encryptMap;

	public void setEncryptMap(Map<Integer, Integer> encryptMap) {
		this.encryptMap = encryptMap;
	}

	@Override
	public byte[] encrypt(byte[] data) {
		List<Byte> ctx = new ArrayList<Byte>();
		byte[] ret = null;
		Map<Integer, Integer> eMap = (encryptMap == null ? loadDefaultEncryptMap() : encryptMap);
		for (byte b : data) {
			// Keys are signed, so a table must use -1 rather than 255 to match byte 0xFF.
			Integer k = (int) b;
			if (eMap.containsKey(k)) {
				// byteValue keeps only the low 8 bits, so a mapped value of 300 becomes 44.
				b = eMap.get(k).byteValue();
			}
			ctx.add(b);
		}
		// Empty input returns null rather than an empty array.
		if (!ctx.isEmpty()) {
			Byte[] bs = ctx.toArray(new Byte[ctx.size()]);
			ret = new byte[bs.length];
			for (int i = 0; i < bs.length; i++) {
				ret[i] = bs[i];
			}
		}
		return ret;
	}

	/**
	 * 装载默认的字节替换表
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<Integer, Integer> loadDefaultEncryptMap() {
		try {
			InputStream is = getClass().getResourceAsStream("m.key");
			ObjectInputStream ois = new ObjectInputStream(is);
			// The resource must hold a serialized Map of Integer to Integer. The cast is not
			// checked here.
			Map<Integer, Integer> map = (Map<Integer, Integer>) ois.readObject();
			ois.close();
			return map;
		} catch (IOException e) {
			throw new LicenseException(e);
		} catch (ClassNotFoundException e) {
			throw new LicenseException(e);
		}
	}
}
