package com.prirazo.license.common.domain;

import com.prirazo.authenticate.etarm.DataFileAttribute;
import com.prirazo.authenticate.etarm.DongleUtil;
import com.prirazo.license.common.utils.LicenseUtils;

import java.io.Serializable;
import java.util.List;

public class DongleData implements Serializable {

    private static final long serialVersionUID = 2120043035472622747L;
    private List<Integer> ids; // 加密锁序列号
    private List<DataFileAttribute> dataFiles; // 已经存在的数据文件信息列表
    private byte[] userPin; // 数据文件用户密码
    private byte[] adminPin; // 数据文件管理员密码
    private String superPasswd = null; // 超级密码

    public DongleData() {
        // do nothing
    }

    public DongleData(byte[] data) {
        DongleData d = (DongleData) LicenseUtils.byte2object(data);
        if (d != null) {
            ids = d.getIds();
            dataFiles = d.getDataFiles();
            userPin = d.getUserPin();
            adminPin = d.getAdminPin();
        }
    }

    public byte[] toBytes() {
        return LicenseUtils.object2byte(this);
    }

    public DataFileAttribute getLicenseFile() {
        for (DataFileAttribute file : dataFiles) {
            if (file.fileId == DongleUtil.FILE_ID_LIC) {
                return file;
            }
        }
        return null;
    }

    public DataFileAttribute getPubKeyFile() {
        for (DataFileAttribute file : dataFiles) {
            if (file.fileId == DongleUtil.FILE_ID_PUB) {
                return file;
            }
        }
        return null;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public void setIds(List<Integer> ids) {
        this.ids = ids;
    }

    public List<DataFileAttribute> getDataFiles() {
        return dataFiles;
    }

    public void setDataFiles(List<DataFileAttribute> dataFiles) {
        this.dataFiles = dataFiles;
    }

    public byte[] getUserPin() {
        return userPin;
    }

    public String getUserPinStr() {
        return new String(userPin);
    }

    public void setUserPin(byte[] userPin) {
        this.userPin = userPin;
    }

    public byte[] getAdminPin() {
        return adminPin;
    }

    public String getAdminPinStr() {
        return new String(adminPin);
    }

    public void setAdminPin(byte[] adminPin) {
        this.adminPin = adminPin;
    }

    public String getSuperPasswd() {
        return superPasswd;
    }

    public void setSuperPasswd(String superPasswd) {
        this.superPasswd = superPasswd;
    }

}
