package com.prirazo.authenticate.etarm;

import com.prirazo.license.common.utils.LicenseUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;

public class FileDongleUtil extends DongleUtil {
    private static final String FILE_DONGLE = "webapp/META-INF/dongle.data";
    private FileDongle dongle;

    @Override
    public DongleInfo init() {
        File file = new File(FILE_DONGLE);
        if (file.exists()) {
            dongle = (FileDongle) LicenseUtils.readObject(FILE_DONGLE);
        } else {
            dongle = this.createDongle(FILE_DONGLE);
        }
        baseInfo = dongle.getDongleInfo();
        return baseInfo;
    }

    private FileDongle createDongle(String file) {
        FileDongle ld = (FileDongle) LicenseUtils.byte2object(Base64.decodeBase64(LicenseUtils.readResource("/com/prirazo/authenticate/etarm/EmptyLicense.data")));
        DongleInfo info = new DongleInfo();
        info.agent = 99;
        Calendar now = Calendar.getInstance();
        info.birthday = new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.MONTH),
                (byte) now.get(Calendar.DATE), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
        info.devType = 999;
        info.hid = new byte[]{(byte) now.get(Calendar.YEAR), (byte) now.get(Calendar.MONTH),
                (byte) now.get(Calendar.DATE), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                (byte) now.get(Calendar.WEEK_OF_YEAR), (byte) now.get(Calendar.DAY_OF_WEEK)};
        info.isMother = 0;
        info.pid = now.getTimeInMillis();
        info.type = 99;
        info.uid = now.getTimeInMillis();
        info.version = 1;
        ld.setDongleInfo(info);

        LicenseUtils.writeObject(file, ld);
        return ld;
    }

    @Override
    public boolean open() {
        if (dongle == null) {
            dongle = (FileDongle) LicenseUtils.readObject(FILE_DONGLE);
        }
        return true;
    }

    @Override
    public boolean loginByUser() {
        return userPin.equals(dongle.getUserPin());
    }

    @Override
    public void close() {
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
    }

    @Override
    public void modifyAdminPin(String adminPin) {
        dongle.setAdminPin(adminPin);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
    }

    @Override
    public void modifyUserPin(String userPin) {
        dongle.setUserPin(userPin);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
    }

    @Override
    public byte[] readShareMemory() {
        return dongle.getShareMemory();
    }

    @Override
    public boolean writeShareMemory(byte[] memoryData) {
        dongle.setShareMemory(memoryData);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
        return true;
    }

    @Override
    public byte[] readData() {
        return dongle.getData();
    }

    @Override
    public byte[] readAdminData() {
        return dongle.getAdminData();
    }

    @Override
    public boolean writeData(byte[] data) {
        dongle.setData(data);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
        return true;
    }

    @Override
    public boolean writeAdminData(byte[] data) {
        dongle.setAdminData(data);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
        return true;
    }

    @Override
    public DataFileAttribute[] listDataFiles() {
        return dongle.getDataFiles().toArray(new DataFileAttribute[0]);
    }

    @Override
    public void createFile(PriKeyFileAttribute fileAttr) {
        dongle.getPriKeyFiles().add(fileAttr);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
    }

    @Override
    public void createFile(DataFileAttribute fileAttr) {
        dongle.getDataFiles().add(fileAttr);
        LicenseUtils.writeObject(FILE_DONGLE, dongle);
    }

    @Override
    public void writeFile(short fileId, int fileType, byte[] data) {
        dongle.getFiles().put(fileId, data);
    }

    @Override
    public byte[] readFile(short fileId, int length) {
        return dongle.getFiles().get(fileId);
    }

    @Override
    public void deleteFile(short fileId, int fileType) {
        dongle.getFiles().remove(fileId);
        if (fileType == ArmDongle.FILE_DATA) {
            Iterator<DataFileAttribute> itr = dongle.getDataFiles().iterator();
            while (itr.hasNext()) {
                DataFileAttribute dfa = itr.next();
                if (dfa.fileId == fileId) {
                    itr.remove();
                    return;
                }
            }
        } else if (fileType == ArmDongle.FILE_PRIKEY_RSA) {
            Iterator<PriKeyFileAttribute> itr = dongle.getPriKeyFiles().iterator();
            while (itr.hasNext()) {
                PriKeyFileAttribute pfa = itr.next();
                if (pfa.fileId == fileId) {
                    itr.remove();
                    return;
                }
            }
        }
    }

    @Override
    public byte[] rsaPriEncode(byte[] data) {
        return data;
    }

    @Override
    public byte[] rsaPriDecode(byte[] data) {
        return data;
    }

    @Override
    public byte[] rsaPubEncode(byte[] data) {
        return data;
    }

    @Override
    public byte[] rsaPubDecode(byte[] data) {
        return data;
    }

    @Override
    public DongleInfo getBaseInfo() {
        return dongle.getDongleInfo();
    }

    @Override
    public void setUserPin(String userPin) {
        super.userPin = userPin;
    }

    @Override
    public void setAdminPin(String adminPin) {
        super.adminPin = adminPin;
    }

}
