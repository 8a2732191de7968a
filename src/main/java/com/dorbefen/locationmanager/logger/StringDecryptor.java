/*
 * Restores encoded strings by XORing their characters with a keystream from an AES-style block
 * encryption with a 128-bit block and ten rounds. On first use, initTables builds the S-box, four
 * round lookup tables, round constants and expanded round keys, stores them with a block mask in
 * the shared cipherState array, and calls findCallerIndex to fix which stack frame identifies the
 * caller. Each decrypt call hashes that frame's class and method name into the four block words
 * and re-encrypts the block every eight characters, two characters per 32-bit word, so the result
 * depends on which method calls decrypt.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Decrypts string constants with an AES keystream whose block is derived from the caller's class and method name.
 */
public class StringDecryptor {
    /**
     * Slots 0 to 6 hold the S-box, four round tables, round keys and block mask; slot 7 holds the
     * boxed stack index of the caller frame. Null until the first decrypt call builds it.
     */
    private static Object[] cipherState;

    private static final int rotateRight(int value, int distance) {
        // Java uses only the low five bits of a shift count, so value << -distance equals value <<
        // (32 - distance) for distance between 1 and 31.
        return value >>> distance | value << -distance;
    }

    /**
     * Substitutes each of the four bytes of a word through the S-box, keeping byte positions; the
     * unmasked top byte's sign extension is shifted out by << 24. Indexes are masked to 0..255, so
     * with a 256-entry table the catch paths are not reached.
     */
    private static final int subWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                    | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception exception) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception exception1) {
                return fallback;
            }
        }
    }

    private static final void initTables() {
        int[] expTable = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            expTable[index] = value;
            // Multiplies by 3 in GF(2^8): value XOR value times 2, reduced by 283 (0x11B) when bit
            // 7 was set; from 1 this gives 3, 5, 15, and so on.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its entry 0x63 is set directly; the loop covers the other 255
        // values.
        sBox[0] = 99;
        try {
            // S-box, round tables and round constants
            for (int index = 0; index < 255; index++) {
                // expTable[255 - index] is the inverse of expTable[index] because 3 raised to 255
                // is 1; the shifts of the doubled 16-bit copy act as byte rotations for the affine
                // step, and the byte cast keeps the low eight bits.
                int inverse = expTable[255 - index];
                int doubled = inverse | inverse << 8;
                sBox[expTable[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int index = 0; index < 256; index++) {
                // Each entry is the column-mix result for S-box output s, with bytes 3s, s, s, 2s
                // from high to low; table1 to table3 hold the same word rotated left by 8, 16 and
                // 24 bits.
                int substituted = sBox[index] & 0xff;
                int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                table0[index] = column;
                table1[index] = column << 8 | column >>> -8;
                table2[index] = column << 16 | column >>> -16;
                table3[index] = column << 24 | column >>> -24;
            }
            // Successive doublings in GF(2^8): 1, 2, 4, …, 0x80, 0x1B, 0x36; a four-word key uses
            // only the first ten of the 30 entries.
            int roundConstant = 1;
            for (int index = 0; index < 30; index++) {
                roundConstants[index] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception exception) {
        }
        // placeholder key bytes
        byte[] key = new byte[16];
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
                // Packs four key bytes into a word with the first byte in the low eight bits.
                roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            }
            // Each new word XORs the word four back with the previous word, transformed every
            // fourth index by rotate, substitute and round constant; index 4 uses
            // roundConstants[0]. The keyWords > 6 branch never runs with four words.
            int totalWords = rounds + 1 << 2;
            for (int index = keyWords; index < totalWords; index++) {
                int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                if (index % keyWords == 0) {
                    // On these low-byte-first words a right rotation by 8 moves the first byte to
                    // the end, matching the word rotation of the key schedule.
                    temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                } else if (keyWords > 6 && index % keyWords == 4) {
                    temp = subWord(sBox, temp);
                }
                roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
            }
        } catch (Exception exception) {
        }
        // placeholder block mask
        int[] blockMask = new int[4];
        // XORed, together with the caller hash, into the four block words before the first
        // encryption in decrypt.
        blockMask[0] = 0;
        blockMask[1] = 0;
        blockMask[2] = 0;
        blockMask[3] = 0;
        // Slot 7 is filled by findCallerIndex just below, which writes into cipherState, so that
        // call must come after the assignment.
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = blockMask;
        cipherState = state;
        findCallerIndex();
    }

    /**
     * Walks the current stack from index 1 and stores in slot 7 the first index whose class name
     * plus method name hashes to expectedHash; decrypt later reads its caller frame at that index.
     * Indexes 4 or 3 are written instead when building a frame's name or reading the stack throws.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = -2112795928;
            for (int index = 1; index < length; index++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName())
                            .append(stackTrace[index].getMethodName());
                } catch (Exception exception) {
                    cipherState[7] = 4;
                } finally {
                    // Checked in finally so the frame's name is still compared after an append
                    // failure.
                    if (builder.toString().hashCode() == expectedHash) {
                        cipherState[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            cipherState[7] = 3;
        }
    }

    /**
     * XORing is its own inverse, so the same keystream that encoded s restores it when called from
     * the same method; the result has the input's length and an empty s gives an empty string.
     */
    static final String decrypt(String s) {
        if (cipherState == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The calling frame's class and method name seed all four block words, so different
        // callers get different keystreams.
        int callerHash = (stackTrace[((Integer) cipherState[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherState[7]).intValue()].getMethodName()).hashCode();
        int[] blockMask = (int[]) cipherState[6];
        int block0 = callerHash ^ blockMask[0];
        int block1 = callerHash ^ blockMask[1];
        int block2 = callerHash ^ blockMask[2];
        int block3 = callerHash ^ blockMask[3];
        int[] roundKeys = (int[]) cipherState[5];
        int[] table0 = (int[]) cipherState[1];
        int[] table1 = (int[]) cipherState[2];
        int[] table2 = (int[]) cipherState[3];
        int[] table3 = (int[]) cipherState[4];
        byte[] sBox = (byte[]) cipherState[0];
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // The block is re-encrypted before characters 0, 8, 16, …, since each 128-bit
                // output covers eight 16-bit characters.
                if (index % 8 == 0) {
                    // Encrypt the block again for the next eight characters
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round;
                    // Each pass does two full rounds, one into temp and one back into state, over
                    // round-key words 4 to 35, which is rounds one to eight.
                    for (round = 4; round < 36; round += 8) {
                        int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                ^ table3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        int next = round + 4;
                        state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff]
                                ^ table3[temp3 >>> 24] ^ roundKeys[next];
                        state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff]
                                ^ table3[temp0 >>> 24] ^ roundKeys[next + 1];
                        state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff]
                                ^ table3[temp1 >>> 24] ^ roundKeys[next + 2];
                        state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff]
                                ^ table3[temp2 >>> 24] ^ roundKeys[next + 3];
                    }
                    // Ninth round, using round-key words 36 to 39.
                    int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                            ^ table3[state3 >>> 24] ^ roundKeys[round];
                    int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                            ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                            ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                            ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    // Final round uses only the S-box, with no column mixing, and the last
                    // round-key words 40 to 43; the output replaces the block, so each group's
                    // keystream is the encryption of the previous one.
                    block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[last + 0];
                    block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[last + 1];
                    block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[last + 2];
                    block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[last + 3];
                }
                // Even positions take a word's high 16 bits and odd positions its low 16, the char
                // cast keeping 16 bits; character 3, for example, uses block1's low half.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (block0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (block0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (block1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (block1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (block2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (block2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (block3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (block3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
        }
        // A failure inside the loop leaves the remaining characters as they were before the XOR.
        return new String(chars);
    }
}
