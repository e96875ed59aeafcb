/*
 * The contract a host uses: import a license file, check it, and ask what it allows, from modules
 * and device types to projects and reports. The tests get it as the Spring bean licenseIf, whose
 * getProductKey returns Base64 bytes.
 */
package com.prirazo.license.parser;

import com.prirazo.license.common.domain.V2Apply;

import org.w3c.dom.Document;

/**
 * 授权接口
 * 
 */
public interface LicenseIf {

	void importLicense(byte[] data);

	boolean checkLicense();

	Document getLicense();

	byte[] getProductKey(V2Apply apply);

	String getEndDate();

	boolean isSupportModule(String module);

	boolean isSupportDeviceOrParent(String type, String parent);

	boolean verifySuperPasswd(String passwd);

	boolean isSupportProject(String projectName);

	boolean isProject(String projectName);

	boolean isSupportReport(String module, String projectName, String id);

	String getHid();
}
