/*
 * Checks ConcurrentMessageDigest against the JDK's SHA-256 MessageDigest, fed in pieces and shared
 * by threads, and pins PasswordUtils.encodePassword to a formula rebuilt from String hash codes.
 */
package com.teltavo.utils.encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class DigestTest {

    @Test
    void concurrentDigestMatchesMessageDigest() throws Exception {
        byte[] input = "some text".getBytes(StandardCharsets.UTF_8);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(input);

        ConcurrentMessageDigest digest = ConcurrentMessageDigest.getInstance("SHA-256");
        // Bytes 0–3, then byte 4, then the rest must hash the same as one call.
        digest.update(input, 0, 4);
        digest.update(input[4]);
        digest.update(Arrays.copyOfRange(input, 5, input.length));
        assertArrayEquals(expected, digest.digest());

        List<Thread> threads = new ArrayList<>();
        List<byte[]> results = new ArrayList<>();
        // Four threads take 200 digests each from one shared instance, so 800 results must all
        // match.
        for (int i = 0; i < 4; i++) {
            Thread thread = new Thread(() -> {
                for (int j = 0; j < 200; j++) {
                    byte[] result = digest.digest(input);
                    // ArrayList is not thread-safe, so adds are serialized on the list.
                    synchronized (results) {
                        results.add(result);
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(800, results.size());
        for (byte[] result : results) {
            assertArrayEquals(expected, result);
        }
    }

    @Test
    void encodePasswordIsBase64OfTheSummedHashes() {
        // The int sum wraps on overflow, and toByteArray gives the shortest two's-complement form,
        // e.g. 255 becomes 0x00 0xFF.
        int hash = "secret".hashCode() + "user".hashCode();
        assertEquals(Base64.getEncoder().encodeToString(BigInteger.valueOf(hash).toByteArray()),
                     PasswordUtils.encodePassword("secret", "user"));
    }
}
