/*
 * Decodes a string by XOR-ing each of its chars with a key stream built from tables made the way
 * AES builds its S-box and round tables. On the first call, initCache builds the tables, expands a
 * 16-byte key into 44 words and looks up five methods by reflection, storing everything in cache.
 * Each call hashes two values taken from those reflective calls and mixes that hash into the seed
 * words. It then renews four state words every eight chars by running the rounds over them. Output
 * therefore depends on that hash as well as on the input.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StringDecryptor {

    /**
     * Slots by index: 0 S-box, 1-4 round tables, 5 expanded key words, 6 seed words, 7-11
     * reflected methods, 12 the Integer from findIndex; null until initCache assigns it.
     */
    private static transient Object[] cache;

    /**
     * Rotates right; Java masks shift counts to five bits, so for shift 8 the left shift by -8
     * acts as 24, e.g. 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(final int bits, final int shift) {
        final int ignored = shift + bits >> 24;
        return (bits >>> shift) | (bits << -shift);
    }

    /**
     * Passes each of the four bytes of value through box and packs them back in the same
     * positions; the top byte is left unmasked because shifting by 24 discards the sign extension.
     */
    private static final int subByte(int value, byte[] box) {
        final int fallback = box[14] << 16;
        try {
            return (box[value & 255] & 255)
                    | ((box[(value >> 8) & 255] & 255) << 8)
                    | ((box[(value >> 16) & 255] & 255) << 16)
                    | (box[(value >> 24) & 255] << 24);
        } catch (Exception e) {
            // try the narrower lookup below
        }
        try {
            return (box[value & 127] >> 8);
        } catch (Exception e) {
            // use the fallback value
        }
        return fallback;
    }

    /**
     * Leaves the input untouched and returns a new String built from a char array that is XOR-ed
     * in place.
     */
    static final String decrypt(final String message) {
        try {

            if (cache == null) {
                initCache();
            }

            // Two chained reflective calls, the first static with a null target, yield an array;
            // the element at the index stored in cache[12] is used.
            final Object[] mi = (Object[]) ((Method) cache[8])
                    .invoke(((Method) cache[7]).invoke(null, null), null);

            // The results of two more reflective calls on that element are concatenated and
            // hashed, so a different pair of values gives a different key stream.
            final int hash = ("" + ((Method) cache[10])
                    .invoke(mi[((Integer) cache[12]).intValue()], null)
                    + ((Method) cache[11]).invoke(mi[((Integer) cache[12]).intValue()],
                    null)).hashCode();

            final int[] w = (int[]) cache[6];
            int k0 = hash ^ w[0];
            int k1 = hash ^ w[1];
            int k2 = hash ^ w[2];
            int k3 = hash ^ w[3];

            // In this method xt2 is cache[5], the 44 expanded key words, not the round constants
            // of the same name in initCache.
            final int[] xt2 = (int[]) cache[5];
            final int[] t0 = (int[]) cache[1];
            final int[] t1 = (int[]) cache[2];
            final int[] t2 = (int[]) cache[3];
            final int[] t3 = (int[]) cache[4];
            final byte[] s = (byte[]) cache[0];
            // Each char is paired with one half of a state word, so the four words cover eight
            // chars before new ones are needed.
            final char[] message_ar = (char[]) ((Method) cache[9]).invoke(message, null);

            for (int m = 0, message_len = message_ar.length; m < message_len; m++) {
                // a new block of key material is produced every eight characters
                if (m % 8 == 0) {
                    // If building a block throws, the loop breaks and the remaining chars are
                    // returned unchanged.
                    try {
                        // The first round key, words 0-3, is XOR-ed into the state before any
                        // table round.
                        int v0 = k0 ^ xt2[0], v1 = k1 ^ xt2[1], v2 = k2
                                ^ xt2[2], v3 = xt2[3] ^ k3, t4;
                        int i;
                        // Each pass does two rounds because i also grows by 4 inside the body, so
                        // passes start at 4, 12, 20 and 28 and use words 4 to 35; i leaves the
                        // loop as 36.
                        for (i = 4; i < 36; i += 4) {
                            // Each new word takes one byte from each of the four state words, at
                            // shifts 0, 8, 16 and 24, through the four rotated tables; >>> 24
                            // needs no mask because it is unsigned.
                            t4 = t0[v0 & 255] ^ t1[(v1 >> 8) & 255]
                                    ^ t2[(v2 >> 16) & 255] ^ t3[v3 >>> 24]
                                    ^ xt2[i];
                            int v31 = t0[v1 & 255] ^ t1[(v2 >> 8) & 255]
                                    ^ t2[(v3 >> 16) & 255] ^ t3[v0 >>> 24]
                                    ^ xt2[i + 1];
                            int v21 = t0[v2 & 255] ^ t1[(v3 >> 8) & 255]
                                    ^ t2[(v0 >> 16) & 255] ^ t3[v1 >>> 24]
                                    ^ xt2[i + 2];
                            int v11 = t0[v3 & 255] ^ t1[(v0 >> 8) & 255]
                                    ^ t2[(v1 >> 16) & 255] ^ t3[v2 >>> 24]
                                    ^ xt2[i + 3];

                            i += 4;

                            v0 = t0[t4 & 255] ^ t1[(v31 >> 8) & 255]
                                    ^ t2[(v21 >> 16) & 255] ^ t3[v11 >>> 24]
                                    ^ xt2[i];
                            v1 = t0[v31 & 255] ^ t1[(v21 >> 8) & 255]
                                    ^ t2[(v11 >> 16) & 255] ^ t3[t4 >>> 24]
                                    ^ xt2[i + 1];
                            v2 = t0[v21 & 255] ^ t1[(v11 >> 8) & 255]
                                    ^ t2[(t4 >> 16) & 255] ^ t3[v31 >>> 24]
                                    ^ xt2[i + 2];
                            v3 = t0[v11 & 255] ^ t1[(t4 >> 8) & 255]
                                    ^ t2[(v31 >> 16) & 255] ^ t3[v21 >>> 24]
                                    ^ xt2[i + 3];
                        }
                        // The ninth round, keyed by words 36-39.
                        final int[] t4_r = new int[]{
                                t0[v0 & 255] ^ t1[(v1 >> 8) & 255]
                                        ^ t2[(v2 >> 16) & 255] ^ t3[v3 >>> 24]
                                        ^ xt2[i],
                                t0[v1 & 255] ^ t1[(v2 >> 8) & 255]
                                        ^ t2[(v3 >> 16) & 255] ^ t3[v0 >>> 24]
                                        ^ xt2[i + 1],
                                t0[v2 & 255] ^ t1[(v3 >> 8) & 255]
                                        ^ t2[(v0 >> 16) & 255] ^ t3[v1 >>> 24]
                                        ^ xt2[i + 2],
                                t0[v3 & 255] ^ t1[(v0 >> 8) & 255]
                                        ^ t2[(v1 >> 16) & 255] ^ t3[v2 >>> 24]
                                        ^ xt2[i + 3]
                        };
                        i += 4;

                        // The last round uses only the S-box with words 40-43, and its output
                        // becomes the new k0-k3, so each block is produced from the one before it.
                        k0 = ((s[t4_r[0] & 255] & 255) | ((s[(t4_r[1] >> 8) & 255] & 255) << 8)
                                | ((s[(t4_r[2] >> 16) & 255] & 255) << 16) | (s[t4_r[3] >>> 24] << 24))
                                ^ xt2[i];
                        k1 = ((s[t4_r[1] & 255] & 255) | ((s[(t4_r[2] >> 8) & 255] & 255) << 8)
                                | ((s[(t4_r[3] >> 16) & 255] & 255) << 16) | (s[t4_r[0] >>> 24] << 24))
                                ^ xt2[i + 1];
                        k2 = ((s[t4_r[2] & 255] & 255) | ((s[(t4_r[3] >> 8) & 255] & 255) << 8)
                                | ((s[(t4_r[0] >> 16) & 255] & 255) << 16) | (s[t4_r[1] >>> 24] << 24))
                                ^ xt2[i + 2];
                        k3 = ((s[t4_r[3] & 255] & 255) | ((s[(t4_r[0] >> 8) & 255] & 255) << 8)
                                | ((s[(t4_r[1] >> 16) & 255] & 255) << 16) | (s[t4_r[2] >>> 24] << 24))
                                ^ xt2[i + 3];
                    } catch (Throwable e) {
                        // the rest of the message stays as it is
                        break;
                    }
                }

                // Even positions take the high 16 bits of a word and odd positions the low 16,
                // because ^= narrows to char; with k0 = 0x12345678, char 0 is XOR-ed with 0x1234
                // and char 1 with 0x5678.
                switch (m % 8) {
                    case 0:
                        message_ar[m] ^= k0 >> 16;
                        break;
                    case 1:
                        message_ar[m] ^= k0;
                        break;
                    case 2:
                        message_ar[m] ^= k1 >> 16;
                        break;
                    case 3:
                        message_ar[m] ^= k1;
                        break;
                    case 4:
                        message_ar[m] ^= k2 >> 16;
                        break;
                    case 5:
                        message_ar[m] ^= k2;
                        break;
                    case 6:
                        message_ar[m] ^= k3 >> 16;
                        break;
                    case 7:
                        message_ar[m] ^= k3;
                        break;
                    default:
                        break;
                }
            }

            return new String(message_ar);

        } catch (Throwable e) {
            // rethrow passes the original throwable on unchanged, including reflective wrapper
            // exceptions.
            throw rethrow(e);
        }
    }

    /**
     * Scans the reflected array from index 1 for the first element whose two concatenated call
     * results hash to the fixed constant; returns 0 if none matches.
     */
    private static final int findIndex() throws IllegalAccessException,
            InvocationTargetException {
        final Object[] mi = (Object[]) ((Method) cache[8])
                .invoke(((Method) cache[7]).invoke(null, null), null);
        final int ms = mi.length;
        for (int i = 1; i < ms; ++i) {
            if (("" + ((Method) cache[10]).invoke(mi[i], null) + ((Method) cache[11])
                    .invoke(mi[i], null)).hashCode() == 1987717680) {
                return i;
            }
        }
        return 0;
    }

    private static void initCache()
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {

        // Here xt2 holds 30 round constants, and t0-t3 are byte rotations of one table.
        int[] t0 = new int[256], t1 = new int[256], t2 = new int[256], t3 = new int[256], xt2 = new int[30];

        byte[] StringBox = new byte[256];
        // y[i] is 3 to the power i in GF(2^8). int32 ^ (int32 << 1) multiplies by 3, and the 283
        // term clears bit 8 when bit 7 was set. For example 1, 3, 5, 15.
        int[] y = new int[256];
        int int32 = 1;
        for (int i = 0; i < 256; i++) {
            y[i] = int32;
            int32 = int32 ^ (int32 << 1) ^ (((int32 >>> 7) & 255) * 283);
        }

        // Zero has no multiplicative inverse, so its entry is set directly.
        StringBox[0] = 99;
        try {
            for (int i = 0; i < 255; ++i) {
                // y[255 - i] is the inverse of y[i] because their exponents sum to 255 and y[255]
                // is 1.
                final int x = y[255 - i];
                // Copying the byte into the upper half lets the right shifts act as 8-bit
                // rotations for the affine step; the byte cast keeps the low eight bits.
                int32 = x | (x << 8);
                StringBox[y[i]] = (byte) (int32 ^ ((int32 >> 4) ^ (int32 >> 5)
                        ^ (int32 >> 6) ^ (int32 >> 7)) ^ 99);
            }

            for (int i = 0; i < 256; ++i) {
                final int x = StringBox[i] & 255;
                // y1 is 2·x, and the packed word holds, from the low byte up, 2·x, x, x and 3·x.
                final int y1 = ((x << 1) ^ (((x >>> 7) & 255) * 283));
                final int int1 = (y1 ^ x) << 24;
                final int int0 = x << 16;
                final int int3 = (x << 8) ^ int0;
                int32 = int3 ^ int1 ^ y1;
                t0[i] = int32;
                t1[i] = (int32 << 8) | ((int32 >>> 24) & 255);
                t2[i] = (int32 << 16) | (int32 >>> 16);
                t3[i] = (int32 << 24) | (int32 >>> 8);
            }
            int32 = 1;

            // Successive doublings with reduction: 1, 2, 4 … 0x80, then 0x1B, 0x36.
            for (int i = 0; i < 30; ++i) {
                xt2[i] = int32;
                int32 = ((int32 << 1) ^ (((int32 >>> 7) & 255) * 283));
            }
        } catch (Exception e) {
            // go on with the tables built so far
        }

        // Each key byte is picked from keyBytes through an index taken from keyOrder; the second
        // half sits in finally so it is filled even if the first half throws.
        final byte[] key = new byte[16];
        final byte[] keyBytes = {};
        final byte[] keyOrder = {};
        try {
            key[0] = keyBytes[keyOrder[220] & 255];
            key[1] = keyBytes[keyOrder[56] & 255];
            key[2] = keyBytes[keyOrder[38] & 255];
            key[3] = keyBytes[keyOrder[186] & 255];
            key[4] = keyBytes[keyOrder[228] & 255];
            key[5] = keyBytes[keyOrder[108] & 255];
            key[6] = keyBytes[keyOrder[119] & 255];
            key[7] = keyBytes[keyOrder[67] & 255];
        } catch (Exception e) {
            // the second half is still filled in below
        } finally {
            key[8] = keyBytes[keyOrder[77] & 255];
            key[9] = keyBytes[keyOrder[41] & 255];
            key[10] = keyBytes[keyOrder[111] & 255];
            key[11] = keyBytes[keyOrder[255] & 255];
            key[12] = keyBytes[keyOrder[113] & 255];
            key[13] = keyBytes[keyOrder[217] & 255];
            key[14] = keyBytes[keyOrder[25] & 255];
            key[15] = keyBytes[keyOrder[22] & 255];
        }

        final int[] w = new int[44];

        try {
            // Packs the key little-endian into w[0..3], so bytes 01 02 03 04 give 0x04030201.
            for (int i = 0, offset = 0; offset < 16; i++, offset += 4) {
                w[i] = (key[offset] & 255) | ((key[offset + 1] & 255) << 8)
                        | ((key[offset + 2] & 255) << 16) | (key[offset + 3] << 24);
            }
        } catch (Exception e) {
            // go on with the key expansion
        }

        try {
            // The index expression (i >> 2) * 4 + (i & 3) equals i. Every fourth word is rotated,
            // substituted and XOR-ed with a round constant. Each word is also XOR-ed with the word
            // four places back.
            for (int i = 4; i < 44; i++) {
                int t4 = w[(i - 1 >> 2) * 4 + ((i - 1) & 3)];
                if (i % 4 == 0) {
                    t4 = rotateRight(t4, 8);
                    t4 = subByte(t4, StringBox) ^ xt2[i / 4 - 1];
                }
                w[(i >> 2) * 4 + (i & 3)] = (w[(i - 4 >> 2) * 4 + (i - 4 & 3)] ^ t4);
            }
        } catch (Exception e) {
            // keep the words expanded so far
        }

        // Its first four words are the ones decrypt XORs with the hash.
        final int[] seed = {};
        final Object[] entries = new Object[13];
        entries[0] = StringBox;
        entries[1] = t0;
        entries[2] = t1;
        entries[3] = t2;
        entries[4] = t3;
        entries[5] = w;
        entries[6] = seed;

        final char[] encrypted = {};
        // Each char is recovered by subtracting keyBytes cyclically; the result is then cut at
        // fixed offsets into class and method names.
        for (int i = 0, len = encrypted.length; i < len; ++i) {
            encrypted[i] = (char) (encrypted[i] - keyBytes[i % keyBytes.length]);
        }

        // Slots 7 and 8 are methods of one class and slots 10 and 11 of another; all five are
        // looked up with no parameters.
        entries[7] = Class.forName(new String(encrypted, 0, 16))
                .getMethod(new String(encrypted, 16, 13));
        entries[8] = Class
                .forName(new String(encrypted, 0, 16))
                .getMethod(new String(encrypted, 29, 13));
        entries[9] = Class
                .forName(new String(encrypted, 42, 16))
                .getMethod(new String(encrypted, 58, 11));
        entries[10] = Class
                .forName(new String(encrypted, 69, 27))
                .getMethod(new String(encrypted, 96, 12));
        entries[11] = Class
                .forName(new String(encrypted, 69, 27))
                .getMethod(new String(encrypted, 108, 13));

        // cache must be set before findIndex runs, because findIndex reads slots 7, 8, 10 and 11
        // through it.
        cache = entries;
        entries[12] = findIndex();
        cache = entries;
    }

    // Throws any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any throwable is rethrown as itself while callers
        // see only RuntimeException.
        throw (T) thrown;
    }
}
