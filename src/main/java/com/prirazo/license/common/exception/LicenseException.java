/*
 * The base of the license errors shown here. It is unchecked, so callers need not declare it, and
 * DocUtil and LicenseUtils wrap parse, XPath and I/O failures in it.
 */
package com.prirazo.license.common.exception;

/**
 * 授权异常
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 3914857306812047625L;

    public LicenseException() {
        super();
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(Throwable cause) {
        super(cause);
    }
}
