package com.cyvoto.profileapp;

import java.util.Calendar;

/**
 * Encodes the values of the Bluetooth Current Time Service. Every field is taken from the given
 * Calendar, in its own time zone.
 */
public final class TimeData {

    // The adjust reason with no bit set.
    public static final int UPDATE_REASON_UNKNOWN = 0;

    private static final int QUARTER_HOUR = 15 * 60 * 1000;

    private TimeData() {
    }

    /**
     * Current Time (0x2A2B): year (uint16, little-endian), month, day, hours, minutes, seconds,
     * day of week (1 = Monday ... 7 = Sunday), fractions of 1/256 s, then the adjust reason.
     */
    public static byte[] exactTime256WithUpdateReason(Calendar time, int updateReason) {
        int year = time.get(Calendar.YEAR);
        // Calendar counts from Sunday = 1, so Monday = 2 becomes 1 and Sunday becomes 7.
        int dayOfWeek = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new byte[] {
                (byte) year,
                (byte) (year >> 8),
                (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH),
                (byte) time.get(Calendar.HOUR_OF_DAY),
                (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND),
                (byte) dayOfWeek,
                (byte) (time.get(Calendar.MILLISECOND) * 256 / 1000),
                (byte) updateReason
        };
    }

    /**
     * Local Time Information (0x2A0F): the zone's offset from UTC without DST, then the DST
     * offset, both in 15-minute steps.
     */
    public static byte[] timezoneWithDstOffset(Calendar time) {
        return new byte[] {
                (byte) (time.get(Calendar.ZONE_OFFSET) / QUARTER_HOUR),
                (byte) (time.get(Calendar.DST_OFFSET) / QUARTER_HOUR)
        };
    }
}
