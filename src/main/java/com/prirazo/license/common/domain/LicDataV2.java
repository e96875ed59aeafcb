/*
 * A V2 license record: a serial id, the hardware id of the dongle it is bound to, two PINs, a
 * super password, an RSA key pair and the license XML, all held as raw bytes except the id.
 * V2LicenseImplTest imports one by serializing it with LicenseUtils.object2byte and
 * Base64-encoding the result.
 */
package com.prirazo.license.common.domain;

import java.io.Serializable;

/**
 * V2 授权数据，序列化后Base64编码即为授权文件
 */
public class LicDataV2 implements Serializable {
    /**
     * Java serialization checks this value, so changing it makes records serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 4471920385616203391L;
    private Integer id; // 授权序列号，不能重复导入
    private byte[] hid; // 加密锁硬件ID
    private byte[] adminPin;
    private byte[] userPin;
    /**
     * Once imported, V2LicenseImplTest shows verifySuperPasswd accepting this password in place of
     * the default user PIN.
     */
    private byte[] superPasswd;
    private byte[] rsaPub;
    private byte[] rsaPri;
    private byte[] license; // 授权xml

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getHid() {
        return hid;
    }

    public void setHid(byte[] hid) {
        this.hid = hid;
    }

    public byte[] getAdminPin() {
        return adminPin;
    }

    public void setAdminPin(byte[] adminPin) {
        this.adminPin = adminPin;
    }

    public byte[] getUserPin() {
        return userPin;
    }

    public void setUserPin(byte[] userPin) {
        this.userPin = userPin;
    }

    public byte[] getSuperPasswd() {
        return superPasswd;
    }

    public void setSuperPasswd(byte[] superPasswd) {
        this.superPasswd = superPasswd;
    }

    public byte[] getRsaPub() {
        return rsaPub;
    }

    public void setRsaPub(byte[] rsaPub) {
        this.rsaPub = rsaPub;
    }

    public byte[] getRsaPri() {
        return rsaPri;
    }

    public void setRsaPri(byte[] rsaPri) {
        this.rsaPri = rsaPri;
    }

    public byte[] getLicense() {
        return license;
    }

    public void setLicense(byte[] license) {
        this.license = license;
    }
}
