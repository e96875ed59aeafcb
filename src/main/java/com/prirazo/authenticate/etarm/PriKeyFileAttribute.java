package com.prirazo.authenticate.etarm;

import java.io.Serializable;

/**
 * 加密锁中私钥文件的属性。
 */
public class PriKeyFileAttribute implements Serializable {
    private static final long serialVersionUID = -429554940983062086L;
    public short fileId;
    public short type;
    public short size;
    public long count;
    public short priv;
    public char isDecOnRAM;
    public char isReset;

    public PriKeyFileAttribute() {
        count = 0xFFFFFFFFL; // 按自定义密钥文件的最大值限制
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PriKeyFileAttribute [fileId=").append(fileId).append(", type=").append(type).append(", size=")
                .append(size).append(", count=").append(count).append(", priv=").append(priv).append(", isDecOnRAM=")
                .append(isDecOnRAM).append(", isReset=").append(isReset).append("]");
        return builder.toString();
    }

}
