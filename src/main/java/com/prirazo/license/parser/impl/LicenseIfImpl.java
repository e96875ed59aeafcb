/*
 * Manages the installed license. importLicense rejects a blob identical to the saved file, then
 * decodes and verifies it and writes it to licSavePath. It records a LicResult under the
 * signature-derived id if none exists and marks that id active. checkLicense and getEndDate read
 * the active id's stored result. getLicense returns the license XML, loading it from the saved
 * file when this instance has not imported one. licSavePath must be set before importLicense or
 * getLicense is called.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.domain.LicData;
import com.prirazo.license.common.domain.LicResult;
import com.prirazo.license.common.domain.V2Apply;
import com.prirazo.license.common.exception.DuplicateLicenseException;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.common.exception.LicenseNotFoundException;
import com.prirazo.license.common.utils.DocUtil;
import com.prirazo.license.parser.LicenseDecoder;
import com.prirazo.license.parser.LicenseIf;
import com.prirazo.license.parser.LicenseVerifier;
import com.prirazo.license.parser.ProductKeyGenerator;
import com.prirazo.license.parser.ResultOperator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

/**
 * 授权接口默认实现
 * 
 */
public class LicenseIfImpl implements LicenseIf {
	private static final LicenseDecoder DEFAULT_DECODER = new DefaultLicenseDecoder();
	/**
	 * This static verifier is shared by every instance that sets no verifier, including its cached
	 * document.
	 */
	private static final LicenseVerifier DEFAULT_VERIFIER = new DefaultLicenseVerifier();
	private static final ProductKeyGenerator DEFAULT_PRODUCT_KEY_GENERATOR = new DefaultProductKeyGenerator();
	private static final ResultOperator DEFAULT_RESULT_OPERATOR = new RegResultOperator(null);
	private LicenseDecoder decoder;
	private String licSavePath;
	private LicenseVerifier verifier;
	private ProductKeyGenerator productKeyGenerator;
	/**
	 * Set on import, loaded lazily by getLicense and never cleared.
	 */
	private Document doc;
	private ResultOperator resultOperator;

	public void setResultOperator(ResultOperator resultOperator) {
		this.resultOperator = resultOperator;
	}

	public ResultOperator getResultOperator() {
		// Resolved on each call, so a later setResultOperator takes effect at once.
		return (this.resultOperator == null ? DEFAULT_RESULT_OPERATOR : this.resultOperator);
	}

	public void setProductKeyGenerator(ProductKeyGenerator productKeyGenerator) {
		this.productKeyGenerator = productKeyGenerator;
	}

	public void setVerifier(LicenseVerifier verifier) {
		this.verifier = verifier;
	}

	public void setDecoder(LicenseDecoder decoder) {
		this.decoder = decoder;
	}

	public void setLicSavePath(String licSavePath) {
		this.licSavePath = licSavePath;
	}

	@Override
	public void importLicense(byte[] data) {
		//若相同则不往下执行
		if (isSameLic(data)) {
			throw new DuplicateLicenseException();
		}

		LicenseDecoder _decoder = decoder == null ? DEFAULT_DECODER : decoder;
		LicenseVerifier _verifier = verifier == null ? DEFAULT_VERIFIER : verifier;
		LicData licData = _decoder.decode(data);
		// The default verifier throws on every failed check. A false result, possible only from a
		// custom verifier, skips saving with no error.
		boolean ret = _verifier.verify(licData);
		if (ret) {
			try {
				//保存授权文件
				FileOutputStream fos = new FileOutputStream(licSavePath);
				fos.write(data);
				fos.close();
			} catch (IOException e) {
				throw new LicenseException(e);
			}
			//将授权文件解析为Document
			doc = DocUtil.toDoc(new ByteArrayInputStream(licData.getLicenseXml()));
			//构造授权验证结果
			String id = new String(Base64.encodeBase64(licData.getSign()));
			id = id.replaceAll("/", "=");
			ResultOperator resultOperator = getResultOperator();
			// An existing record keeps its first import time and end date, so re-importing an
			// earlier license does not restart its day count.
			if (resultOperator.getResult(id) == null) {
				LicResult licResult = new LicResult();
				licResult.setId(id);
				// Cr 1 is the only value checkLicense accepts.
				licResult.setCr("1");
				Date current = new Date();
				licResult.setVd(String.valueOf(current.getTime()));
				// LicData computes the end date from the import time.
				licResult.setEd(licData.getEndDate(current));
				//保存授权验证结果
				resultOperator.saveResult(licResult);
			}
			//设置当前激活Id
			resultOperator.setActiveID(id);
		}
	}

	@Override
	public boolean checkLicense() {
		ResultOperator resultOperator = getResultOperator();
		LicResult licResult = resultOperator.getResult(resultOperator.getActiveID());
		// False when nothing is active, no record exists, or the record's Cr is anything other
		// than 1.
		return licResult != null && "1".equals(licResult.getCr());
	}

	@Override
	public Document getLicense() {
		if (doc == null) {
			//从file中获取授权文档
			File f = new File(licSavePath);
			if (!f.exists()) {
				throw new LicenseNotFoundException();
			}
			try {
				FileInputStream fis = new FileInputStream(f);
				// The whole file is read into a buffer sized by available().
				byte[] lic = new byte[fis.available()];
				fis.read(lic);
				fis.close();
				LicenseDecoder _decoder = decoder == null ? DEFAULT_DECODER : decoder;
				// The saved file is decoded but not verified here; verification happens only at
				// import.
				LicData licData = _decoder.decode(lic);
				doc = DocUtil.toDoc(new ByteArrayInputStream(licData.getLicenseXml()));
			} catch (IOException e) {
				throw new LicenseException(e);
			}
		}
		return doc;
	}

	@Override
	public byte[] getProductKey(V2Apply v2Apply) {
		ProductKeyGenerator _generator = productKeyGenerator == null ? DEFAULT_PRODUCT_KEY_GENERATOR
				: productKeyGenerator;
		// v2Apply is not used; the key depends only on the generator.
		return _generator.genProductKey();
	}

	@Override
	public String getEndDate() {
		ResultOperator resultOperator = getResultOperator();
		LicResult licResult = resultOperator.getResult(resultOperator.getActiveID());
		// Null when there is no active record.
		return licResult != null ? licResult.getEd() : null;
	}

	/**
	 * 检查授权文件是否相同
	 * 
	 * @param data
	 * @return
	 */
	private boolean isSameLic(byte[] data) {
		// With no saved file, nothing counts as a duplicate.
		File f = new File(licSavePath);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				byte[] lic = new byte[fis.available()];
				fis.read(lic);
				fis.close();
				// Equal only when both length and every byte match.
				return Arrays.equals(data, lic);
			} catch (IOException e) {
				throw new LicenseException(e);
			}
		}
		return false;
	}

	@Override
	public boolean isSupportModule(String module) {
		// Every support query in this class returns a fixed answer.
		return false;
	}

	public boolean isSupportDevice(String device) {
		return false;
	}

	@Override
	public boolean isSupportDeviceOrParent(String type, String parent) {
		return false;
	}

	@Override
	public boolean verifySuperPasswd(String password) {
		// Calling equals on the constant makes a null password return false.
		return "SUPER_PASSWORD_PLACEHOLDER".equals(password);
	}

	@Override
	public boolean isSupportProject(String projectName) {
		return false;
	}

	@Override
	public boolean isProject(String projectName) {
		return false;
	}

	@Override
	public boolean isSupportReport(String module, String projectName, String id) {
		return false;
	}

	@Override
	public String getHid() {
		return null;
	}

}
