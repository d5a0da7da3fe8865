/*
 * Trims a hex DOL to its leading well-formed entries, walking entry boundaries with
 * TLVDataList.tagEnd.
 */
package com.alnolix.lar.larlib;

/**
 * Data object lists (DOL): a sequence of tag and one-byte length entries, as hex text.
 */
public class DOLUtil {

    /**
     * Keeps the leading well-formed entries of a DOL and drops what follows them, such as the zero
     * padding of a table field: "9F3704" followed by zeros gives "9F3704". An entry is well formed
     * when its tag does not start with a 00 byte and its tag and length byte are complete.
     *
     * @return the hex text of the kept entries, "" when there are none
     */
    public static String removeInvalid(String dol) {
        byte[] data = BytesUtil.hexString2Bytes(dol);
        int valid = 0;
        // A 00 byte where a tag would begin ends the walk. tagEnd plus 1 steps over the tag and
        // its length byte, since DOL entries carry no value. Example: "9F" alone gives end 3, past
        // the 1 byte, so the result is "".
        while (valid < data.length && data[valid] != 0) {
            int end = TLVDataList.tagEnd(data, valid) + 1;
            if (end > data.length) {
                break;
            }
            valid = end;
        }
        // Two hex digits per kept byte.
        return dol.substring(0, 2 * valid);
    }
}
