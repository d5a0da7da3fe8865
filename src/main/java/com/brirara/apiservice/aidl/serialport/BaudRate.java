/*
 * Integer codes naming serial-port baud rates; codes 5 to 7 are not in rising speed order (14400,
 * 28800, 19200).
 */
package com.brirara.apiservice.aidl.serialport;

public interface BaudRate {
    
    int BPS_1200 = 1;

    int BPS_2400 = 2;

    int BPS_4800 = 3;

    int BPS_9600 = 4;

    int BPS_14400 = 5;

    int BPS_28800 = 6;

    int BPS_19200 = 7;

    int BPS_57600 = 8;

    int BPS_115200 = 9;

    int BPS_38400 = 10;

    int BPS_3000000 = 11;
}
