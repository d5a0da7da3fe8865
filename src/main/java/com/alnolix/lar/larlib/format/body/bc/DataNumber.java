/*
 * Holds a fixed-width field of decimal digits and converts it to and from an int. putInt writes
 * the decimal text through the inherited putString and then zero-pads the same field, and that
 * order is what right-aligns the digits. Instances come only from N, which passes the digit count
 * on as the field width.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.function.FunctionPad;

/**
 * Decimal digits, N(n). Right-aligned: a pad fills the free positions before the digits.
 */
public class DataNumber extends DataString {

    private DataNumber(int digits) {
        super(digits);
    }

    public static DataNumber N(int digits) {
        return new DataNumber(digits);
    }

    /**
     * The content read as a decimal number, null when the field is empty.
     */
    public Integer getInt() {
        String s = getString();
        // An empty field gives null rather than 0; content that is not a decimal int makes
        // Integer.valueOf throw NumberFormatException.
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    /**
     * Writes the number zero-padded to the width: 7 in N(3) gives "007".
     */
    public DataNumber putInt(int value) {
        putString(String.valueOf(value));
        // The pad runs after the write, so the digits are already in place and only the positions
        // before them are filled.
        FunctionPad.pad('0').exec(this);
        return this;
    }
}
