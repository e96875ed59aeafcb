/*
 * Turns license file bytes into a LicData; the V1 test feeds it Base64 text.
 */
package com.prirazo.license.parser;

import com.prirazo.license.common.domain.LicData;

/**
 * 授权文件解析器
 * 
 */
public interface LicenseDecoder {

	LicData decode(byte[] data);
}
