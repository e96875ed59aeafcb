/*
 * Manages a license stored on a hardware dongle or a file-backed one. At startup it picks a dongle
 * backend and logs in with the PINs kept in the dongle's admin data. It then parses the license
 * XML into a document and a map of modules keyed by name, and refreshes the stored license result.
 * The support queries answer from those cached values, while checkLicense and getEndDate read the
 * serialized result from the dongle on every call. importLicense checks a Base64 license against
 * the dongle, rewrites PINs, keys and the license file, then reruns initData so the caches follow
 * the new license.
 */
package com.prirazo.license.parser.impl;

import com.prirazo.authenticate.etarm.ArmDongle;
import com.prirazo.authenticate.etarm.DataFileAttribute;
import com.prirazo.authenticate.etarm.DongleUtil;
import com.prirazo.authenticate.etarm.FileDongleUtil;
import com.prirazo.authenticate.etarm.PriKeyFileAttribute;
import com.prirazo.license.common.Confs;
import com.prirazo.license.common.domain.DongleData;
import com.prirazo.license.common.domain.LicDataV2;
import com.prirazo.license.common.domain.LicResultV2;
import com.prirazo.license.common.domain.Module;
import com.prirazo.license.common.domain.V2Apply;
import com.prirazo.license.common.exception.DuplicateLicenseException;
import com.prirazo.license.common.exception.InvalidProductKeyException;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.common.utils.DocUtil;
import com.prirazo.license.common.utils.LicenseUtils;
import com.prirazo.license.parser.LicenseIf;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service("licenseIf")
public class V2LicenseImpl implements LicenseIf {
    private static final boolean debug = false;
    private Logger logger = LoggerFactory.getLogger(V2LicenseImpl.class);
    public static final String ALL = "all"; // 允许在模块支持，或者项目支持上使用all，代表所有
    /**
     * Pattern used only for the expiry date that getProductKey writes into a request.
     */
    public static final DateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
    private DongleUtil dongleUtil;
    /**
     * License XML parsed from the dongle's license file in initData; importLicense reads
     * numberOfDays from it after reloading.
     */
    private Document doc;
    /**
     * Filled by initData with modules keyed by getName, so a later element with the same name
     * replaces an earlier one.
     */
    private Map<String, Module> modules;
    /**
     * Admin data deserialized from the dongle: PINs, license file attributes, imported license ids
     * and super password; importLicense changes it and writes it back.
     */
    private DongleData dongleData;
    /**
     * Read from license/base/projectName; the value "all" makes isSupportProject accept any
     * project.
     */
    private String projectName; // 项目名称

    @PostConstruct
    public void init() {
        modules = new HashMap<String, Module>();
        try {
            if (System.getProperty("os.name").startsWith("Windows")
                    && !"FileDongle".equals(System.getProperty("nm3000.dongle.type", ""))) {
                dongleUtil = new DongleUtil();
            } else {
                dongleUtil = new FileDongleUtil();
            }
            dongleUtil.init();
            dongleUtil.open();
            initData();
            // The data area holds the serialized LicResultV2 that importLicense writes.
            LicResultV2 licData = (LicResultV2) LicenseUtils.byte2object(dongleUtil.readData());
            licData.update();
            dongleUtil.writeData(LicenseUtils.object2byte(licData));
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("restriction")
    public void initData() {
        try {
            modules.clear();
            byte data[] = dongleUtil.readAdminData();// admin数据
            dongleData = (DongleData) LicenseUtils.byte2object(data);// dongleData数据
            dongleUtil.setUserPin(dongleData.getUserPinStr());
            dongleUtil.setAdminPin(dongleData.getAdminPinStr());
            dongleUtil.loginByUser();
            DataFileAttribute licenseFile = dongleData.getLicenseFile();// dataFile数据
            // The license file's id and size come from the admin data rather than a fixed id, and
            // the size is cast to int.
            data = dongleUtil.readFile(licenseFile.fileId, (int) licenseFile.size);
            doc = DocUtil.toDoc(new ByteArrayInputStream(data));
            projectName = DocUtil.getNodeValue(getLicense(), "license/base/projectName");
            NodeList nodes = DocUtil.getNodeByPath(getLicense(), "license/modules").getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Text and whitespace nodes between module elements are skipped, so only element
                // children become modules.
                if (Node.ELEMENT_NODE == node.getNodeType()) {
                    Module module = new Module();
                    module.parse(node);
                    modules.put(module.getName(), module);
                }
            }
        } catch (Exception e) {
        }
    }

    @PreDestroy
    public void destroy() {
        this.dongleUtil.close();
        dongleUtil = null;
        modules = null;
    }

    @Override
    public byte[] getProductKey(V2Apply apply) {
        byte[] data = null;
        try {
            apply.setVersion(Confs.LICENSE_VERSION_2_0_0_1);
            apply.setNumberOfDays(apply.getNumberOfDays()); // 延期天数
            apply.setNumberOfEngines(apply.getNumberOfEngines()); // 设备数量
            apply.setNumberOfUsers(apply.getNumberOfUsers()); // 用户数量
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, 30); // 默认30天过期
            apply.setExpiryDate(DATE.format(c.getTime()));
            apply.setHid(dongleUtil.getBaseInfo().getHid());
            apply.setDongleData(new DongleData(dongleUtil.readAdminData()));
            LicResultV2 lr = (LicResultV2) LicenseUtils.byte2object(dongleUtil.readData());
            apply.setLicResultV2(lr);
            apply.setDongleInfo(dongleUtil.getBaseInfo());
            data = LicenseUtils.object2byte(apply);
            data = Base64.encodeBase64(data);
            return data;
        } catch (Exception e) {
            logger.trace("getProductKey", e);
            throw new LicenseException(e);
        }
    }

