/*
 * Builds a product key from the dongle's PID, UID and HID strings. The strings are written as
 * two-byte chars separated by newline chars, and those bytes pass through a ProductKeyEncrypt. The
 * result is returned as Base64 ASCII bytes, so the key changes whenever any of the three IDs
 * changes.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.authenticate.etarm.DongleInfo;
import com.prirazo.authenticate.etarm.DongleUtil;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.parser.ProductKeyEncrypt;
import com.prirazo.license.parser.ProductKeyGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * 默认的产品激活码生产器
 * 
 * 注意：这里使用加密锁的PID+UID+HID作为产品识别码，当更换加密锁时需要重新激活授权。
 * 
 * @see DefaultProductKeyEncrypt
 */
public class DefaultProductKeyGenerator implements ProductKeyGenerator {
	/**
	 * The default is used when setEncrypt was never called or was given null.
	 */
	private static final ProductKeyEncrypt DEFAULT_ENCRYPT = new DefaultProductKeyEncrypt();
	private ProductKeyEncrypt encrypt;

	public void setEncrypt(ProductKeyEncrypt encrypt) {
		this.encrypt = encrypt;
	}

	@Override
	public byte[] genProductKey() {
		try {
			ProductKeyEncrypt _encrypt = encrypt == null ? DEFAULT_ENCRYPT : encrypt;
			DongleUtil util = new DongleUtil();
			DongleInfo info = util.init();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// writeChars writes two bytes per char, high byte first. An 8-char ID therefore adds
			// 16 bytes, and ASCII IDs give a zero byte before each character.
			dos.writeChars(info.getPidStr());
			// The separator is also written as two bytes, 00 0A.
			dos.writeChar(0x0a);
			dos.writeChars(info.getUidStr());
			dos.writeChar(0x0a);
			dos.writeChars(info.getHidStr());//组成规则：Base64(Encrypt(PID+\n+UID+\n+HID))
			// The input always holds the two separators, so the default encrypt never receives an
			// empty array and never returns null here.
			byte[] ret = Base64.encodeBase64(_encrypt.encrypt(bos.toByteArray()));
			dos.close();
			return ret;
		} catch (IOException e) {
			throw new LicenseException(e);
		}
	}

}
