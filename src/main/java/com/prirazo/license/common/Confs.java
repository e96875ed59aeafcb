package com.prirazo.license.common;

public class Confs {
    // 授权: 商用
    public static final String LICENSE_TYPE_COMMERCIAL = "commercial";
    // 授权: 试用
    public static final String LICENSE_TYPE_TRIAL = "trial";
    // 秘钥算法: DSA
    public static final String KEYS_ALGORITHM = "DSA";
    // 签名算法
    public static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

    // 注册表根路径，按操作系统在静态块中设置
    public static String R_KEY;
    // 注册表键名：授权文件
    public static final String R_KEY_NAME_A_I_D = "A_I_D";
    // 注册表键名
    public static final String R_KEY_NAME_C_R = "C_R";
    // 注册表键名：程序文件夹
    public static final String R_KEY_NAME_V_D = "V_D";
    // 注册表键名：程序所在文件夹
    public static final String R_KEY_NAME_E_D = "E_D";

    // 版本号范围

    public static final String LICENSE_VERSION_1_0_0_0 = "1.0.0.0";
    public static final String LICENSE_VERSION_1_0_0_1 = "1.0.0.1";
    public static final String LICENSE_VERSION_1_0_2_0 = "1.0.2.0";
    public static final String LICENSE_VERSION_2_0_0_0 = "2.0.0.0";
    public static final String LICENSE_VERSION_2_0_0_1 = "2.0.0.1";
    public static final String LICENSE_LAST_VERSION = LICENSE_VERSION_2_0_0_0;
    public final static String[] VERSION_SUPPORTS = new String[] { LICENSE_VERSION_1_0_0_0, LICENSE_VERSION_1_0_0_1,
            LICENSE_VERSION_1_0_2_0, LICENSE_VERSION_2_0_0_0, LICENSE_VERSION_2_0_0_1 };

    static {
        if (System.getProperty("os.name").startsWith("Windows")) {
            R_KEY = "SOFTWARE\\TOPVISION\\NM3000";
        } else {
            R_KEY = "SOFTWARE/PRIRAZO/NM3000";
        }
    }

    // 当前生成的激活文件使用这个版本号
    public static String getVersion() {
        return LICENSE_LAST_VERSION;
    }

    public static boolean isSupportVersion(String version) {
        boolean b = false;
        for (String s : VERSION_SUPPORTS) {
            if (s.equals(version)) {
                b = true;
                break;
            }
        }
        return b;
    }
}
