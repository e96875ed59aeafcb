/*
 * Marks a license whose days are used up.
 */
package com.prirazo.license.common.exception;

/**
 * 授权天数已用完
 */
public class LicenseOutOfDaysException extends LicenseException {

    private static final long serialVersionUID = 8351629017438260571L;
}
