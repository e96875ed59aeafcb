package com.prirazo.authenticate.etarm;

/**
 * One RSA block for the dongle library: data and dataLen go in, and the library fills result and
 * resultLen. result is sized for a 1024-bit block.
 */
public class Encryption {
    public byte[] data;
    public int dataLen;
    public byte[] result = new byte[128];
    public int resultLen;

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public byte[] getResult() {
        return result;
    }

    public int getResultLen() {
        return resultLen;
    }
}
