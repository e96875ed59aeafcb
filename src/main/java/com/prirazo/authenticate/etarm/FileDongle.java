package com.prirazo.authenticate.etarm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable snapshot of one dongle's contents: info, PINs, share memory, both data regions, and
 * files keyed by file id. Serializing requires every stored element type to implement
 * Serializable, otherwise writeObject throws NotSerializableException.
 */
public class FileDongle implements Serializable {

    private static final long serialVersionUID = 7170722301170879359L;

    private DongleInfo dongleInfo;
    private String userPin;
    private String adminPin;
    private byte[] shareMemory;
    private byte[] data;
    private byte[] adminData;
    /**
     * The collections start empty. The setters store the given reference, so passing null makes
     * the matching getter return null.
     */
    private Map<Short, byte[]> files = new HashMap<Short, byte[]>();
    private List<DataFileAttribute> dataFiles = new ArrayList<DataFileAttribute>();
    private List<PriKeyFileAttribute> priKeyFiles = new ArrayList<PriKeyFileAttribute>();

    public DongleInfo getDongleInfo() {
        return dongleInfo;
    }

    public void setDongleInfo(DongleInfo dongleInfo) {
        this.dongleInfo = dongleInfo;
    }

    public String getUserPin() {
        return userPin;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public String getAdminPin() {
        return adminPin;
    }

    public void setAdminPin(String adminPin) {
        this.adminPin = adminPin;
    }

    public byte[] getShareMemory() {
        return shareMemory;
    }

    public void setShareMemory(byte[] shareMemory) {
        this.shareMemory = shareMemory;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getAdminData() {
        return adminData;
    }

    public void setAdminData(byte[] adminData) {
        this.adminData = adminData;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object.
     */
    public Map<Short, byte[]> getFiles() {
        return files;
    }

    public void setFiles(Map<Short, byte[]> files) {
        this.files = files;
    }

    public List<DataFileAttribute> getDataFiles() {
        return dataFiles;
    }

    public void setDataFiles(List<DataFileAttribute> dataFiles) {
        this.dataFiles = dataFiles;
    }

    public List<PriKeyFileAttribute> getPriKeyFiles() {
        return priKeyFiles;
    }

    public void setPriKeyFiles(List<PriKeyFileAttribute> priKeyFiles) {
        this.priKeyFiles = priKeyFiles;
    }

}
