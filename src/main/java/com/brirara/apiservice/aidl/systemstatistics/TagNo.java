package com.brirara.apiservice.aidl.systemstatistics;

/**
 * tag No.
 */
public interface TagNo {

    /**
     * Magnetic
     */
    int MAG_CARD = 0x03;

    /**
     * IC
     */
    int IC_CARD = 0x04;

    /**
     * RF
     */
    int RF_CARD = 0x05;

    /**
     * PIN pad
     */
    int PINPAD = 0x06;

    /**
     * printer
     */
    int PRINTER = 0x07;

    /**
     * modem
     */
    int MODOM = 0x08;

    /**
     * Wireless
     */
    int WIRELESS = 0x09;

    /**
     * Ethernet
     */
    int ETHERNET = 0x0a;

    /**
     * wifi
     */
    int WIFI = 0x0b;

    /**
     * gps
     */
    int GPS = 0x0c;

    /**
     * scanner
     */
    int SCANNER = 0x0d;

    /**
     * Battery
     */
    int BATTERY = 0x11;

    /**
     * system software
     */
    int SYSTEM_SOFTWARE = 0x12;

    /**
     * TMS
     */
    int TMS = 0x13;

    /**
     * algorithm
     */
    int ALGORITHM = 0x14;

    /**
     * Camera
     */
    int CAMERA = 0x16;
    /**
     * Bluetooth
     */
    int BLUETOOTH = 0x1a;
    /**
     * cash box
     */
    int CASHBOX = 0X1E;
}
