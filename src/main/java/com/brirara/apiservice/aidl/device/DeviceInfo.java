/*
 * Holds a device's identifying and version strings plus an integer mode, and carries them between
 * Android processes as a Parcelable. writeToParcel writes the thirteen strings and then the int in
 * one fixed order. CREATOR.createFromParcel reads them back in that same order through the
 * setters, so the two sequences must always be edited together or every later field shifts into
 * the wrong slot. The getters and setters only read and write the fields, without checks.
 */
package com.brirara.apiservice.aidl.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
    private String serialNo;

    private String psamId;

    private String model;

    private String manufacture;

    private String imsi;

    private String imei;

    private String iccid;

    private String romVersion;

    private String androidKernelVersion;

    private String androidOSVersion;

    private String hardwareVersion;

    private String firmwareVersion;

    private String hardWareSn;

    /**
     * Written last in the parcel, as the only non-string field.
     */
    private int mode;

    /**
     * Rebuilds an instance from a parcel made by writeToParcel: the first string read becomes
     * serialNo, the thirteenth becomes hardWareSn, and the final int becomes mode.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel parcel) {
            DeviceInfo item = new DeviceInfo();
            item.setSerialNo(parcel.readString());
            item.setPsamId(parcel.readString());
            item.setModel(parcel.readString());
            item.setManufacture(parcel.readString());
            item.setIMSI(parcel.readString());
            item.setIMEI(parcel.readString());
            item.setICCID(parcel.readString());
            item.setRomVersion(parcel.readString());
            item.setAndroidKernelVersion(parcel.readString());
            item.setAndroidOSVersion(parcel.readString());
            item.setHardwareVersion(parcel.readString());
            item.setFirmwareVersion(parcel.readString());
            item.setHardWareSn(parcel.readString());
            // Must stay the last read, matching the writeInt that ends writeToParcel.
            item.setMode(parcel.readInt());
            return item;
        }

        // Returns an array of the given size whose slots are all null, as Parcelable needs when
        // unmarshalling arrays.
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors or other special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; this order is the wire format, and null strings are written
     * and read back as null by Parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(serialNo);
        parcel.writeString(psamId);
        parcel.writeString(model);
        parcel.writeString(manufacture);
        parcel.writeString(imsi);
        parcel.writeString(imei);
        parcel.writeString(iccid);
        parcel.writeString(romVersion);
        parcel.writeString(androidKernelVersion);
        parcel.writeString(androidOSVersion);
        parcel.writeString(hardwareVersion);
        parcel.writeString(firmwareVersion);
        parcel.writeString(hardWareSn);
        parcel.writeInt(mode);
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getPsamId() {
        return psamId;
    }

    public void setPsamId(String psamId) {
        this.psamId = psamId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacture() {
        return manufacture;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    /**
     * The accessors for imsi, imei and iccid use upper-case names (getIMSI, setIMEI, getICCID),
     * unlike the other fields.
     */
    public String getIMSI() {
        return imsi;
    }

    public void setIMSI(String imsi) {
        this.imsi = imsi;
    }

    public String getIMEI() {
        return imei;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    public String getICCID() {
        return iccid;
    }

    public void setICCID(String iccid) {
        this.iccid = iccid;
    }

    public String getRomVersion() {
        return romVersion;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public String getAndroidKernelVersion() {
        return androidKernelVersion;
    }

    public void setAndroidKernelVersion(String androidKernelVersion) {
        this.androidKernelVersion = androidKernelVersion;
    }

    public String getAndroidOSVersion() {
        return androidOSVersion;
    }

    public void setAndroidOSVersion(String androidOSVersion) {
        this.androidOSVersion = androidOSVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getHardWareSn() {
        return hardWareSn;
    }

    public void setHardWareSn(String hardWareSn) {
        this.hardWareSn = hardWareSn;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