    @Override
    public void importLicense(byte[] data) {
        data = Base64.decodeBase64(data);
        LicDataV2 licData = (LicDataV2) LicenseUtils.byte2object(data);
        // Hardware ids are compared as strings built from their bytes with the platform charset.
        if (!new String(licData.getHid()).equals(new String(dongleUtil.getBaseInfo().getHid()))) {
            throw new InvalidProductKeyException();
        }
        // 序列号不能重复导入
        if (dongleData.getIds().contains(licData.getId())) {
            throw new DuplicateLicenseException();
        }
        // A PIN is changed only when the license carries one that differs; dongleData is updated
        // too, so the saved admin data holds the PIN that initData will log in with.
        if (licData.getAdminPin() != null && !LicenseUtils.equals(licData.getAdminPin(), dongleData.getAdminPin())) {
            dongleUtil.modifyAdminPin(new String(licData.getAdminPin()));
            dongleData.setAdminPin(licData.getAdminPin());
        }
        if (licData.getUserPin() != null && !LicenseUtils.equals(licData.getUserPin(), dongleData.getUserPin())) {
            dongleUtil.modifyUserPin(new String(licData.getUserPin()));
            dongleData.setUserPin(licData.getUserPin());
        }
        if (licData.getSuperPasswd() != null) {
            dongleData.setSuperPasswd(new String(licData.getSuperPasswd()));
        }
        if (licData.getRsaPub() != null) {
            // The key file is deleted and recreated with its size set to the new key's length
            // rather than overwritten in place.
            dongleUtil.deleteFile(DongleUtil.FILE_ID_PUB, ArmDongle.FILE_DATA); // 删除
            DataFileAttribute pubFile = new DataFileAttribute();
            pubFile.fileId = DongleUtil.FILE_ID_PUB;
            pubFile.readPriv = 0; // user
            pubFile.size = licData.getRsaPub().length;
            pubFile.writePriv = 1; // admin
            dongleUtil.createFile(pubFile);
            dongleUtil.writeFile(DongleUtil.FILE_ID_PUB, ArmDongle.FILE_DATA, licData.getRsaPub());
        }
        if (licData.getRsaPri() != null) {
            dongleUtil.deleteFile(DongleUtil.FILE_ID_PRI, ArmDongle.FILE_PRIKEY_RSA); // 删除
            PriKeyFileAttribute priFile = new PriKeyFileAttribute();
            priFile.fileId = DongleUtil.FILE_ID_PRI;
            priFile.type = ArmDongle.FILE_PRIKEY_RSA;
            // The private key length is cast to short, so it must fit in that range.
            priFile.size = (short) licData.getRsaPri().length;
            priFile.priv = 1;
            priFile.count = 0xffffffffL;
            priFile.isDecOnRAM = 1;
            priFile.isReset = 1;
            dongleUtil.createFile(priFile);
            dongleUtil.writeFile(DongleUtil.FILE_ID_PRI, ArmDongle.FILE_PRIKEY_RSA, licData.getRsaPri());
        }
        dongleUtil.deleteFile(DongleUtil.FILE_ID_LIC, ArmDongle.FILE_DATA); // 删除
        DataFileAttribute licFile = new DataFileAttribute();
        licFile.fileId = DongleUtil.FILE_ID_LIC;
        licFile.readPriv = 0; // user
        licFile.size = licData.getLicense().length;
        licFile.writePriv = 1; // admin
        dongleUtil.createFile(licFile);
        dongleUtil.writeFile(DongleUtil.FILE_ID_LIC, ArmDongle.FILE_DATA, licData.getLicense());
        // Recording the id makes a second import of the same license fail with
        // DuplicateLicenseException.
        dongleData.getIds().add(licData.getId());
        // The file list is rebuilt from the dongle after the writes above, so it reflects the
        // license file just created.
        dongleData.getDataFiles().clear();
        for (DataFileAttribute file : dongleUtil.listDataFiles()) {
            dongleData.getDataFiles().add(file);
        }
        dongleUtil.writeAdminData(LicenseUtils.object2byte(dongleData));
        // Reloads doc and modules from the new file, so numberOfDays below comes from the license
        // just imported.
        initData();
        LicResultV2 licResult = new LicResultV2();
        licResult.remainDays = Integer.parseInt(DocUtil.getNodeValue(doc, "license/base/numberOfDays"));
        // The cast to long keeps the product from overflowing int: 365 days gives 31,536,000,000
        // ms, beyond the int range.
        licResult.expireTime = System.currentTimeMillis() + licResult.remainDays * (long) 24 * 3600 * 1000;
        licResult.importTime = System.currentTimeMillis();
        licResult.lastLoginTime = System.currentTimeMillis();
        dongleUtil.writeData(LicenseUtils.object2byte(licResult));
    }

