/*
 * Formats a byte count as a short human-readable size in KB, MB or GB, using binary multiples of
 * 1024.
 */
package com.torterex.common;

public class ByteCounter
{

    /**
     * Starts in KB and moves up one unit while the converted value is at least 1000, stopping at
     * GB. For 1,500,000 bytes: 1464.8 KB is at least 1000, so it moves to MB, giving 1.43 MB,
     * which is below 1000. Values under 10 get one decimal, so the result is "1.4 MB". Zero gives
     * "0.0 KB", and negative counts never climb.
     */
    public String toString(long totalBytes)
    {
        Unit unit = Unit.KiloByte;
        double byteCount = unit.convert(totalBytes);
        // The threshold is 1000 rather than 1024, so 1,024,000 bytes (1000 KB) moves up to 0.98 MB
        // and prints as "1.0 MB".
        int decimalHelper = 1000;

        // stop at the largest unit
        while (unit.nextUnit != null && (int) (byteCount / decimalHelper) > 0)
        {
            unit = unit.nextUnit;
            byteCount = unit.convert(totalBytes);
        }

        String str = "%.0f %s";
        if (byteCount < 10)
            str = "%.1f %s";
        // Uses the default locale, so the decimal separator follows the device.
        return String.format(str, byteCount, unit.getSuffix());
    }

    /**
     * Constants are declared largest first because each constructor argument may refer only to a
     * constant already declared above it.
     */
    private enum Unit
    {
        /**
         * A null nextUnit marks the top unit and ends the loop in toString.
         */
        GigaByte(1024l * 1024 * 1024, null, "GB"),
        MegaByte(1024l * 1024, GigaByte, "MB"),
        KiloByte(1024l, MegaByte, "KB"),;

        private final long numberOfBytes;
        private final Unit nextUnit;
        private final String suffix;

        private Unit(long numberOfBytes, Unit nextUnit, String suffix)
        {
            this.numberOfBytes = numberOfBytes;
            this.nextUnit = nextUnit;
            this.suffix = suffix;
        }

        public double convert(long totalBytes)
        {
            return (double) totalBytes / numberOfBytes;
        }

        public String getSuffix()
        {
            return suffix;
        }
    }
}
