/*
 * A serializable holder for one license check result, made of four strings and no logic.
 * LicenseIfImplTest keys one by the Base64 of a license's signature and sets ed to "0", after
 * which importing that license fails with LicenseOutOfDaysException.
 */
package com.prirazo.license.common.domain;

import java.io.Serializable;

/**
 * 授权验证结果：id 授权标识，cr 验证结果，vd 导入时间，ed 结束时间
 */
public class LicResult implements Serializable {
    private static final long serialVersionUID = 5204918378126490731L;
    private String id;
    private String cr;
    private String vd;
    private String ed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCr() {
        return cr;
    }

    public void setCr(String cr) {
        this.cr = cr;
    }

    public String getVd() {
        return vd;
    }

    public void setVd(String vd) {
        this.vd = vd;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }
}
