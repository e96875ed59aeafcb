/*
 * Builds the product key bytes that a host hands out for activation.
 */
package com.prirazo.license.parser;

/**
 * 产品激活码生产器
 * 
 */
public interface ProductKeyGenerator {

	byte[] genProductKey();
}
