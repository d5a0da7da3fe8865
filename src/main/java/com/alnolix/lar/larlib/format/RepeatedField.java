/*
 * Parses a count, then that many repetitions of a template, each a new Format made of fresh
 * template copies and kept in getFields. render writes the number of repetitions held, not the
 * parsed count, so adding to or removing from the live getFields list changes the written count.
 * find searches only the parsed repetitions, so ids inside the template are found only after a
 * feed.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A count, then that many repetitions of a template. Each repetition parsed is a Format of its
 * own, built from copies of the template with their own data objects.
 */
public class RepeatedField extends FormatField {

    private final DataNumber count;
    private final FormatField[] template;
    private final List<FormatField> fields = new ArrayList<>();

    public RepeatedField(DataNumber count, FormatField... template) {
        this.count = count;
        this.template = template;
    }

    /** The repetitions parsed by the last feed, one Format each. */
    public List<FormatField> getFields() {
        return fields;
    }

    private FormatField[] copyTemplate() {
        FormatField[] copies = new FormatField[template.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = template[i].copy();
        }
        return copies;
    }

    @Override
    int parse(String input, int pos) {
        count.overrideBytes(bytes(take(input, pos, count.capacity())));
        pos += count.capacity();
        // Clearing keeps repetitions from an earlier feed from adding to this one.
        fields.clear();
        for (int i = 0; i < count.getInt(); i++) {
            // Fresh copies per repetition keep each one's data apart; parsing into the template
            // itself would overwrite the same objects every time.
            Format repetition = new Format(copyTemplate());
            pos = repetition.parse(input, pos);
            fields.add(repetition);
        }
        return pos;
    }

    /** Writes the number of repetitions held, then each of them. */
    @Override
    void render(StringBuilder out) {
        // Example: two repetitions with a 3-character count write "002" first.
        out.append(digits(fields.size(), count.capacity()));
        for (FormatField field : fields) {
            field.render(out);
        }
    }

    @Override
    FormatField copy() {
        // The copy gets the template but not the parsed repetitions.
        return new RepeatedField((DataNumber) count.clone(), copyTemplate());
    }

    @Override
    FormatField find(String id) {
        return find(fields, id);
    }
}
