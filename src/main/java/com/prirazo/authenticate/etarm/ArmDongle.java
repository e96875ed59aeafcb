package com.prirazo.authenticate.etarm;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JNI binding to the dongle library. Every native method returns a status code to compare with the
 * DONGLE_ constants. Buffers and attribute objects passed in are created and sized by the caller.
 */
public class ArmDongle {

    private static final Logger logger = LoggerFactory.getLogger(ArmDongle.class);
    
    static {
        // The JVM word size picks the library: a 32-bit JVM loads ArmDongle.dll and a 64-bit one
        // loads ArmDongle_x64.dll. The nm3000.dll.home value is prefixed as-is, so it must end
        // with a path separator.
        File file = null;
        if ("64".equals(System.getProperty("sun.arch.data.model"))) {
            file = new File(System.getProperty("nm3000.dll.home", "dll/") + "ArmDongle_x64.dll");
        } else {
            file = new File(System.getProperty("nm3000.dll.home", "dll/") + "ArmDongle.dll");
        }
        // A load failure is only logged, so class initialization still succeeds. The first native
        // call then throws UnsatisfiedLinkError.
        try {
            System.load(file.getAbsolutePath());
        } catch (Throwable e) {
            logger.error("load {} error!!!", file, e);
        }
    }
    
    public static final int CONST_PID = -1;
    public static final String CONST_USERPIN = "12345678";
    public static final String CONST_ADMINPIN = "FFFFFFFFFFFFFFFF";
    
    public static final int PROTOCOL_HID = 0;
    public static final int PROTOCOL_CCID = 1;
    
    /**
     * These are passed as fileType to writeFile, listPriKeyFile and deleteFile.
     */
    public static final int FILE_DATA = 0x01;
    public static final int FILE_PRIKEY_RSA = 0x02;
    public static final int FILE_PRIKEY_ECCSM2 = 0x03;
    public static final int FILE_KEY = 0x04;
    public static final int FILE_EXE = 0x05;
    
    public static final int LED_OFF = 0x00;
    public static final int LED_ON = 0x01;
    public static final int LED_BLINK = 0x02;
    
    /**
     * Values overlap across groups: FLAG_USERPIN, FLAG_ENCODE and FLAG_HASH_MD5 are all 0. The
     * parameter that receives a value decides what it means.
     */
    public static final int FLAG_USERPIN = 0x00;
    public static final int FLAG_ADMINPIN = 0x01;
    
    public static final int FLAG_ENCODE = 0x00;
    public static final int FLAG_DECODE = 0x01;
    
    public static final int FLAG_HASH_MD5 = 0x00;
    public static final int FLAG_HASH_SHA1 = 0x01;
    public static final int FLAG_HASH_SM3 = 0x02;
    
    public static final int UPDATE_FUNC_CreateFile = 0x01;
    public static final int UPDATE_FUNC_WriteFile = 0x02;
    public static final int UPDATE_FUNC_DeleteFile = 0x03;
    public static final int UPDATE_FUNC_FileLic = 0x04;
    public static final int UPDATE_FUNC_SeedCount = 0x05;
    public static final int UPDATE_FUNC_DownloadExe = 0x06;
    public static final int UPDATE_FUNC_UnlockUserPin = 0x07;
    public static final int UPDATE_FUNC_Deadline = 0x08;
    
    /**
     * Every error code has the top bit set, so it is negative as a Java int; DONGLE_ERROR_UNKNOWN,
     * for example, is -1. DongleUtil treats anything other than DONGLE_SUCCESS as failure.
     */
    public static final int DONGLE_SUCCESS = 0x00000000;
    public static final int DONGLE_NOT_FOUND = 0xF0000001;
    public static final int DONGLE_INVALID_HANDLE = 0xF0000002;
    public static final int DONGLE_INVALID_PARAMETER = 0xF0000003;
    public static final int DONGLE_COMM_ERROR = 0xF0000004;
    public static final int DONGLE_INSUFFICIENT_BUFFER = 0xF0000005;
    public static final int DONGLE_NOT_INITIALIZED = 0xF0000006;
    public static final int DONGLE_ALREADY_INITIALIZED = 0xF0000007;
    public static final int DONGLE_ADMINPIN_NOT_CHECK = 0xF0000008;
    public static final int DONGLE_USERPIN_NOT_CHECK = 0xF0000009;
    public static final int DONGLE_INCORRECT_PIN = 0xF000FF00;
    public static final int DONGLE_PIN_BLOCKED = 0xF000000A;
    public static final int DONGLE_ACCESS_DENIED = 0xF000000B;
    public static final int DONGLE_FILE_EXIST = 0xF000000E;
    public static final int DONGLE_FILE_NOT_FOUND = 0xF000000F;
    public static final int DONGLE_READ_ERROR = 0xF0000010;
    public static final int DONGLE_WRITE_ERROR = 0xF0000011;
    public static final int DONGLE_FILE_CREATE_ERROR = 0xF0000012;
    public static final int DONGLE_FILE_READ_ERROR = 0xF0000013;
    public static final int DONGLE_FILE_WRITE_ERROR = 0xF0000014;
    public static final int DONGLE_FILE_DEL_ERROR = 0xF0000015;
    public static final int DONGLE_FAILED = 0xF0000016;
    public static final int DONGLE_CLOCK_EXPIRE = 0xF0000017;
    public static final int DONGLE_ERROR_UNKNOWN = 0xFFFFFFFF;
    
    public native int getDongleInfo(DongleInfo dongleInfo);
    
    public native int open(Integer handle);
    
    public native int close(int handle);
    
    public native int verifyPIN(int handle, int flag, String pinVal, Integer remainCount);
    
    public native int modifyPIN(int handle, int flag, String oldPinVal, String newPinVal, int pinLength);
    
    public native int exit(int handle);
    
    public native int readData(int handle, byte[] buffer, int fileOffset, int length);
    
    public native int writeData(int handle, byte[] buffer, int fileOffset, int length);
    
    public native int readShareMemory(int handle, byte[] buffer);
    
    public native int writeShareMemory(int handle, byte[] buffer);
    
    public native int createDataFile(int handle, short FileName, DataFileAttribute dataFileAttr);
    
    public native int createPriKeyFile(int handle, short FileName, PriKeyFileAttribute priKeyFileAttr);
    
    public native int readFile(int handle, short FileName, byte[] buffer, int length);
    
    public native int writeFile(int handle, int fileType, short FileName, byte[] buffer);
    
    public native int listDataFile(int handle, DataFileAttribute[] dataFileAttrs);
    
    public native int listPriKeyFile(int handle, int fileType, PriKeyFileAttribute[] priKeyFileAttrs);
    
    public native int deleteFile(int handle, int fileType, short FileName);
    
    public native int rsaGenPubPriKey(int handle, short keyFileName, RsaKey pubKey, RsaKey priKey);
    
    public native int rsaPriEncode(int handle, short keyFileName, Encryption e);
    
    public native int rsaPriDecode(int handle, short keyFileName, Encryption e);
    
    public native int rsaPubEncode(int handle, RsaKey rsaPubKey, Encryption e);
    
    public native int rsaPubDecode(int handle, RsaKey rsaPubKey, Encryption e);
    
}
