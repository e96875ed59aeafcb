/*
 * Marks a refused import of a license that was already imported.
 */
package com.prirazo.license.common.exception;

/**
 * 授权已导入过
 */
public class DuplicateLicenseException extends LicenseException {

    private static final long serialVersionUID = -5173904628176392850L;
}
