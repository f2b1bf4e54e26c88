/*
 * Recomputes the expected id of a file with MessageDigest, compares it with
 * GUMICalculator.calculate, and checks that a missing file throws.
 */
package com.torterex.cloud.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/** The media id that uploads are matched by, from the native gumi library (its replacement). */
@RunWith(RobolectricTestRunner.class)
public class GUMICalculatorTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void idIsTheHexDigestOfTheBytesAndTheSize() throws Exception {
        byte[] data = new byte[70000];
        // The fixed seed keeps the 70000 bytes the same on every run.
        new Random(7).nextBytes(data);
        File file = mTmp.newFile("GOPR0001.JPG");
        Files.write(file.toPath(), data);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(data);
        // The length follows the bytes as an 8-byte big-endian long; 70000 is 00 00 00 00 00 01 11
        // 70.
        sha1.update(ByteBuffer.allocate(8).putLong(data.length).array());
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 40 characters in all for SHA-1.
        for (byte b : sha1.digest())
            hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), GUMICalculator.calculate(file.getPath()));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileHasNoId() throws Exception {
        GUMICalculator.calculate(new File(mTmp.getRoot(), "gone.JPG").getPath());
    }
}
