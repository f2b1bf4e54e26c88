/*
 * Decodes a 32-bit GNSS longitude register into a hemisphere letter, signed degrees, minutes and a
 * signed decimal value, all filled in by setRegisterValue.
 */
package com.torterex.wsdk.domain.camera.telemetry;

public class Longitude {

    private double decimalValue;
    private char direction;
    private int degrees;
    private double minutes;

    public Longitude() {

    }

    public Longitude(long registerValue) {
        setRegisterValue(registerValue);
    }

    public void setRegisterValue(long registerValue) {
        // Bit 31 selects W, bit 30 a sign, and the low 24 bits hold degrees * 100000 + minutes *
        // 1000. For example, 12030000 gives 120 and 30.0, and a decimal of 120.5, negated for W.
        // Degrees are signed only after the decimal is computed.
        direction = (registerValue & 0x80000000L) > 0 ? 'W' : 'E';
        int sign = (registerValue & 0x40000000L) > 0 ? -1 : 1;
        int unconverted = (int) registerValue & 0xffffff;
        degrees = unconverted / 100000;
        minutes = (unconverted - (degrees * 100000)) / 1000.0;
        decimalValue = (direction == 'W' ? sign * -1 : sign) * (degrees + (minutes / 60));
        degrees = sign * degrees;
    }

    public char getDirection() {
        return direction;
    }

    public int getDegrees() {
        return degrees;
    }

    public double getMinutes() {
        return minutes;
    }

    public double getDecimalValue() {
        return decimalValue;
    }

}
