/*
 * Checks a decoded license in a fixed order, and each failed step throws its own exception. First
 * it verifies the DSA signature over the MAC bytes followed by the XML. Then at least one licensed
 * MAC must match a local interface, and a trial's expiry date must not have passed. Last, the end
 * date that a ResultOperator stored at import is checked. The parsed XML is kept in the doc field
 * for isTrialExpire, so verify must run first, and calls on one instance share that field and the
 * date format.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.license.common.domain.LicData;
import com.prirazo.license.common.domain.LicResult;
import com.prirazo.license.common.exception.IllegalLicenseSignatureException;
import com.prirazo.license.common.exception.InvalidProductKeyException;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.common.exception.LicenseExpiredException;
import com.prirazo.license.common.exception.LicenseOutOfDaysException;
import com.prirazo.license.common.utils.DocUtil;
import com.prirazo.license.parser.LicenseVerifier;
import com.prirazo.license.parser.MacFetcher;
import com.prirazo.license.parser.ResultOperator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

/**
 * 授权文件验证器
 * 
 */
public class DefaultLicenseVerifier implements LicenseVerifier {
	/**
	 * The defaults are used whenever the matching setter was left null.
	 */
	private static final MacFetcher DEFAULT_MAC_FETCHER = new DefaultMacFetcher();
	/**
	 * Passing null makes RegResultOperator use its configured root key. Building it at class load
	 * creates that registry key.
	 */
	private static final ResultOperator DEFAULT_RESULT_OPERATOR = new RegResultOperator(null);
	/**
	 * When null, verifySign reads the DSA key from the pub.key resource again on every call.
	 */
	private PublicKey pubKey;
	private MacFetcher macFetcher;
	/**
	 * Written by verify and read by isTrialExpire; it holds the most recently verified license.
	 */
	private Document doc;
	/**
	 * A year-month-day value parses to local midnight at the start of that day, so a trial counts
	 * as expired from that midnight on.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private ResultOperator resultOperator;

	public void setPubKey(PublicKey pubKey) {
		this.pubKey = pubKey;
	}

	public void setResultOperator(ResultOperator resultOperator) {
		this.resultOperator = resultOperator;
	}

	public void setMacFetcher(MacFetcher macFetcher) {
		this.macFetcher = macFetcher;
	}

	@Override
	public boolean verify(LicData licData) {
		if (!verifySign(licData)) {
			//签名验证失败时 抛出异常
			throw new IllegalLicenseSignatureException();
		}
		// The XML is parsed only after the signature passes, so unsigned content never reaches
		// DocUtil.
		doc = DocUtil.toDoc(new ByteArrayInputStream(licData.getLicenseXml()));
		byte[] macs = licData.getMacs();
		String licenseType = DocUtil.getNodeValue(doc, "/license/licenseType");
		// A null MAC section is rejected here even though verifySign accepts it, so every license
		// must name at least one machine.
		if (macs == null || !verifyMacs(macs)) {
			throw new InvalidProductKeyException();
		}
		//检查试用授权是否过期
		if (licenseType.equals("trial") && isTrialExpire()) {
			String expiryDate = DocUtil.getNodeValue(doc, "/license/expiryDate");
			throw new LicenseExpiredException(expiryDate);
		}
		//检查按天数计算的授权是否过期
		String numberOfDays = DocUtil.getNodeValue(doc, "/license/numberOfDays");
		//这里需要处理下base64编码中的/问题,主要为了在regedit中使用
		//因为在以/分割的路径中使用Base64编码会出现错误
		String id = new String(Base64.encodeBase64(licData.getSign()));
		// This id must equal the one LicenseIfImpl.importLicense stores its result under, or
		// isOutOfDays will find no record and pass.
		id = id.replaceAll("/", "=");
		// A numberOfDays of -1 means unlimited. Any other value defers to the end date recorded at
		// import.
		if (!numberOfDays.equals("-1")) {
			if (isOutOfDays(id)) {
				throw new LicenseOutOfDaysException();
			}
		}
		return true;
	}

	/**
	 * 试用授权是否过期
	 * 
	 * @return
	 */
	private boolean isTrialExpire() {
		String expiryDate = DocUtil.getNodeValue(doc, "/license/expiryDate");
		// -1 means the trial never expires.
		if (expiryDate.equals("-1")) {
			return false;
		}
		Date eDate;
		try {
			eDate = df.parse(expiryDate);
		} catch (ParseException e) {
			throw new LicenseException(e);
		}
		Date now = new Date();
		return now.after(eDate);
	}

