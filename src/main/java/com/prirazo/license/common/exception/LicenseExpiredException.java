/*
 * Marks an expired trial license, with the expiry date, such as "2000-01-01", as its message.
 */
package com.prirazo.license.common.exception;

/**
 * 试用授权已过期，消息为过期日期
 */
public class LicenseExpiredException extends LicenseException {

    private static final long serialVersionUID = -4612980374152093817L;

    public LicenseExpiredException(String expiryDate) {
        super(expiryDate);
    }
}
