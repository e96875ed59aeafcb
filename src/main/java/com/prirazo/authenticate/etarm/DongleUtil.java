package com.prirazo.authenticate.etarm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session wrapper around one ArmDongle handle. Call init, then open, and set both PINs before any
 * login. Methods that need the admin PIN verify it first and, on success, finish with loginByUser,
 * so the handle goes back through exit and the user PIN check.
 */
public class DongleUtil {
    /**
     * In DataFileAttribute.toString these ids print as 0x1000, 0x0666 and 0x0888.
     */
    public static final short FILE_ID_PRI = 4096;
    public static final short FILE_ID_LIC = 1638;
    public static final short FILE_ID_PUB = 2184;
    protected static final boolean debug = false;
    private static final Logger logger = LoggerFactory.getLogger(DongleUtil.class);
    private ArmDongle dongle;
    private Integer handle = new Integer(0);
    protected DongleInfo baseInfo;
    protected String userPin;
    protected String adminPin;

    /**
     * Must run before every other method because it creates the dongle. Returns null when the info
     * query fails, but the dongle stays set.
     */
    public DongleInfo init() {
        dongle = new ArmDongle();
        int nRet = 0;
        baseInfo = new DongleInfo();
        nRet = dongle.getDongleInfo(baseInfo);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }

