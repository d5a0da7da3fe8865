/*
 * Collects TLVData objects and renders them as one hex string in insertion order. It also holds
 * BER tag parsing: tagEnd finds where a tag ends, tagList splits a tag list with it, and DOLUtil
 * reuses tagEnd to walk DOL entries.
 */
package com.alnolix.lar.larlib;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of TLV data objects whose toString() is their hex texts one after the other.
 */
public class TLVDataList {

    private final List<TLVData> list = new ArrayList<>();

    public void addTLV(TLVData data) {
        list.add(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (TLVData data : list) {
            out.append(data);
        }
        return out.toString();
    }

    /**
     * Splits a tag list (tags only, no lengths) into its BER tags: a first byte with the low five
     * bits set is followed by more tag bytes, each but the last with bit 8 set. {0x9F, 0x02, 0x5A}
     * gives ["9F02", "5A"].
     *
     * @return a new list, which the caller may change
     */
    public static List<String> tagList(byte[] tagListBytes) {
        List<String> tags = new ArrayList<>();
        int i = 0;
        while (i < tagListBytes.length) {
            int end = tagEnd(tagListBytes, i);
            // A tag cut short at the end makes end pass the array length, so the copy reaches past
            // the array and throws.
            byte[] tag = new byte[end - i];
            System.arraycopy(tagListBytes, i, tag, 0, tag.length);
            tags.add(BytesUtil.bytes2HexString(tag));
            i = end;
        }
        return tags;
    }

    /**
     * The index after the BER tag starting at i. It may be past the end of data when the tag is
     * cut short.
     */
    static int tagEnd(byte[] data, int i) {
        // Example: for {0xDF, 0x81, 0x05}, 0xDF has its low five bits set, 0x81 has bit 8 so the
        // walk goes on, and 0x05 ends it, giving i + 3. The index i must lie within data, or the
        // first read throws.
        if ((data[i++] & 0x1F) == 0x1F) {
            while (i < data.length && (data[i] & 0x80) != 0) {
                i++;
            }
            // Steps past the last tag byte, whose bit 8 is clear; the array bound stops the loop
            // early on a cut tag.
            i++;
        }
        return i;
    }
}
