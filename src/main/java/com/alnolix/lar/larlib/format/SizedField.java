/*
 * A length-prefixed field in one of two modes, chosen by factory. One mode writes a decimal
 * character count, then content padded to capacity. The other writes a 3-digit byte count, then
 * exactly that many bytes as hex. parse reads the count, then the content. render recomputes the
 * count from the data, so the prefix matches the content held.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.body.bc.DataHex;

/**
 * A field preceded by the length of its content, in decimal.
 */
public class SizedField extends FormatField {

    private final BodyData data;
    private final FormatFunction pad;
    /**
     * The number of characters in the length prefix.
     */
    private final int digits;
    /** True when the size counts bytes and the content is their hex text. */
    private final boolean hex;

    private SizedField(BodyData data, FormatFunction pad, int digits, boolean hex) {
        this.data = data;
        this.pad = pad;
        this.digits = digits;
        this.hex = hex;
    }

    /**
     * The content length with as many digits as the capacity has (A(19) and A(76) take 2, A(104)
     * takes 3), then the content padded to the whole capacity: "16" + 16 characters + 3 pad chars
     * for A(19). Parsing reads the whole capacity and keeps the first length characters.
     */
    public static SizedField fieldWithSize(BodyData data, char pad) {
        // The prefix width is the number of decimal digits in the capacity: 19 has 2 and 104 has
        // 3.
        return new SizedField(data, padding(data, pad), String.valueOf(data.capacity()).length(), false);
    }

    /**
     * A 3-digit byte count, then exactly that many bytes as hex text: "002" + "ABCD".
     */
    public static SizedField fieldHexDynamic(DataHex data) {
        return new SizedField(data, null, 3, true);
    }

    @Override
    public BodyData getData() {
        return data;
    }

    @Override
    int parse(String input, int pos) {
        int size = Integer.parseInt(take(input, pos, digits));
        pos += digits;
        if (hex) {
            // Example: "002ABCD" gives size 2, takes "ABCD" and returns pos + 4. A size beyond the
            // data's capacity makes overrideBytes throw BufferOverflowException.
            data.overrideBytes(bytes(take(input, pos, 2 * size)));
            return pos + 2 * size;
        }
        data.overrideBytes(bytes(take(input, pos, size)));
        // Skips the padding after the content, and stops at the input's end when the input is
        // shorter than the capacity.
        return Math.min(input.length(), pos + data.capacity());
    }

    @Override
    void render(StringBuilder out) {
        int size = data.returnBytes().length;
        // In hex mode, 4 content characters give a count of 2.
        out.append(digits(hex ? size / 2 : size, digits));
        out.append(text(data, pad));
    }

    @Override
    FormatField copy() {
        return new SizedField(data.clone(), pad == null ? null : pad.clone(), digits, hex);
    }
}
