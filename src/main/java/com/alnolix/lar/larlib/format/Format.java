/*
 * A composite field that holds an ordered list of child fields and forwards parse, render, copy
 * and find to each child in that order. parse threads the position through the children. feed and
 * toString are the entry points. getFieldById searches depth-first, and the first match wins.
 */
package com.alnolix.lar.larlib.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sequence of fields: feed() parses an input into the fields' data in order, and toString()
 * renders them in the same order. A Format is itself a field, so formats nest.
 */
public class Format extends FormatField {

    private final List<FormatField> fields;

    public Format(FormatField... fields) {
        // The varargs array is copied into a new list, so later changes to the caller's array
        // leave the format as it was.
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    /**
     * Parses the input into the fields. Characters after the last field are ignored.
     *
     * @throws IllegalArgumentException (or another unchecked exception) on malformed input
     */
    public void feed(String input) {
        // Starts at position 0 and discards the end position.
        parse(input, 0);
    }

    /** The field set up with this id (FixedField.field(data, id)), also inside nested fields. */
    public FormatField getFieldById(String id) {
        return find(id);
    }

    @Override
    int parse(String input, int pos) {
        for (FormatField field : fields) {
            // Each field starts where the previous one stopped.
            pos = field.parse(input, pos);
        }
        return pos;
    }

    @Override
    void render(StringBuilder out) {
        for (FormatField field : fields) {
            field.render(out);
        }
    }

    @Override
    FormatField copy() {
        FormatField[] copies = new FormatField[fields.size()];
        for (int i = 0; i < copies.length; i++) {
            // A deep copy through each child's copy, so the new format has its own data objects.
            copies[i] = fields.get(i).copy();
        }
        return new Format(copies);
    }

    @Override
    FormatField find(String id) {
        return find(fields, id);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        render(out);
        return out.toString();
    }
}
