/*
 * Tests V2 the way a host runs it: each test starts a Spring context on
 * com.prirazo.license.parser.impl, takes the bean licenseIf, and works on the dongle kept as a
 * serialized FileDongle at the path in DONGLE. Helpers build LicDataV2 records bound to the
 * dongle's hid, import them as Base64 of the serialized record, and read the product key back as a
 * V2Apply. stop closes the context and then deletes the dongle file, so no test sees another
 * test's dongle. restartWith closes the context, edits the LicResultV2 stored in the dongle's
 * data, and starts it again.
 */
package com.prirazo.license.parser.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirazo.authenticate.etarm.ArmDongle;
import com.prirazo.authenticate.etarm.DongleUtil;
import com.prirazo.authenticate.etarm.FileDongle;
import com.prirazo.license.common.domain.LicDataV2;
import com.prirazo.license.common.domain.LicResultV2;
import com.prirazo.license.common.domain.V2Apply;
import com.prirazo.license.common.exception.DuplicateLicenseException;
import com.prirazo.license.common.exception.InvalidProductKeyException;
import com.prirazo.license.common.utils.DocUtil;
import com.prirazo.license.common.utils.LicenseUtils;
import com.prirazo.license.parser.LicenseIf;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * V2 as a host runs it: the bean licenseIf from a Spring context, on the file dongle.
 */
public class V2LicenseImplTest {
    /**
     * A long, so that multiples such as 30 * DAY, which is 2,592,000,000, do not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Relative to the working directory; the host writes the dongle here and stop deletes it.
     */
    private static final String DONGLE = "webapp/META-INF/dongle.data";
    private AnnotationConfigApplicationContext context;
    private LicenseIf license;

    @Before
    public void start() {
        context = new AnnotationConfigApplicationContext("com.prirazo.license.parser.impl");
        license = context.getBean("licenseIf", LicenseIf.class);
    }

    @After
    public void stop() {
        context.close();
        new File(DONGLE).delete();
    }

    private V2Apply apply(V2Apply request) {
        return (V2Apply) LicenseUtils.byte2object(Base64.decodeBase64(license.getProductKey(request)));
    }

    /**
     * numberOfEntities is always -1 here; include and exclude are comma lists such as
     * "router,switch".
     */
    private static String module(String name, boolean enabled, String include, String exclude) {
        return "<module><name>" + name + "</name><displayName>" + name + "</displayName><enabled>" + enabled
                + "</enabled><numberOfEntities>-1</numberOfEntities><include>" + include + "</include><exclude>"
                + exclude + "</exclude></module>";
    }

    private LicDataV2 licData(int id, int days) {
        LicDataV2 data = new LicDataV2();
        data.setId(id);
        // Takes the hid from a product key, so the record is bound to this dongle and the import
        // accepts it.
        data.setHid(apply(new V2Apply()).getHid());
        // Project alpha; alarm is enabled for router and switch but not printer; report is enabled
        // with r1 and beta included and r2 excluded; topo is disabled.
        data.setLicense(("<license><base><projectName>alpha</projectName><numberOfDays>" + days
                + "</numberOfDays></base><modules>" + module("alarm", true, "router,switch", "printer")
                + module("report", true, "r1,beta", "r2") + module("topo", false, "", "")
                + "</modules></license>").getBytes());
        return data;
    }

    private void importLicense(LicDataV2 data) {
        license.importLicense(Base64.encodeBase64(LicenseUtils.object2byte(data)));
    }

    private static FileDongle dongle() {
        return (FileDongle) LicenseUtils.readObject(DONGLE);
    }

    private static LicResultV2 result() {
        return (LicResultV2) LicenseUtils.byte2object(dongle().getData());
    }

