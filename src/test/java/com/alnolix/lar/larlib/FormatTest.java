/*
 * Covers the larlib format classes that describe fixed-width command layouts. A Format holds
 * FormatFields in order; feed parses a string into the Data objects they wrap, and toString
 * renders them back. field wraps N (digits), A (alphanumeric) or H (hex) data with an optional pad
 * character and id. SizedField and DynamicField put a length before their data, and RepeatedField
 * reads a count and then that many copies of a template. feed writes into the Data instances it
 * was given, so tests keep references to them and read results from those after feeding.
 */
package com.alnolix.lar.larlib;

import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.RepeatedField;
import com.alnolix.lar.larlib.format.SizedField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.junit.Test;

import java.util.Arrays;

import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataHex.H;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The layouts that PinpadProviderAPOS and APOSCardController build and parse. */
public class FormatTest {

    private static String repeat(char c, int n) {
        char[] out = new char[n];
        Arrays.fill(out, c);
        return new String(out);
    }

    /** The GCR input layout of APOSCardController.get. */
    private DataNumber amount = N(12);
    private DataAlphaNumeric cless = A(1);
    /**
     * A two-digit count, then that many copies of a pair of two-digit fields with the ids tableAcq
     * and tableRegId.
     */
    private RepeatedField supported = new RepeatedField(N(2), new FormatField[]{new Format(
            field(N(2), "tableAcq"), field(N(2), "tableRegId"))});
    /**
     * The pad character '1' of the last field is what cless receives when input ends before it.
     */
    private Format gcr = new Format(field(N(2)), field(N(2)), field(amount), field(N(6)),
            field(N(6)), field(N(10)), supported, field('1', cless));

    /** Acquirer, record, amount, date, time and table version of a GCR input. */
    private static final String GCR_HEAD = "01" + "00" + "000000001500" + "240131" + "120000"
            + "0000000001";

    private static int intOf(FormatField repetition, String id) {
        // Each repetition is a Format; getInt returns an Integer, which is null for empty data.
        return ((DataNumber) ((Format) repetition).getFieldById(id).getData()).getInt();
    }

    @Test
    public void showPinInputSplitsAsGetPinReadsIt() {
        DataNumber type = N(1);
        DataNumber key = N(2);
        DataHex ki = H(32);
        DataAlphaNumeric amt = A(19);
        RepeatedField msg = new RepeatedField(N(1), new Format(field(N(2), "min"),
                field(N(2), "max"), field(A(32), "msg")));
        // The amount field reads the two-digit length 16 and then 16 characters, but uses all 19
        // characters, so the three spaces after the digits are skipped.
        new Format(field(type), field(key), field(ki), SizedField.fieldWithSize(amt, ' '), msg)
                .feed("101FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF161234567890123456   10412"
                        + "ENTRE COM O PIN:                ");

        assertEquals(1, (int) type.getInt());
        assertEquals(1, (int) key.getInt());
        assertEquals(repeat('F', 32), ki.getString());
        assertEquals("1234567890123456", amt.getString());
        assertEquals(1, msg.getFields().size());
        Format first = (Format) msg.getFields().get(0);
        assertEquals(4, intOf(first, "min"));
        assertEquals(12, intOf(first, "max"));
        assertEquals("ENTRE COM O PIN:" + repeat(' ', 16),
                ((DataString) first.getFieldById("msg").getData()).getString());
    }

    @Test
    public void getCardInputGivesOneCopyPerSupportedApplication() {
        // A count of "02", two four-digit copies, then cless "0".
        String input = GCR_HEAD + "02" + "0105" + "0207" + "0";
        gcr.feed(input);

        assertEquals("000000001500", amount.getString());
        assertEquals(2, supported.getFields().size());
        assertEquals(1, intOf(supported.getFields().get(0), "tableAcq"));
        assertEquals(5, intOf(supported.getFields().get(0), "tableRegId"));
        assertEquals(2, intOf(supported.getFields().get(1), "tableAcq"));
        assertEquals(7, intOf(supported.getFields().get(1), "tableRegId"));
        assertEquals("0", cless.getString());
        // rendering gives the input back, the repeated field with its count and copies
        assertEquals(input, gcr.toString());
    }

    @Test
    public void inputEndingBeforeAFieldWithAPadCharGivesThatChar() {
        gcr.feed(GCR_HEAD + "01" + "0105");
        assertEquals("1", cless.getString());
        assertEquals(1, supported.getFields().size());
    }

    @Test
    public void inputEndingBeforeAFieldWithoutAPadCharThrows() {
        // the second supported application is cut after its acquirer
        assertThrows(RuntimeException.class,
                () -> gcr.feed(GCR_HEAD + "02" + "0105" + "02"));
        DataNumber key = N(1);
        // Here the input ends before the second one-digit field, which has no pad character, so
        // feed throws.
        assertThrows(RuntimeException.class, () -> new Format(field(N(1)), field(key)).feed("1"));
    }

