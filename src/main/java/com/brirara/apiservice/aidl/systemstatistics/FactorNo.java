package com.brirara.apiservice.aidl.systemstatistics;

/**
 * Factor numbers are unique only within one nested interface, and the same values recur across
 * them: 0x01 is both Algorithm.CLEAR_WARNING_TIMES and Printer.OVER_HEAT_TIMES, and 0x05 is
 * APDU_FAIL_TIMES in both RFCard and IC_CARD. A factor number alone therefore does not identify a
 * counter; it must be paired with its module, and the nested names match TagNo constants such as
 * PRINTER and RF_CARD. The numbering has gaps: RFCard and IC_CARD start at 0x03, MagCard skips
 * 0x08, and TMS defines none. The values should not be treated as contiguous or used as array
 * indexes.
 */
public interface FactorNo {

    /**
     * Factor No. for TMS
     */
    public interface TMS {
    }

    /**
     * Factor No. for Algorithm
     */
    public interface Algorithm {
        /**
         * the time of clearance warning
         */
        int CLEAR_WARNING_TIMES = 0x01;
    }

    /**
     * Factor No. for Printer
     */
    public interface Printer {
        /**
         * the times of over heat
         */
        int OVER_HEAT_TIMES = 0x01;
        /**
         * the times of low temperature
         */
        int LOW_TEMPERATURE_TIMES = 0x02;
        /**
         * the steps of motor running
         */
        int MOTOR_PRINT_STEPS = 0x03;
    }

    /**
     * Factor No. for PIN pad
     */
    public interface Pinpad {
        /**
         * the attempt times of offline encipher PIN
         */
        int OFFLINE_PIN_INPUT_TIMES = 0x01;
        /**
         * the attempt times of online encipher PIN
         */
        int ONLINE_PIN_INPUT_TIMES = 0x02;
        /**
         * the times of injecting key
         */
        int KEY_LOAD_TIMES = 0x03;
        /**
         * group number of all injected keys
         */
        int KEY_GROUP_NUMBER = 0x04;
        /**
         * the times of non-pin input attempt (only including idle start or the keys
         * pressed after the PIN input panel loaded)
         */
        int NON_PIN_INPUT_TIEMS = 0x05;
        /**
         * Pin pad hardware status, only if it is normal, other modules can be used
         */
        int PINPAD_STATUS = 0x06;
    }

    /**
     * Factor ID for RF card
     */
    public interface RFCard {
        /**
         * the successful times of activating
         */
        int ACTIVE_SUCC_TIMES = 0x03;
        /**
         * the failure times of activating
         */
        int ACTIVE_FAIL_TIMES = 0x04;
        /**
         * the failure times of transceiving
         */
        int APDU_FAIL_TIMES = 0x05;
        /**
         * RFIC hardware status, only if it is normal, other modules can be used
         */
        int RF_MODULE_STATUS = 0x06;
    }

    /**
     * Factor ID for IC card
     */
    public interface IC_CARD {
        /**
         * the successful times of powering up
         */
        int POWER_UP_SUCC_TIMES = 0x03;
        /**
         * the failure times of powering up
         */
        int POWER_UP_FAIL_TIMES = 0x04;
        /**
         * the failure times of transceiving
         */
        int APDU_FAIL_TIMES = 0x05;
    }
    /**
     * Factor ID for Magnetic card
     */
    public interface MagCard {
        /**
         * Total swipe times
         */
        int TOTAL_SWIPE_TIMES = 0x01;
        /**
         * the successful times of reading track 1
         */
        int TRACK1_SUCC_TIMES = 0x02;
        /**
         * the failure times of reading track 1
         */
        int TRACK1_FAIL_TIMES = 0x03;
        /**
         * the successful times of reading track 2
         */
        int TRACK2_SUCC_TIMES = 0x04;
        /**
         * the failure times of reading track 2
         */
        int TRACK2_FAIL_TIMES = 0x05;
        /**
         * the successful times of reading track 3
         */
        int TRACK3_SUCC_TIMES = 0x06;
        /**
         * the failure times of reading track 3
         */
        int TRACK3_FAIL_TIMES = 0x07;
        /**
         * Magnetic hardware status, only if it is normal, other modules can be used
         */
        int MAG_MODULE_STATUS = 0x09;
    }
}
