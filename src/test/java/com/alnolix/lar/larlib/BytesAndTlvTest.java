/*
 * Covers larlib's byte helpers. These are TLV encoding with BER tags and lengths, splitting tag
 * lists, trimming DOLs, packing BCD, hex and text conversion, and reading the PAN and expiry date
 * from magnetic-stripe track data. Each test builds its input inline and compares against fixed
 * strings or byte arrays.
 */
package com.alnolix.lar.larlib;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BytesAndTlvTest {

    @Test
    public void tlvWritesTagBerLengthAndValue() {
        TLVDataList list = new TLVDataList();
        list.addTLV(TLVData.fromData("9C", new byte[]{0x00}));
        list.addTLV(TLVData.fromData("9F02", BytesUtil.ascii2Bcd("1500")));
        assertEquals("9C0100" + "9F0202" + "1500", list.toString());
        // A four-byte tag such as DF918108 is written whole, followed by a one-byte length.
        assertEquals("DF9181080101", TLVData.fromData("DF918108", new byte[]{1}).toString());

        byte[] value = new byte[128];
        Arrays.fill(value, (byte) 0xAB);
        TLVData long1 = TLVData.fromData("DF91810B", value);
        assertEquals(128, long1.getLength());
        // A length of 128 needs the BER long form 81 80; a length of 256 takes two length bytes,
        // 82 01 00.
        assertEquals("DF91810B8180" + BytesUtil.bytes2HexString(value), long1.toString());
        assertEquals("71820100", TLVData.fromData("71", new byte[256]).toString().substring(0, 8));
    }

    @Test
    public void tagListSplitsBerTagsIntoAChangeableList() {
        // A tag continues past its first byte when the low five bits are all set, as with 9F, DF
        // and 5F, and past later bytes while the high bit is set. The returned list accepts
        // addAll.
        List<String> tags = TLVDataList.tagList(BytesUtil.hexString2Bytes("9F025ADF9181085F2A82"));
        assertEquals(Arrays.asList("9F02", "5A", "DF918108", "5F2A", "82"), tags);
        tags.addAll(TLVDataList.tagList(new byte[]{(byte) 0x95}));
        assertEquals("95", tags.get(5));
    }

    @Test
    public void removeInvalidKeepsTheLeadingEntriesOfADol() {
        // Trailing zeros are not DOL entries and are dropped.
        assertEquals("9F37049F0206", DOLUtil.removeInvalid("9F37049F0206" + "0000000000000000000000000000"));
        // an entry cut short ends the DOL
        assertEquals("9F3704", DOLUtil.removeInvalid("9F37049F02"));
        // Input made only of zeros gives an empty string, not null.
        assertEquals("", DOLUtil.removeInvalid("0000000000"));
    }

    @Test
    public void bcdPacksDigitsWithALeadingZeroForAnOddCount() {
        // Three digits are packed as "0123", with a leading zero nibble.
        assertArrayEquals(new byte[]{0x01, 0x23}, BytesUtil.ascii2Bcd("123"));
        assertArrayEquals(new byte[]{0x00, 0x00, 0x15, 0x00}, BytesUtil.ascii2Bcd("00001500"));
    }

    @Test
    public void hexAndTextConversions() {
        // Lowercase hex is accepted and the output is uppercase.
        assertEquals("0AFF7F", BytesUtil.bytes2HexString(BytesUtil.hexString2Bytes("0aff7f")));
        assertNull(BytesUtil.bytes2HexString(null));
        assertEquals("JOHN/DOE", BytesUtil.hex2ascii("4A4F484E2F444F45"));
        assertEquals("1", BytesUtil.fromBytes(BytesUtil.toBytes("1")));
    }

    @Test
    public void panComesFromEachTrackLayout() {
        // Track 1 takes the digits between B and ^. Track 2 takes the digits before "=", with or
        // without the sentinels. The track 3 form drops two digits after ";".
        assertEquals("4111111111111111",
                StringUtils.extractPAN("%B4111111111111111^DOE/JOHN^2512101?", 1));
        assertEquals("5500000000000004", StringUtils.extractPAN(";5500000000000004=2512101?", 2));
        assertEquals("5500000000000004", StringUtils.extractPAN("5500000000000004=2512101", 2));
        assertEquals("6011000000000012",
                StringUtils.extractPAN(";016011000000000012=7860000000000000000?", 3));
        assertNull(StringUtils.extractPAN(null, 2));
        // Without a field separator there is no PAN and null is returned.
        assertNull(StringUtils.extractPAN("4111111111111111", 2));
    }

    @Test
    public void expirationIsTheLastDayOfTheTrackMonth() {
        // The YYMM after "=" becomes YYMMDD on the month's last day: 29 for February 2024, a leap
        // year, and 30 for November.
        assertEquals("240229", StringUtils.extractExpiration("4111111111111111=2402101"));
        assertEquals("251130", StringUtils.extractExpiration("4111111111111111=2511101"));
        assertNull(StringUtils.extractExpiration(""));
    }
}