        return baseInfo;
    }

    public boolean open() {
        int nRet = dongle.open(handle);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }

        return true;
    }

    public boolean loginByUser() {
        // Runs before every user PIN check, including the one after each admin operation.
        dongle.exit(handle);

        Integer nRemain = new Integer(0);
        int nRet = dongle.verifyPIN(handle, ArmDongle.FLAG_USERPIN, userPin, nRemain);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }

        return true;
    }

    public void close() {
        int nRet = dongle.close(handle);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
    }

    public void modifyAdminPin(String newPin) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.modifyPIN(handle, ArmDongle.FLAG_ADMINPIN, adminPin, newPin, 0xFF);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        // The stored PIN changes only after the device accepts the new one, so later logins use
        // the value the device holds.
        adminPin = newPin;
        loginByUser();
    }

    public void modifyUserPin(String newPin) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.modifyPIN(handle, ArmDongle.FLAG_USERPIN, userPin, newPin, 0xFF);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        userPin = newPin;

        loginByUser();
    }

    public byte[] readShareMemory() {
        // Share memory is always read into a fixed 32-byte buffer.
        byte[] memoryData = new byte[32];
        int nRet = dongle.readShareMemory(handle, memoryData);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }

        return memoryData;
    }

    public boolean writeShareMemory(byte[] memoryData) {
        int nRet = dongle.writeShareMemory(handle, memoryData);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }
        return true;
    }

    // from 0x0000
    public byte[] readData() {
        // Reads the whole 4096-byte region and returns null on any failure.
        byte[] data = new byte[4096];
        int nRet = dongle.readData(handle, data, 0x0000, data.length);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }

        return data;
    }

    // 0x1000
    public byte[] readAdminData() {
        // 0x1000 is 4096, so this region starts right after the one readData covers. Reading it
        // needs no admin login.
        byte[] data = new byte[4096];
        int nRet = dongle.readData(handle, data, 0x1000, data.length);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }

        return data;
    }

    public boolean writeData(byte[] data) {
        // Input longer than the region is refused outright, not truncated.
        if (data.length > 4096) {
            return false;
        }
        // The whole 4096-byte region is always written, so a 10-byte input leaves bytes 10 to 4095
        // as zeros.
        byte[] buf = new byte[4096];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = 0;
        }
        System.arraycopy(data, 0, buf, 0, data.length);
        int nRet = dongle.writeData(handle, buf, 0x0000, buf.length);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }
        return true;
    }

    public boolean writeAdminData(byte[] data) {
        if (data.length > 4096) {
            return false;
        }
        if (!loginByAdmin()) {
            return false;
        }

        byte[] buf = new byte[4096];
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = 0;
        }
        System.arraycopy(data, 0, buf, 0, data.length);
        int nRet = dongle.writeData(handle, buf, 0x1000, buf.length);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }
        loginByUser();

        return true;
    }

    public DataFileAttribute[] listDataFiles() {
        if (!loginByAdmin()) {
            return null;
        }

        // At most 32 entries come back. Unused slots stay null, and getPubFile skips them.
        DataFileAttribute[] files = new DataFileAttribute[32];
        int nRet = dongle.listDataFile(handle, files);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }
        loginByUser();
        return files;
    }

    public DataFileAttribute getPubFile() {
        DataFileAttribute[] files = listDataFiles();
        if (files == null) {
            return null;
        }
        for (DataFileAttribute file : files) {
            if (file != null) {
                if (file.fileId == FILE_ID_PUB) {
                    return file;
                }
            }
        }

        return null;
    }

    public void createFile(PriKeyFileAttribute fileAttr) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.createPriKeyFile(handle, fileAttr.fileId, fileAttr);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        loginByUser();
    }

    public void createFile(DataFileAttribute fileAttr) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.createDataFile(handle, fileAttr.fileId, fileAttr);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        loginByUser();
    }

    public void writeFile(short fileId, int fileType, byte[] data) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.writeFile(handle, fileType, fileId, data);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        loginByUser();
    }

    /**
     * Reads a file from the dongle, trimming surrounding whitespace from its content.
     */
    public byte[] readFile(short fileId, int length) {
        byte[] data = new byte[length];
        int nRet = dongle.readFile(handle, fileId, data, data.length);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }
        // trim removes every char up to U+0020, NUL included, so zero padding after the content is
        // dropped too: a 16-byte buffer holding 10 text bytes returns 10 bytes. UTF-8 support is
        // required of every Java platform, so the catch below is never reached.
        try {
            data = new String(data, "UTF-8").trim().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return data;
    }

    public void deleteFile(short fileId, int fileType) {
        if (!loginByAdmin()) {
            return;
        }

        int nRet = dongle.deleteFile(handle, fileType, fileId);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return;
        }
        loginByUser();
    }

    // RSA 私钥加密 1024bit 117字节加密一块
    public byte[] rsaPriEncode(byte[] data) {
        // Full 117-byte blocks go first, then the remainder, so 300 bytes run as 117, 117 and 66.
        // Results are joined in order using each block's reported result length. Empty input makes
        // no device call and returns an empty array. Any failing block returns null.
        List<Encryption> results = new ArrayList<Encryption>();
        int length = 0;
        byte[] buf;
        for (int i = 0; i < data.length / 117; i++) {
            buf = new byte[117];
            System.arraycopy(data, i * 117, buf, 0, 117);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPriEncode(handle, FILE_ID_PRI, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        if (data.length % 117 != 0) {
            buf = new byte[data.length % 117];
            System.arraycopy(data, data.length - buf.length, buf, 0, buf.length);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPriEncode(handle, FILE_ID_PRI, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        byte[] result = new byte[length];
        int pos = 0;
        for (int i = 0; i < results.size(); ++i) {
            Encryption encryption = results.get(i);
            System.arraycopy(encryption.getResult(), 0, result, pos, encryption.getResultLen());
            pos += encryption.getResultLen();
        }
        return result;
    }

    // RSA 私钥解密 1024bit 128字节解密一块 长度应为128的倍数
    public byte[] rsaPriDecode(byte[] data) {
        // A 256-byte input decodes as two blocks. A 130-byte input returns null before any device
        // call.
        if (data.length % 128 != 0) {
            return null;
        }
        List<Encryption> results = new ArrayList<Encryption>();
        int length = 0;
        byte[] buf;
        for (int i = 0; i < data.length / 128; i++) {

            buf = new byte[128];
            System.arraycopy(data, i * 128, buf, 0, 128);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPriDecode(handle, FILE_ID_PRI, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        byte[] result = new byte[length];
        int pos = 0;
        for (int i = 0; i < results.size(); ++i) {
            Encryption encryption = results.get(i);
            System.arraycopy(encryption.getResult(), 0, result, pos, encryption.getResultLen());
            pos += encryption.getResultLen();
        }
        return result;
    }

    // RSA 公钥加密 1024bit 117字节加密一块
    public byte[] rsaPubEncode(byte[] data) {
        RsaKey rsaKey = new RsaKey();

        // The public key comes from the data file with id FILE_ID_PUB, found through
        // listDataFiles, so this also needs the admin PIN.
        DataFileAttribute pub = getPubFile();
        if (pub == null) {
            return null;
        }
        // pub.size is a long, narrowed to int here to size the read buffer.
        byte[] tmp = new byte[(int) pub.size];
        if (dongle.readFile(handle, pub.fileId, tmp, tmp.length) != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }
        rsaKey.readPub(tmp);

        List<Encryption> results = new ArrayList<Encryption>();
        int length = 0;
        byte[] buf;
        // Same block split as rsaPriEncode, but each block uses the key read above instead of the
        // private key file.
        for (int i = 0; i < data.length / 117; i++) {
            buf = new byte[117];
            System.arraycopy(data, i * 117, buf, 0, 117);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPubEncode(handle, rsaKey, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        if (data.length % 117 != 0) {
            buf = new byte[data.length % 117];
            System.arraycopy(data, data.length - buf.length, buf, 0, buf.length);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPubEncode(handle, rsaKey, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        byte[] result = new byte[length];
        int pos = 0;
        for (int i = 0; i < results.size(); ++i) {
            Encryption encryption = results.get(i);
            System.arraycopy(encryption.getResult(), 0, result, pos, encryption.getResultLen());
            pos += encryption.getResultLen();
        }
        return result;
    }

    // RSA 公钥解密 1024bit 128字节解密一块 长度应为128的倍数
    public byte[] rsaPubDecode(byte[] data) {
        // Same length rule as rsaPriDecode. It is checked before the key file is read, so a bad
        // length never touches the device.
        if (data.length % 128 != 0) {
            return null;
        }

        RsaKey rsaKey = new RsaKey();
        DataFileAttribute pub = getPubFile();
        if (pub == null) {
            return null;
        }
        byte[] tmp = new byte[(int) pub.size];
        if (dongle.readFile(handle, pub.fileId, tmp, tmp.length) != ArmDongle.DONGLE_SUCCESS) {
            return null;
        }
        rsaKey.readPub(tmp);

        List<Encryption> results = new ArrayList<Encryption>();
        int length = 0;
        byte[] buf;
        for (int i = 0; i < data.length / 128; i++) {

            buf = new byte[128];
            System.arraycopy(data, i * 128, buf, 0, 128);

            Encryption encryption = new Encryption();
            encryption.setData(buf);
            encryption.setDataLen(buf.length);
            int nRet = dongle.rsaPubDecode(handle, rsaKey, encryption);

            if (nRet != ArmDongle.DONGLE_SUCCESS) {
                return null;
            }
            results.add(encryption);
            length += encryption.getResultLen();
        }

        byte[] result = new byte[length];
        int pos = 0;
        for (int i = 0; i < results.size(); ++i) {
            Encryption encryption = results.get(i);
            System.arraycopy(encryption.getResult(), 0, result, pos, encryption.getResultLen());
            pos += encryption.getResultLen();
        }
        return result;
    }

    public DongleInfo getBaseInfo() {
        return baseInfo;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public void setAdminPin(String adminPin) {
        this.adminPin = adminPin;
    }

    /**
     * Returns false on any verify failure, including a wrong or unset admin PIN.
     */
    private boolean loginByAdmin() {
        Integer nRemain = new Integer(0);
        int nRet = dongle.verifyPIN(handle, ArmDongle.FLAG_ADMINPIN, adminPin, nRemain);

        if (nRet != ArmDongle.DONGLE_SUCCESS) {
            return false;
        }

        return true;
    }

}
