/*
 * The V2 activation request: the counts a customer asks for, an expiry date, the dongle hardware
 * id, and the dongle's stored ids, result and info. V2LicenseImplTest decodes getProductKey back
 * into this type with Base64 and LicenseUtils.byte2object. It shows the host copying the three
 * counts from the request passed in and filling in the other fields itself.
 */
package com.prirazo.license.common.domain;

import com.prirazo.authenticate.etarm.DongleInfo;

import java.io.Serializable;

/**
 * V2 授权申请，序列化后即为产品激活码
 */
public class V2Apply implements Serializable {
    private static final long serialVersionUID = -3378102946528119054L;
    private String version;
    private int numberOfDays; // 延期天数
    private int numberOfEngines; // 设备数量
    private int numberOfUsers; // 用户数量
    /**
     * Text in the host's V2LicenseImpl.DATE format, 30 days after the day the key is made in the
     * tests.
     */
    private String expiryDate;
    private byte[] hid;
    /**
     * Its getIds list is empty before any import and holds each imported license id afterwards.
     */
    private DongleData dongleData;
    /**
     * Null until a license is imported; afterwards it carries remainDays.
     */
    private LicResultV2 licResultV2;
    private DongleInfo dongleInfo;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getNumberOfDays() {
        return numberOfDays;
    }

    public void setNumberOfDays(int numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public int getNumberOfEngines() {
        return numberOfEngines;
    }

    public void setNumberOfEngines(int numberOfEngines) {
        this.numberOfEngines = numberOfEngines;
    }

    public int getNumberOfUsers() {
        return numberOfUsers;
    }

    public void setNumberOfUsers(int numberOfUsers) {
        this.numberOfUsers = numberOfUsers;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public byte[] getHid() {
        return hid;
    }

    public void setHid(byte[] hid) {
        this.hid = hid;
    }

    public DongleData getDongleData() {
        return dongleData;
    }

    public void setDongleData(DongleData dongleData) {
        this.dongleData = dongleData;
    }

    public LicResultV2 getLicResultV2() {
        return licResultV2;
    }

    public void setLicResultV2(LicResultV2 licResultV2) {
        this.licResultV2 = licResultV2;
    }

    public DongleInfo getDongleInfo() {
        return dongleInfo;
    }

    public void setDongleInfo(DongleInfo dongleInfo) {
        this.dongleInfo = dongleInfo;
    }
}
