/*
 * A positional field of one fixed width, built by the factories with an optional pad function and
 * an optional id. parse reads up to the data's capacity, pads a short read when a pad is set, and
 * returns where it stopped. render writes the data, padded on a copy. find lets
 * Format.getFieldById locate the field by its id.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;

/**
 * A field of exactly the data's capacity. With a pad char the free positions are padded when
 * rendering, and an input that ends before the field fills it with the pad char. Without one the
 * content is written as it is, and parsing needs the whole field.
 */
public class FixedField extends FormatField {

    private final BodyData data;
    /**
     * Null when no pad char was given.
     */
    private final FormatFunction pad;
    /**
     * Null unless the field was built with field(data, id).
     */
    private final String id;

    private FixedField(BodyData data, FormatFunction pad, String id) {
        this.data = data;
        this.pad = pad;
        this.id = id;
    }

    public static FixedField field(BodyData data) {
        return new FixedField(data, null, null);
    }

    public static FixedField field(BodyData data, char pad) {
        return new FixedField(data, padding(data, pad), null);
    }

    /** Same as field(data, pad): the side comes from the data type. */
    public static FixedField field(char pad, BodyData data) {
        return field(data, pad);
    }

    /** A field that Format.getFieldById finds by this id. */
    public static FixedField field(BodyData data, String id) {
        return new FixedField(data, null, id);
    }

    @Override
    public BodyData getData() {
        return data;
    }

    @Override
    int parse(String input, int pos) {
        int end = Math.min(input.length(), pos + data.capacity());
        if (pad == null) {
            // The result is discarded; the call only throws when fewer than capacity characters
            // are left.
            take(input, pos, data.capacity());
        }
        // With a pad, input that ends early keeps what there is. Example: A(5) with pad ' ' and
        // input "AB" takes "AB", and the parse-direction pad fills the rest.
        data.overrideBytes(bytes(input.substring(pos, end)));
        if (pad != null && data.remaining() > 0) {
            apply(pad, FormatDirection.PARSE, data);
        }
        // A short read returns the input length, so the fields after it see nothing left.
        return end;
    }

    @Override
    void render(StringBuilder out) {
        out.append(text(data, pad));
    }

    @Override
    FormatField copy() {
        // Data and pad are cloned, so a copy parses into its own objects.
        return new FixedField(data.clone(), pad == null ? null : pad.clone(), id);
    }

    @Override
    FormatField find(String id) {
        return id.equals(this.id) ? this : null;
    }
}
