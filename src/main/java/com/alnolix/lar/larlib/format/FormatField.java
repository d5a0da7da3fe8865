/*
 * Base of the field tree. Each subclass implements parse, render and copy, and shares the static
 * helpers here for reading input, padding data and writing numbers. Parsing passes a position from
 * field to field, and rendering appends to one builder. When rendering, padding works on a copy,
 * so the field's data stays unchanged. In the parse direction, padding changes the field's own
 * data.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.BodyData;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.alnolix.lar.larlib.format.function.FunctionPad;
import com.alnolix.lar.larlib.format.function.SideFunction;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One part of a positional text format. A field parses its part of an input into its data and
 * renders its data back as text.
 */
public abstract class FormatField {

    /** The data this field holds, null when it has none of its own. */
    public BodyData getData() {
        return null;
    }

    /**
     * Parses the field from input at pos into its data.
     *
     * @return the position after the field
     * @throws IllegalArgumentException when the input ends before a field that has no pad char
     */
    abstract int parse(String input, int pos);

    /** Appends the field's text to out. */
    abstract void render(StringBuilder out);

    /** A copy with its own data objects, as a repetition of a template needs. */
    abstract FormatField copy();

    /** The field that carries the id, this one or one inside it; null when none does. */
    FormatField find(String id) {
        return null;
    }

    /** The first of the fields that carries the id, or holds one that does; null when none. */
    static FormatField find(List<FormatField> fields, String id) {
        // Depth-first: each field searches itself and its children before the next field is tried.
        for (FormatField field : fields) {
            FormatField found = field.find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The pad function of a data type: numbers and hex are right-aligned (pad before),
     * alphanumerics left-aligned (pad after).
     */
    static FormatFunction padding(BodyData data, char pad) {
        // Only DataAlphaNumeric gets the pad after the text; every other type gets it before.
        return FunctionPad.pad(pad).side(data instanceof DataAlphaNumeric
                ? SideFunction.SUFFIX : SideFunction.PREFIX);
    }

    /** Runs the function on the body, in the given direction. */
    static void apply(FormatFunction function, FormatDirection direction, BodyData body) {
        // The buffer wraps a copy of the current content, so the function changes the body only
        // through its bodyData argument.
        function.exec(ByteBuffer.wrap(body.returnBytes()), direction, body);
    }

    /** The data as text, padded on a copy when a pad function is given, so the data stays as is. */
    static String text(BodyData data, FormatFunction pad) {
        // A full body, or a missing pad, renders as it is without a copy.
        if (pad != null && data.remaining() > 0) {
            data = data.clone();
            apply(pad, FormatDirection.RENDER, data);
        }
        // ISO-8859-1 maps each byte to one char, so the text has as many characters as the content
        // has bytes.
        return new String(data.returnBytes(), StandardCharsets.ISO_8859_1);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The n characters at pos; throws when the input ends before them. */
    static String take(String input, int pos, int n) {
        // Example: input of 5 characters with pos 3 and n 4 throws, since only 2 characters
        // remain.
        if (input.length() - pos < n) {
            throw new IllegalArgumentException("input of " + input.length()
                    + " characters ends before a field of " + n + " at " + pos);
        }
        return input.substring(pos, pos + n);
    }

    /** The number zero-padded to the given width. */
    static String digits(int value, int width) {
        return DataNumber.N(width).putInt(value).getString();
    }
}
