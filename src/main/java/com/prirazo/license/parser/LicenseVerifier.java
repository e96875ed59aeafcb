/*
 * Checks a decoded LicData and returns true when it is accepted.
 */
package com.prirazo.license.parser;

import com.prirazo.license.common.domain.LicData;

/**
 * 授权文件验证器
 * 
 */
public interface LicenseVerifier {

	boolean verify(LicData licData);
}
