package com.prirazo.license.common.domain;

import java.io.Serializable;

public class ProductKey implements Serializable {
    private static final long serialVersionUID = -780316742205354734L;
    private byte[] parserComponentVersion;
    private byte[] macs;

    public byte[] getParserComponentVersion() {
        return parserComponentVersion;
    }

    public void setParseComponentVersion(byte[] parseComponentVersion) {
        this.parserComponentVersion = parseComponentVersion;
    }

    public byte[] getMacs() {
        return macs;
    }

    public void setMacs(byte[] macs) {
        this.macs = macs;
    }
}
