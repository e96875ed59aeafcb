package com.prirazo.authenticate.etarm;

import java.io.Serializable;

/**
 * File entry as filled in by listDataFile. toString prints fileId as four hex digits, so id 2184
 * appears as 0x0888.
 */
public class DataFileAttribute implements Serializable {

    private static final long serialVersionUID = 8070138087087785310L;
    
    public short fileId;
    public long size;
    public short readPriv;
    public short writePriv;
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DataFileAttribute [fileId=").append(String.format("0x%04X",fileId)).append(", size=")
               .append(size).append(", readPriv=").append(readPriv).append(", writePriv=").append(writePriv)
               .append("]");
        return builder.toString();
    }

}