    // Stops the host, changes the stored result on the dongle, and starts the host again.
    private void restartWith(Consumer<LicResultV2> change) {
        // The host is stopped before the edit and started after it, so the new instance reads the
        // changed result when it starts.
        context.close();
        FileDongle dongle = dongle();
        LicResultV2 result = (LicResultV2) LicenseUtils.byte2object(dongle.getData());
        change.accept(result);
        dongle.setData(LicenseUtils.object2byte(result));
        LicenseUtils.writeObject(DONGLE, dongle);
        start();
    }

    @Test
    public void restartReadsLicenseAndModulesAndUpdatesLastLogin() {
        importLicense(licData(1, 30));
        // lastLoginTime is set to 0 while the host is stopped; the restart must write a current
        // time back to the dongle.
        restartWith(r -> r.lastLoginTime = 0);
        assertTrue(result().lastLoginTime > 0);
        assertTrue(license.isSupportModule("alarm"));
        assertEquals("alpha", DocUtil.getNodeValue(license.getLicense(), "license/base/projectName"));
    }

    @Test
    public void productKeyCarriesTheRequestAndTheDongle() {
        V2Apply request = new V2Apply();
        request.setNumberOfDays(7);
        request.setNumberOfEngines(2);
        request.setNumberOfUsers(3);
        V2Apply apply = apply(request);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, 30);
        assertEquals("2.0.0.1", apply.getVersion());
        assertEquals(7, apply.getNumberOfDays());
        assertEquals(2, apply.getNumberOfEngines());
        assertEquals(3, apply.getNumberOfUsers());
        // The expiry is 30 days after today, in the host's DATE format.
        assertEquals(V2LicenseImpl.DATE.format(expiry.getTime()), apply.getExpiryDate());
        assertArrayEquals(dongle().getDongleInfo().getHid(), apply.getHid());
        assertEquals(license.getHid(), apply.getDongleInfo().getHidStr());
        // Before any import, the dongle holds no license ids and no result.
        assertTrue(apply.getDongleData().getIds().isEmpty());
        assertNull(apply.getLicResultV2());
    }

    @Test
    public void importWritesLicenseFilesPinsAndDays() {
        LicDataV2 data = licData(1, 30);
        data.setUserPin("87654321".getBytes());
        data.setRsaPub(new byte[] { 1, 2, 3 });
        importLicense(data);
        // The end date is in milliseconds since the epoch and must fall 30 days from now, within a
        // minute.
        assertEquals(30 * DAY, Long.parseLong(license.getEndDate()) - System.currentTimeMillis(), 60000);
        FileDongle dongle = dongle();
        // userPin becomes the dongle's user PIN; the license XML and rsaPub go byte for byte into
        // the files FILE_ID_LIC and FILE_ID_PUB.
        assertEquals("87654321", dongle.getUserPin());
        assertArrayEquals(data.getLicense(), dongle.getFiles().get(DongleUtil.FILE_ID_LIC));
        assertArrayEquals(new byte[] { 1, 2, 3 }, dongle.getFiles().get(DongleUtil.FILE_ID_PUB));
        V2Apply apply = apply(new V2Apply());
        // After one import the dongle records id 1 and a result with all 30 days left.
        assertEquals(Arrays.asList(1), apply.getDongleData().getIds());
        assertEquals(30, apply.getLicResultV2().remainDays);
    }

    @Test
    public void importRefusesAnotherDongleAndARepeatedId() {
        LicDataV2 other = licData(1, 30);
        // A hid different from the dongle's, so the import is refused as not matching.
        other.setHid(new byte[8]);
        try {
            importLicense(other);
            fail();
        } catch (InvalidProductKeyException e) {
        }
        importLicense(licData(1, 30));
        try {
            // The same id 1 with other days is still a duplicate, so the id alone decides.
            importLicense(licData(1, 60));
            fail();
        } catch (DuplicateLicenseException e) {
        }
    }

    @Test
    public void checkCountsDaysUntilExpiryAndKeepsPermanent() {
        importLicense(licData(1, 30));
        assertTrue(license.checkLicense());
        // The expiry is moved to three days ago while the host is stopped, so the restarted host's
        // check fails.
        restartWith(r -> r.expireTime = System.currentTimeMillis() - 3 * DAY);
        assertFalse(license.checkLicense());
        // A new id with days -1 is permanent: the check passes again and the end date reads "-1".
        importLicense(licData(2, -1));
        assertTrue(license.checkLicense());
        assertEquals("-1", license.getEndDate());
    }

    @Test
    public void updateCountsClockRollbackAndJump() {
        long now = System.currentTimeMillis();
        LicResultV2 r = new LicResultV2();
        r.remainDays = 10;
        // Ten days and a minute remain to expiry, but the last login is a day ahead of now; update
        // gives 9, not 10.
        r.expireTime = now + 10 * DAY + 60000;
        r.lastLoginTime = now + DAY;
        r.update();
        assertEquals(9, r.remainDays);
        // The expiry is moved to three days and a minute ahead; update drops the count from 9 to 3
        // in one step.
        r.expireTime = now + 3 * DAY + 60000;
        r.update();
        assertEquals(3, r.remainDays);
        // An expiry a day and a minute in the past gives -2, so remainDays can go negative.
        r.expireTime = now - DAY - 60000;
        r.update();
        assertEquals(-2, r.remainDays);
    }

    @Test
    public void permissionsFollowModulesAndProject() {
        importLicense(licData(1, 30));
        assertTrue(license.isSupportModule("alarm"));
        assertFalse(license.isSupportModule("topo"));
        assertFalse(license.isSupportModule("none"));
        // The parent counts as well: fan is not listed but its parent router is included, so it
        // passes. switch is included but its parent printer is excluded, so it fails. Neither fan
        // nor rack is listed, so that pair fails.
        assertTrue(license.isSupportDeviceOrParent("fan", "router"));
        assertFalse(license.isSupportDeviceOrParent("switch", "printer"));
        assertFalse(license.isSupportDeviceOrParent("fan", "rack"));
        // Project names match ignoring case; beta, which appears only in a module's include list,
        // is not a project.
        assertTrue(license.isSupportProject("ALPHA"));
        assertFalse(license.isSupportProject("beta"));
        assertTrue(license.isProject("alpha"));
        assertFalse(license.isProject("beta"));
    }

    @Test
    public void reportFollowsProjectIdModuleAndReportInclude() {
        importLicense(licData(1, 30));
        // module and projectName are comma lists matched ignoring case. Any one of these grants
        // the report: an enabled module (ALARM), the project Alpha, the id r1 on the report
        // include list, or a project BETA found there. r2 is on the exclude list, yet the project
        // grant still lets it through.
        assertTrue(license.isSupportReport("topo", "Alpha", "r2"));
        assertFalse(license.isSupportReport(null, null, "r2"));
        assertTrue(license.isSupportReport("topo", null, "r1"));
        assertFalse(license.isSupportReport("topo", null, "x"));
        assertTrue(license.isSupportReport("topo,ALARM", "", "x"));
        assertTrue(license.isSupportReport(null, "gamma,BETA", "x"));
        assertFalse(license.isSupportReport(null, "gamma", "x"));
    }

    @Test
    public void hidAndSuperPassword() {
        // Before any import, the host's hid equals the dongle's, and the default user PIN works as
        // the super password.
        assertEquals(dongle().getDongleInfo().getHidStr(), license.getHid());
        assertTrue(license.verifySuperPasswd(ArmDongle.CONST_USERPIN));
        LicDataV2 data = licData(1, 30);
        data.setSuperPasswd("s3cret".getBytes());
        importLicense(data);
        assertTrue(license.verifySuperPasswd("s3cret"));
        // Once a super password is imported, it replaces the default user PIN.
        assertFalse(license.verifySuperPasswd(ArmDongle.CONST_USERPIN));
    }
}