	/**
	 * 按天数计算的授权是否过期
	 * 
	 * @param id
	 * @return
	 */
	private boolean isOutOfDays(String id) {
		ResultOperator resultOperator = (this.resultOperator == null ? DEFAULT_RESULT_OPERATOR
				: this.resultOperator);
		// With no stored result for this id, the license is treated as not out of days.
		LicResult licResult = resultOperator.getResult(id);
		if (licResult != null) {
			// E_D is read as epoch milliseconds. A non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			Date endDate = new Date(Long.valueOf(licResult.getEd()));
			Date current = new Date();
			return current.after(endDate);
		}
		return false;
	}

	/**
	 * 检查授权的Mac地址是否匹配
	 * 
	 * @param macs
	 * @return
	 */
	private boolean verifyMacs(byte[] macs) {
		boolean ret = false;
		// The MAC list is comma-separated text compared by exact string equality. With the default
		// fetcher, entries must use its uppercase, hyphen-separated form.
		String[] provideMacs = new String(macs).split(",");
		MacFetcher fetcher = (macFetcher == null ? DEFAULT_MAC_FETCHER : macFetcher);
		String[] actMacs = fetcher.queryMacs();
		// The labelled break leaves both loops at the first match, because one shared address is
		// enough.
		out: for (String pMac : provideMacs) {
			for (String aMac : actMacs) {
				if (pMac.equals(aMac)) {
					ret = true;
					break out;
				}
			}
		}
		return ret;
	}

	/**
	 * 验证授权文件签名
	 * 
	 * @param licData
	 * @return
	 */
	private boolean verifySign(LicData licData) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			//将macs和xml字节合并以进行验证
			byte[] macs = licData.getMacs();
			// The signed bytes are the MAC bytes followed directly by the XML bytes with no
			// separator, which are the two sections DefaultLicenseDecoder reads.
			if (macs != null) {
				bos.write(macs);
			}
			bos.write(licData.getLicenseXml());
			byte[] data = bos.toByteArray();
			bos.close();
			// The algorithm must match the one the license was signed with, or every verify
			// returns false.
			Signature signature = Signature.getInstance("SHA1withDSA");
			signature.initVerify(pubKey == null ? loadDefaultPubKey() : pubKey);
			signature.update(data);
			return signature.verify(licData.getSign());
		} catch (IOException e) {
			throw new LicenseException(e);
		} catch (SignatureException e) {
			throw new LicenseException(e);
		} catch (InvalidKeyException e) {
			throw new LicenseException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseException(e);
		}
	}

	/**
	 * 装载默认公钥
	 * 
	 * @return
	 */
	private PublicKey loadDefaultPubKey() {
		try {
			KeyFactory kf = KeyFactory.getInstance("DSA");
			// The resource is resolved relative to this class's package.
			InputStream is = getClass().getResourceAsStream("pub.key");
			byte[] data = new byte[is.available()];
			is.read(data);
			is.close();
			// pub.key must hold an X.509-encoded DSA public key, or InvalidKeySpecException is
			// wrapped.
			return kf.generatePublic(new X509EncodedKeySpec(data));
		} catch (NoSuchAlgorithmException e) {
			throw new LicenseException(e);
		} catch (IOException e) {
			throw new LicenseException(e);
		} catch (InvalidKeySpecException e) {
			throw new LicenseException(e);
		}
	}
}
