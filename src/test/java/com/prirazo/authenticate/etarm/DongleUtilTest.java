/*
 * Drives one DongleUtil session in order: init and open, set both PINs and log in as user, then
 * work with the data region, a file and RSA, and finally close. The data region is read first and
 * written back afterwards, so the run leaves it as it found it.
 */
package com.prirazo.authenticate.etarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * One DongleUtil session on the dongle stand-in; it restores what it changes.
 */
public class DongleUtilTest {

    @Test
    public void session() {
        DongleUtil util = new DongleUtil();
        assertNotNull(util.init());
        assertTrue(util.open());
        util.setUserPin(ArmDongle.CONST_USERPIN);
        util.setAdminPin("0000");
        assertTrue(util.loginByUser());

        byte[] saved = util.readData();
        assertTrue(util.writeData("hello".getBytes()));
        // Only the first five bytes are compared, because the region read back can be longer than
        // what was written.
        assertArrayEquals("hello".getBytes(), Arrays.copyOf(util.readData(), 5));
        assertTrue(util.writeData(saved));
        // Fails while the admin PIN is still "0000"; the constant admin PIN is set only below,
        // before the file work.
        assertFalse(util.writeAdminData("hello".getBytes()));

        util.setAdminPin(ArmDongle.CONST_ADMINPIN);
        DataFileAttribute pub = new DataFileAttribute();
        pub.fileId = DongleUtil.FILE_ID_PUB;
        pub.size = 16;
        pub.writePriv = 1;
        util.createFile(pub);
        util.writeFile(DongleUtil.FILE_ID_PUB, ArmDongle.FILE_DATA, "key".getBytes());
        // The file reports the size it was created with, 16, not the 3 bytes written to it.
        assertEquals(16, util.getPubFile().size);
        assertArrayEquals("key".getBytes(), util.readFile(DongleUtil.FILE_ID_PUB, 16));
        util.deleteFile(DongleUtil.FILE_ID_PUB, ArmDongle.FILE_DATA);
        assertNull(util.getPubFile());

        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        // The output is expected to equal the 300-byte input, which is longer than the 128-byte
        // result of one Encryption block.
        assertArrayEquals(plain, util.rsaPriEncode(plain));
        // Decoding 130 zero bytes gives null rather than throwing.
        assertNull(util.rsaPriDecode(new byte[130]));
        util.close();
    }
}
