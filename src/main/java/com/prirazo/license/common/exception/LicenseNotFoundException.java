/*
 * Marks a license file that does not exist.
 */
package com.prirazo.license.common.exception;

/**
 * 授权文件不存在
 */
public class LicenseNotFoundException extends LicenseException {

    private static final long serialVersionUID = 1748293650172839465L;
}
