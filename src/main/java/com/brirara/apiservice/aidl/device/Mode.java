/*
 * Integer device-state codes 0 to 3: produce, normal, repair and mockup.
 */
package com.brirara.apiservice.aidl.device;

public interface Mode {
    int PRODUCE_STATE = 0;
    int NORMAL_STATE = 1;
    int REPAIR_STATE = 2;
    int MOCKUP_STATE = 3;
}
