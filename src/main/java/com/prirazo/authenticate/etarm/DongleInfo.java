package com.prirazo.authenticate.etarm;

import java.io.Serializable;

/**
 * Device description filled in by getDongleInfo. The formatting methods need birthday to have at
 * least 6 bytes and hid at least 8, otherwise they throw.
 */
public class DongleInfo implements Serializable {
    
    private static final long serialVersionUID = 655150201257724798L;

    public short version;
    public short type;
    public byte[] birthday;
    public long agent;
    public long pid;
    public long uid;
    public byte[] hid;
    public long isMother;
    public long devType;
    
    public String getVersionStr() { 
        // The short is sign-extended to int, and the masks keep only its two bytes. Version 0x0102
        // gives "01.02".
        return String.format("%02d.%02d", (version & 0xFF00) >> 8, version & 0xFF);
    }

    public String getTypeStr() { 
        return String.format("%02X", type);
    }
    
    public String getBirthdayStr() {
        // Each byte prints as two hex digits, so {0x21, 0x03, 0x15, ...} reads as 2021-03-15.
        // Negative bytes print unsigned, so 0xF0 shows as F0.
        return String.format("20%02X-%02X-%02X %02X:%02X:%02X",
                birthday[0],
                birthday[1],
                birthday[2],
                birthday[3],
                birthday[4],
                birthday[5]);
    }
    
    public String getAgentStr() { 
        return String.format("%08X", agent);
    }
    
    public String getPidStr() { 
        return String.format("%08X", pid);
    }
    
    public String getUidStr() { 
        return String.format("%08X", uid);
    }
    
    public String getHidStr() {
        return String.format("%02X%02X%02X%02X%02X%02X%02X%02X", hid[0], hid[1], hid[2], hid[3],
                hid[4], hid[5], hid[6], hid[7]);
    }
    
    public String getIsMotherStr() { 
        return String.format("%02X", isMother);
    }
    
    public String getDevTypeStr() { 
        return String.format("%02X", devType);
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DongleInfo [\nversion=");
        builder.append(getVersionStr());
        builder.append("\ntype=");
        builder.append(getTypeStr());
        builder.append("\nbirthday=");
        builder.append(getBirthdayStr());
        builder.append("\nagent=");
        builder.append(getAgentStr());
        builder.append("\npid=");
        builder.append(getPidStr());
        builder.append("\nuid=");
        builder.append(getUidStr());
        builder.append("\nhid=");
        builder.append(getHidStr());
        builder.append("\nisMother=");
        builder.append(getIsMotherStr());
        builder.append("\ndevType=");
        builder.append(getDevTypeStr());
        builder.append("]");

        return builder.toString();
    }

    public short getVersion() {
        return version;
    }

    public short getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up here.
     */
    public byte[] getBirthday() {
        return birthday;
    }

    public long getAgent() {
        return agent;
    }

    public long getPid() {
        return pid;
    }

    public long getUid() {
        return uid;
    }

    public byte[] getHid() {
        return hid;
    }

    public long getIsMother() {
        return isMother;
    }

    public long getDevType() {
        return devType;
    }
}
