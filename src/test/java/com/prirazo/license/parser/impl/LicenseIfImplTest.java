/*
 * Tests the V1 license import against this machine's own MAC addresses and a key pair made once
 * for the class. Each test gets a new save file in a temporary folder and a LicenseIfImpl whose
 * verifier holds the test's public key. license() builds a file in the layout the decoder reads.
 * clearRegistry removes the system-preferences node SOFTWARE after each test, so values written
 * under it by one test do not carry over into the next.
 */
package com.prirazo.license.parser.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirazo.authenticate.etarm.DongleInfo;
import com.prirazo.authenticate.etarm.DongleUtil;
import com.prirazo.license.common.Confs;
import com.prirazo.license.common.domain.LicResult;
import com.prirazo.license.common.exception.DuplicateLicenseException;
import com.prirazo.license.common.exception.IllegalLicenseSignatureException;
import com.prirazo.license.common.exception.InvalidProductKeyException;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.common.exception.LicenseExpiredException;
import com.prirazo.license.common.exception.LicenseOutOfDaysException;
import com.prirazo.license.common.utils.DocUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Calendar;
import java.util.prefs.Preferences;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * V1 as a host sets it up: a save path and a verifier that holds the test's own public key.
 */
public class LicenseIfImplTest {
    /**
     * Read once; these bytes are signed into each test license, so the import matches this
     * machine.
     */
    private static final byte[] MACS = new DefaultMacFetcher().queryMacsAsBytes();
    private static KeyPair keys;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;
    private LicenseIfImpl license;

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Made once and shared: every test signs with the private half, and the verifier in setUp
        // holds the public half.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(Confs.KEYS_ALGORITHM);
        kpg.initialize(1024);
        keys = kpg.generateKeyPair();
    }

    @Before
    public void setUp() {
        file = new File(folder.getRoot(), "license.dat");
        license = newLicense();
        DefaultLicenseVerifier verifier = new DefaultLicenseVerifier();
        verifier.setPubKey(keys.getPublic());
        license.setVerifier(verifier);
    }

    @After
    public void clearRegistry() throws Exception {
        Preferences root = Preferences.systemRoot().node("SOFTWARE");
        // removeNode drops the whole subtree, and flush writes the removal to the backing store.
        root.removeNode();
        root.flush();
    }

    private LicenseIfImpl newLicense() {
        // No verifier is set here; setUp adds one, and importRefusals uses a bare instance to get
        // a signature failure.
        LicenseIfImpl license = new LicenseIfImpl();
        license.setLicSavePath(file.getPath());
        return license;
    }

    /**
     * Layout: a 4-byte big-endian length and the MAC bytes, then a 4-byte length and the XML, then
     * the signature over the MACs followed by the XML, all Base64-encoded. With 17 MAC bytes and a
     * 120-byte XML, the signature starts at byte 4 + 17 + 4 + 120 = 145.
     */
    private static byte[] license(byte[] macs, String type, String expiryDate, int days) throws Exception {
        byte[] xml = ("<license><licenseType>" + type + "</licenseType><expiryDate>" + expiryDate
                + "</expiryDate><numberOfDays>" + days + "</numberOfDays></license>").getBytes("UTF-8");
        Signature signature = Signature.getInstance(Confs.SIGNATURE_ALGORITHM);
        signature.initSign(keys.getPrivate());
        // The signature is computed over the MACs first and then the XML, the same order in which
        // they are written below.
        signature.update(macs);
        signature.update(xml);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(macs.length);
        dos.write(macs);
        dos.writeInt(xml.length);
        dos.write(xml);
        // The signature has no length prefix; it runs to the end of the data.
        dos.write(signature.sign());
        return Base64.encodeBase64(bos.toByteArray());
    }

    /**
     * Compares the exact class, so a subclass of the expected one fails the test. fail() throws
     * AssertionError, which this catch does not take, so an import that goes through still fails
     * the test.
     */
    private void importRefused(byte[] data, Class<? extends LicenseException> expected) {
        try {
            license.importLicense(data);
            fail();
        } catch (LicenseException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void importSavesFileAndResult() throws Exception {
        // An expiryDate of "-1" with 30 days gives a commercial license counted in days from the
        // import.
        byte[] data = license(MACS, Confs.LICENSE_TYPE_COMMERCIAL, "-1", 30);
        license.importLicense(data);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertTrue(license.checkLicense());
        // The expected end is today's midnight plus 30 days. Milliseconds are not zeroed, so at
        // 15:42:10.500 the end lands at 00:00:00.500 thirty days on, and the 1000 ms delta absorbs
        // that.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.add(Calendar.DATE, 30);
        assertEquals(end.getTimeInMillis(), Long.parseLong(license.getEndDate()), 1000);
    }

    @Test
    public void newInstanceReadsLicenseBack() throws Exception {
        // A trial license with days -1 and a far expiry; a second instance on the same save path
        // must read it back.
        license.importLicense(license(MACS, Confs.LICENSE_TYPE_TRIAL, "2999-01-01", -1));
        LicenseIfImpl again = newLicense();
        assertEquals(Confs.LICENSE_TYPE_TRIAL, DocUtil.getNodeValue(again.getLicense(), "/license/licenseType"));
        assertTrue(again.checkLicense());
        // The trial reports an end date of "-1", not its expiry date.
        assertEquals("-1", again.getEndDate());
    }

    @Test
    public void importRefusals() throws Exception {
        byte[] data = license(MACS, Confs.LICENSE_TYPE_COMMERCIAL, "-1", 30);
        // Signed over MAC bytes that are not this machine's, so the import is refused as not
        // matching.
        importRefused(license("0A-0B-0C-0D-0E-0F".getBytes(), Confs.LICENSE_TYPE_COMMERCIAL, "-1", 30),
                InvalidProductKeyException.class);
        // Follows the license() layout: a length of 1 and the byte 'x', then a length of 256 with
        // no bytes after it, so decoding fails with the plain base exception.
        importRefused(Base64.encodeBase64(new byte[] { 0, 0, 0, 1, 'x', 0, 0, 1, 0 }), LicenseException.class);
        try {
            // An expired trial is refused, with its expiry date as the message.
            license.importLicense(license(MACS, Confs.LICENSE_TYPE_TRIAL, "2000-01-01", -1));
            fail();
        } catch (LicenseExpiredException e) {
            assertEquals("2000-01-01", e.getMessage());
        }
        // Stores a result keyed by the Base64 of this license's signature with ed "0", so
        // importing that same license is refused as out of days.
        LicResult used = new LicResult();
        used.setId(new String(Base64.encodeBase64(new DefaultLicenseDecoder().decode(data).getSign())));
        used.setEd("0");
        new RegResultOperator(null).saveResult(used);
        importRefused(data, LicenseOutOfDaysException.class);
        // False, because no import has succeeded on this instance yet.
        assertFalse(license.checkLicense());
        byte[] fresh = license(MACS, Confs.LICENSE_TYPE_COMMERCIAL, "-1", 30);
        // Imports once; the same bytes sent again are refused as a duplicate.
        license.importLicense(fresh);
        importRefused(fresh, DuplicateLicenseException.class);
        // A new instance has no verifier holding the test key, so the signature check fails.
        license = newLicense();
        importRefused(license(MACS, Confs.LICENSE_TYPE_COMMERCIAL, "-1", 30),
                IllegalLicenseSignatureException.class);
    }

    @Test
    public void productKeyEncryptsDongleIds() throws Exception {
        DongleInfo info = new DongleUtil().init();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // writeChars writes two bytes per char, so the key is built from the UTF-16 text of pid,
        // uid and hid joined by newlines, then encrypted and Base64-encoded.
        new DataOutputStream(bos).writeChars(info.getPidStr() + "\n" + info.getUidStr() + "\n" + info.getHidStr());
        byte[] expected = Base64.encodeBase64(new DefaultProductKeyEncrypt().encrypt(bos.toByteArray()));
        // The request is null; the V1 key is built from the dongle alone.
        assertArrayEquals(expected, license.getProductKey(null));
    }
}
