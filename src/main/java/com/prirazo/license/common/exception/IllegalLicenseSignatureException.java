/*
 * Marks a license file whose signature does not verify.
 */
package com.prirazo.license.common.exception;

/**
 * 授权文件签名无效
 */
public class IllegalLicenseSignatureException extends LicenseException {

    private static final long serialVersionUID = 6027453192856203418L;
}
