/*
 * Encrypts the product key bytes before they are Base64-encoded.
 */
package com.prirazo.license.parser;

/**
 * 产品激活码加密
 * 
 */
public interface ProductKeyEncrypt {

	byte[] encrypt(byte[] data);
}
