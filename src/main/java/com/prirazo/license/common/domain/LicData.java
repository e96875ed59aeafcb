package com.prirazo.license.common.domain;

import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.common.utils.DocUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

public class LicData implements Serializable {
    private static final long serialVersionUID = -7862211168787298618L;
    private byte[] licenseXml; // 转换后激活文件
    private byte[] sign;
    private byte[] macs;

    public byte[] getMacs() {
        return macs;
    }

    public void setMacs(byte[] macs) {
        this.macs = macs;
    }

    public byte[] getLicenseXml() {
        return licenseXml;
    }

    public void setLicenseXml(byte[] licenseXml) {
        this.licenseXml = licenseXml;
    }

    public byte[] getSign() {
        return sign;
    }

    public void setSign(byte[] sign) {
        this.sign = sign;
    }

    public int getNumberOfDays() {
        if (licenseXml != null) {
            Document doc = DocUtil.toDoc(new ByteArrayInputStream(licenseXml));
            return Integer.valueOf(DocUtil.getNodeValue(doc, "/license/numberOfDays"));
        }
        throw new LicenseException("There is no license.xml data.");
    }

    public String getEndDate(Date startDate) {
        int days = getNumberOfDays();
        if (days != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DATE, days);
            return String.valueOf(calendar.getTimeInMillis());
        } else {
            return "-1";
        }
    }
}
