/*
 * Marks a license bound to another machine or dongle.
 */
package com.prirazo.license.common.exception;

/**
 * 授权与本机不匹配
 */
public class InvalidProductKeyException extends LicenseException {

    private static final long serialVersionUID = -2290471836510974162L;
}
