/*
 * Stores and loads LicResult records by id, and keeps track of which id is active.
 */
package com.prirazo.license.parser;

import com.prirazo.license.common.domain.LicResult;

/**
 * 授权验证结果操作
 * 
 */
public interface ResultOperator {

	LicResult getResult(String id);

	void saveResult(LicResult licRes);

	void setActiveID(String id);

	String getActiveID();
}