    @Override
    public boolean checkLicense() {
        try {
            LicResultV2 licResult = (LicResultV2) LicenseUtils.byte2object(dongleUtil.readData());
            if (licResult.remainDays == -1) {
                return true;
            }
            licResult.update();
            dongleUtil.writeData(LicenseUtils.object2byte(licResult));
            return licResult.remainDays >= 0;
        } catch (Exception e) {
            throw new LicenseException(e);
        }
    }

    @Override
    public Document getLicense() {
        return doc;
    }

    @Override
    public String getEndDate() {
        LicResultV2 licResult = (LicResultV2) LicenseUtils.byte2object(dongleUtil.readData());
        if (licResult.remainDays == -1) {
            return String.valueOf(licResult.remainDays);
        }
        return String.valueOf(licResult.expireTime);
    }

    @Override
    public boolean isSupportModule(String module) {
        Module m = modules.get(module);
        if (m != null) {
            return m.getEnabled();
        }
        return false;
    }

    @Override
    public boolean isSupportDeviceOrParent(String type, String parent) {
        for (Module m : modules.values()) {
            Boolean b = m.contains(type, parent);
            if (b != null) {
                return b;
            }
        }
        return false;
    }

    @Override
    public boolean verifySuperPasswd(String passwd) {
        if (dongleData.getSuperPasswd() == null) {
            return passwd.equals(dongleData.getUserPinStr());
        }
        return passwd.equals(dongleData.getSuperPasswd());
    }

    @Override
    public boolean isSupportProject(String projectName) {
        if (!(projectName.equalsIgnoreCase(this.projectName) || ALL.equalsIgnoreCase(this.projectName))) {
            return false;
        }
        return true;
    }

    // 判断是否为参数projectName对应的工程
    // 在license中配置了指定的工程环境的情况下，才基于此类特定的工程危险来进行控制
    @Override
    public boolean isProject(String projectName) {
        if (projectName.equalsIgnoreCase(this.projectName)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSupportReport(String module, String project, String id) {
        Module report = this.modules.get("report"); // 获取report模块信息
        // 判断项目名称是否允许
        if (projectName != null && !projectName.trim().equals("") && projectName.equalsIgnoreCase(project)) {
            return true;
        } // 当为参数project对应的工程时，则不论如何，均允许查看
        // 判断root的id，先这么着
        Boolean idSupport = report.contains(id, null);
        if (idSupport != null) {
            return idSupport;
        } // 则说明已明确允许或者不允许查看该章节
        // 此处获取逻辑只是为了处理具体某个report的问题
        // 后续需求还是针对模块和项目进行。即根据模块和项目来确定是否允许、有权限查看该模块和项目该次出报告
        // 判断是否是模块允许的，module是用逗号隔开的
        boolean moduleSupport = false;
        if (module == null || module.trim().equals("") || ALL.equalsIgnoreCase(module)) {
            moduleSupport = true;
        }
        if (!moduleSupport) {
            String modules[] = module.split(",");
            for (String tmp : modules) {
                if (isSupportModule(tmp.toLowerCase())) {
                    moduleSupport = true;
                    break;
                }
            }
        }
        // 如果不允许，则直接返回false
        if (!moduleSupport) {
            return false;
        }
        // 判断是否是项目允许的
        boolean projectSupport = false;
        if (project == null || project.trim().equals("") || project.equalsIgnoreCase(projectName)
                || ALL.equalsIgnoreCase(projectName) || ALL.equalsIgnoreCase(project)) {
            projectSupport = true;
        }
        if (!projectSupport) {
            String[] projects = project.split(",");
            for (String tmp : projects) {// 再遍历
                // A project passes when the report module has any explicit entry for it, true or
                // false, since only non-null is tested.
                if (report.contains(tmp.toLowerCase(), null) != null) {
                    projectSupport = true;
                    return projectSupport;
                }
            }
        }
        return projectSupport;
    }

    @Override
    public String getHid() {
        // The hardware id is read from the dongle on each call, not cached.
        return dongleUtil.getBaseInfo().getHidStr();
    }
}
