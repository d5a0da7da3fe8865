/*
 * Pulls the PAN and the expiry date out of magnetic-stripe track text by locating the field
 * separators; the two static methods are independent.
 */
package com.alnolix.lar.larlib;

/**
 * Reading magnetic track data.
 */
public class StringUtils {

    /**
     * The PAN of a track: track 1 after its format code B up to '^', track 2 up to '=', track 3
     * after its 2-digit format code up to '='. A leading start sentinel ('%' or ';') is skipped.
     *
     * @param track   the track text, may be null
     * @param trackNo 1, 2 or 3
     * @return the PAN, null when the track is null or has none
     */
    public static String extractPAN(String track, int trackNo) {
        if (track == null) {
            return null;
        }
        // At most one sentinel character is skipped.
        int start = track.startsWith("%") || track.startsWith(";") ? 1 : 0;
        char separator = '=';
        // Example: "%B4111111111111111^..." starts at 2, after the sentinel and 'B', and ends at
        // the first '^'. Any trackNo other than 1 or 3 is read like track 2.
        if (trackNo == 1) {
            if (!track.startsWith("B", start)) {
                return null;
            }
            start++;
            separator = '^';
        } else if (trackNo == 3) {
            start += 2;
        }
        int end = track.indexOf(separator, start);
        // An empty PAN, with the separator right at start, also gives null.
        return end > start ? track.substring(start, end) : null;
    }

    /**
     * The expiry date of track 2: its YYMM after '=', completed with the last day of that month,
     * so "2402" gives "240229".
     *
     * @return YYMMDD, null when the track has no '=' with four characters after it
     */
    public static String extractExpiration(String track2) {
        int sep = track2.indexOf('=');
        // Four characters must follow '='. A null track2 throws NullPointerException at indexOf.
        if (sep < 0 || track2.length() < sep + 5) {
            return null;
        }
        String yymm = track2.substring(sep + 1, sep + 5);
        // A YYMM that is not all digits throws NumberFormatException.
        int year = Integer.parseInt(yymm.substring(0, 2));
        int month = Integer.parseInt(yymm.substring(2));
        int days;
        if (month == 2) {
            // Any year divisible by 4 counts as leap, so "2402" gets 29 days.
            days = year % 4 == 0 ? 29 : 28;
        } else if (month == 4 || month == 6 || month == 9 || month == 11) {
            days = 30;
        } else {
            days = 31;
        }
        // Days are always 28 to 31, two digits, so the int appends as DD.
        return yymm + days;
    }
}
