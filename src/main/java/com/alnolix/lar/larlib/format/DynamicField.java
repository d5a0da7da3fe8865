/*
 * Parses and renders a length-prefixed hex field: a DataNumber holds the count and a DataHex holds
 * the data. parse reads the count first to learn how much data follows. For output, set the size,
 * call build() to create empty data, then fill it. render writes the size value as held, so size
 * and data must be set in step. copy clones both, so template repetitions do not share them.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * A size field followed by hex data as long as the size says. The size counts bytes, so the data
 * has twice as many hex digits, unless the field is built to count characters.
 */
public class DynamicField extends FormatField {

    private final DataNumber size;
    private final boolean bytes;
    private DataHex data;

    /** The size counts bytes: size 3 means 6 hex digits. */
    public DynamicField(DataNumber size) {
        this(size, true);
    }

    /**
     * @param bytes true when the size counts bytes, false when it counts characters
     */
    public DynamicField(DataNumber size, boolean bytes) {
        this.size = size;
        this.bytes = bytes;
    }

    /** The data parsed or built so far, null before either. */
    @Override
    public DataHex getData() {
        return data;
    }

    /**
     * Makes empty data as long as the current size value says (0 when it was never set), so that
     * build().getData().putBytes(...) fills it.
     */
    public DynamicField build() {
        Integer n = size.getInt();
        data = DataHex.H(length(n == null ? 0 : n));
        return this;
    }

    private int length(int n) {
        // Example: size 3 gives 6 characters when counting bytes, and 3 otherwise.
        return bytes ? 2 * n : n;
    }

    @Override
    int parse(String input, int pos) {
        // The count takes its whole capacity in characters; input ending sooner throws.
        size.overrideBytes(bytes(take(input, pos, size.capacity())));
        pos += size.capacity();
        int n = length(size.getInt());
        // A new DataHex per parse gives a capacity that matches the size just read. Example: with
        // a 3-character size, "002ABCD" reads 2, takes "ABCD" and returns pos 7.
        data = DataHex.H(n);
        data.overrideBytes(bytes(take(input, pos, n)));
        return pos + n;
    }

    @Override
    void render(StringBuilder out) {
        // The size is zero-padded to its capacity on a copy. Null data, before build or parse,
        // leaves only the size.
        out.append(text(size, padding(size, '0')));
        if (data != null) {
            out.append(data.getString());
        }
    }

    @Override
    FormatField copy() {
        DynamicField copy = new DynamicField((DataNumber) size.clone(), bytes);
        copy.data = data == null ? null : (DataHex) data.clone();
        return copy;
    }
}
