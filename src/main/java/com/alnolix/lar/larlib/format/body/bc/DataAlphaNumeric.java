/*
 * An A(n) alphanumeric body, whose type makes FormatField.padding put pad chars after the text.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * Alphanumeric text, A(n) with n characters. Left-aligned: a pad fills the free positions after the
 * text.
 */
public class DataAlphaNumeric extends DataString {

    private DataAlphaNumeric(int chars) {
        super(chars);
    }

    public static DataAlphaNumeric A(int chars) {
        return new DataAlphaNumeric(chars);
    }

    /**
     * Calls the inherited putString and returns this subtype, so calls can be chained on it.
     */
    @Override
    public DataAlphaNumeric putString(String s) {
        super.putString(s);
        return this;
    }
}
