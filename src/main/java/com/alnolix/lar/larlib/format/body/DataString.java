/*
 * A text view of a BodyData: putString replaces the content with ISO-8859-1 bytes, and getString
 * reads them back.
 */
package com.alnolix.lar.larlib.format.body;

import java.nio.charset.StandardCharsets;

/**
 * Text content, one ISO-8859-1 byte per character.
 */
public class DataString extends BodyData {

    protected DataString(int capacity) {
        super(capacity);
    }

    /**
     * Replaces the content with the text. A null text leaves the field empty.
     */
    public DataString putString(String s) {
        // Text longer than the capacity throws BufferOverflowException. Characters outside
        // ISO-8859-1 become '?'.
        overrideBytes(s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1));
        return this;
    }

    /** The current content as text, including any leading zeros or padding it holds. */
    public String getString() {
        return new String(returnBytes(), StandardCharsets.ISO_8859_1);
    }
}
