package com.prirazo.authenticate.etarm;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RsaKey {
    private static final Logger logger = LoggerFactory.getLogger(RsaKey.class);
    public int bits;
    public int modulus;
    public byte[] pubExponent = new byte[256];
    public byte[] priExponent = new byte[256];

    public void readPub(byte[] buf) {
        try {
            String s = String.format("%02x%02x%02x%02x", buf[3], buf[2], buf[1], buf[0]);
            bits = Integer.parseInt(s, 16);
            s = String.format("%02x%02x%02x%02x", buf[7], buf[6], buf[5], buf[4]);
            modulus = Integer.parseInt(s, 16);
            for (int i = 0; i < buf.length - 8; i++) {
                pubExponent[i] = buf[i + 8];
            }
        } catch (Exception e) {
            logger.error("readPub({})", buf, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RsaKey [\nbits=").append(bits).append(", \nmodulus=").append(modulus)
                .append(", \npubExponent=").append(Base64.encodeBase64String(pubExponent))
                .append(", \npriExponent=").append(Base64.encodeBase64String(priExponent))
                .append("\n]");
        return builder.toString();
    }

}