    @Test
    public void deviceInfoRendersOneHundredCharacters() {
        // The widths 20, 19, 1, 20, 4, 16 and 20 add up to 100, and alphanumeric data is padded
        // with spaces after.
        Format info = new Format(
                field(A(20).putString("INGENICO"), ' '),
                field(A(19).putString("MODEL-X"), ' '),
                field(A(1).putString("C")),
                field(A(20).putString("FW 1.0"), ' '),
                field(A(4).putString("1.08"), ' '),
                field(A(16).putString("002.08 180622"), ' '),
                field(A(20).putString("SN123"), ' '));

        String out = info.toString();
        assertEquals(100, out.length());
        assertEquals("INGENICO" + repeat(' ', 12) + "MODEL-X" + repeat(' ', 12) + "C"
                + "FW 1.0" + repeat(' ', 14) + "1.08" + "002.08 180622   " + "SN123"
                + repeat(' ', 15), out);
    }

    @Test
    public void numbersAndHexPadBeforeAlphanumericsAfter() {
        // The 3 bytes render as 6 hex digits, padded with 14 zeros before them to reach 20.
        DataHex kcv = H(20).putHex(new byte[]{0x12, 0x34, (byte) 0xAB});
        Format out = new Format(field(kcv, '0'), field('0', N(3).putString("7")),
                field(A(4).putString("AB"), '*'));

        // The type decides the side of the padding, not the order of arguments to field: "7"
        // becomes 007, and "AB" is followed by '*' to fill 4.
        assertEquals("00000000000000" + "1234AB" + "007" + "AB**", out.toString());
        // the data keeps its own content; only the output is padded
        assertEquals("1234AB", kcv.getString());
        // putInt alone already fills N(2) with zeros, giving "05".
        assertEquals("05", N(2).putInt(5).getString());
    }

    @Test
    public void sizedFieldsWriteTheLengthThenTheData() {
        Format out = new Format(
                SizedField.fieldWithSize(A(19).putString("1234"), ' '),
                SizedField.fieldWithSize(A(104), ' '),
                SizedField.fieldHexDynamic(H(16).putHex(new byte[]{(byte) 0xAB, (byte) 0xCD})));

        // The width of the size depends on capacity: two digits for A(19) and three for A(104).
        // Both are followed by padded data. The hex dynamic form writes a three-digit byte count
        // and only the data, without padding.
        assertEquals("04" + "1234" + repeat(' ', 15) + "000" + repeat(' ', 104) + "002ABCD",
                out.toString());
    }

    @Test
    public void encryptBufferVariableFormReadsItsByteCount() {
        DataHex data = H(512);
        // "0" fills the one-digit field, and "004" is a byte count that reads the next 8 hex
        // digits.
        new Format(field(N(1)), field(N(2)), field(H(32)), field(N(1)),
                SizedField.fieldHexDynamic(data))
                .feed("301" + repeat('0', 32) + "0" + "004" + "0102A0FF");

        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0, (byte) 0xFF}, data.getHex());
    }

    @Test
    public void dynamicFieldsTakeTheirLengthFromTheSizeField() {
        // GOC/FNC output: a size never set writes zeros and no data
        DataNumber tagsSize = N(3);
        // The data of a DynamicField follows its size field, and a size that was never set renders
        // as zeros with no data.
        DynamicField tags = new DynamicField(tagsSize);
        DataNumber scriptSize = N(2);
        DynamicField script = new DynamicField(scriptSize);
        Format out = new Format(field('0', N(1)), tags, script);
        assertEquals("0" + "000" + "00", out.toString());

        tagsSize.putInt(3);
        // The size counts bytes: 3 covers the six characters "9F2701", and 1 covers "AA".
        tags.build().getData().putBytes("9F2701".getBytes());
        scriptSize.putInt(1);
        script.build().getData().putBytes("AA".getBytes());
        assertEquals("0" + "0039F2701" + "01AA", out.toString());
    }

    @Test
    public void finishInputCountsBytesOrCharacters() {
        DataAlphaNumeric auth = A(2);
        DynamicField issuerAuth = new DynamicField(N(3));
        // Passing false makes this field count characters, so "004" reads ABCD. The other dynamic
        // fields count bytes: 002 reads 4 hex digits and 003 reads 6.
        DynamicField scripts = new DynamicField(N(3), false);
        DynamicField tags = new DynamicField(N(3));
        new Format(field(N(1), '0'), field(N(1), '0'), field(auth), issuerAuth, scripts, tags)
                .feed("0000" + "0020102" + "004ABCD" + "0039F275A");

        assertEquals("00", auth.getString());
        assertArrayEquals(new byte[]{1, 2}, issuerAuth.getData().getHex());
        assertEquals("ABCD", scripts.getData().getString());
        assertEquals(Arrays.asList("9F27", "5A"), TLVDataList.tagList(tags.getData().getHex()));
    }

    @Test
    public void unknownIdAndEmptyFieldsGiveNull() {
        Format f = new Format(field(N(2), "a"));
        assertNull(f.getFieldById("b"));
        assertNull(N(2).getInt());
        assertNull(new DynamicField(N(3)).getData());
        // Putting null clears the data, and getString then gives an empty string, not null.
        assertEquals("", A(3).putString("XY").putString(null).getString());
    }
}
