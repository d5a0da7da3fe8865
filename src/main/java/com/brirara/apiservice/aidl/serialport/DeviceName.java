/*
 * String constants naming serial devices; each value is the same text as its constant's name.
 */
package com.brirara.apiservice.aidl.serialport;

public interface DeviceName {
    
    /**
     * The device name.
     */
    String USBH = "USBH";
    String USBD = "USBD";
    String USB_CDC_ACM = "USB_CDC_ACM";
    String ttyUSB0 = "ttyUSB0";
    String ttyACM1 = "ttyACM1";
    String COM1 = "COM1";
    String COM2 = "COM2";
}
