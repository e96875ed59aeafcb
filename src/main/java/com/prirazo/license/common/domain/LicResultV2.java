package com.prirazo.license.common.domain;

import java.io.Serializable;

public class LicResultV2 implements Serializable {
    private static final long serialVersionUID = -7050086469832903547L;
    public int remainDays; // 剩余天数
    public long lastLoginTime; // 最后一次登录时间
    public long importTime; // 激活码导入时间
    public long expireTime; // 激活码过期时间

    public LicResultV2() {
        // do nothing;
    }

    public void update() {
        long now = System.currentTimeMillis();
        if (remainDays == -1) {
            lastLoginTime = now;
            return;
        }
        if (lastLoginTime > now) { // 时间回退
            --remainDays;
            expireTime = now + remainDays * 24L * 60 * 60 * 1000;
        }
        long days = (expireTime - now) / (24L * 60 * 60 * 1000);
        if (days < remainDays) { // 时间有跳变
            // -1 表示永久授权，需避开
            if (days == -1)
                days--;
            remainDays = (int) days;
        }
        lastLoginTime = now;
    }
}
