/*
 * Reports the local MAC addresses; V1 licenses are signed over the byte form.
 */
package com.prirazo.license.parser;

/**
 * MAC地址获取器
 * 
 */
public interface MacFetcher {

	String[] queryMacs();

	byte[] queryMacsAsBytes();
}
