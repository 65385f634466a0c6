/*
 * Checks Codecs against the JDK and fixed MD5 values. Base64 output must equal java.util.Base64
 * byte for byte and decode back, UU encoding must round-trip, and MD5Encode must give lowercase
 * hex of a 16-byte digest and null for any other length. Each codec is fed many input lengths, so
 * every remainder of the length modulo 3 is covered.
 */
package stec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class CodecsTest {

    /**
     * Seeding the Random with the length makes each length give the same bytes on every run.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        new Random(length).nextBytes(b);
        return b;
    }

    /**
     * Cycles a to z, so the string is pure ASCII and getBytes gives one byte per char whatever the
     * default charset.
     */
    private static String text(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append((char) ('a' + i % 26));
        }
        return s.toString();
    }

    @Test
    public void base64MatchesTheStandardAndDecodesBack() {
        // Lengths 0 to 100 hit remainders 0, 1 and 2 modulo 3, so output with no padding, one "="
        // and two "=" is each compared.
        for (int n = 0; n <= 100; n++) {
            byte[] b = bytes(n);
            byte[] encoded = Codecs.base64Encode(b);
            assertEquals(Base64.getEncoder().encodeToString(b), new String(encoded));
            assertArrayEquals(b, Codecs.base64Decode(encoded));
            String s = text(n);
            assertEquals(Base64.getEncoder().encodeToString(s.getBytes()), Codecs.base64Encode(s));
            assertEquals(s, Codecs.base64Decode(Codecs.base64Encode(s)));
        }
    }

    @Test
    public void uuEncodingRoundTrips() throws Exception {
        for (int n = 1; n <= 100; n++) {
            byte[] b = bytes(n);
            assertArrayEquals(b, Codecs.UUDecode(Codecs.UUEncode(b)));
            String s = text(n);
            assertEquals(s, Codecs.UUDecode(Codecs.UUEncode(s)));
        }
    }

    @Test
    public void md5EncodeGivesLowercaseHexOfADigestOnly() throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // Expected value is the MD5 digest of "abc" written as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Codecs.MD5Encode(md5.digest("abc".getBytes())));
        // Runs for n = 1, 34, 67 and 100, each hashed to a 16-byte digest.
        for (int n = 1; n <= 100; n += 33) {
            byte[] digest = md5.digest(bytes(n));
            StringBuilder hex = new StringBuilder();
            for (byte x : digest) {
                hex.append(String.format("%02x", x));
            }
            assertEquals(hex.toString(), Codecs.MD5Encode(digest));
        }
        // Fifteen bytes is one short of a digest, and MD5Encode answers null for it instead of
        // hex.
        assertNull(Codecs.MD5Encode(bytes(15)));
    }
}
