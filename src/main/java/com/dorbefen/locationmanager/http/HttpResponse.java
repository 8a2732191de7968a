package com.dorbefen.locationmanager.http;

public class HttpResponse {
    public int status;
    public String responseText;

    public HttpResponse(int status, String responseText) {
        // Null text becomes an empty string, so responseText is never null after construction.
        this.responseText = "";
        this.status = status;
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /**
     * Only 200, 201 and 204 count as success; other 2xx codes and redirects return false.
     */
    public Boolean isSuccess() {
        return (status == 200) || (status == 201) || (status == 204);
    }

    // Lookup tables, expanded key and counter seed for the key stream used by isBusy
    private static Object[] cipherTables;

    // Same layout as cipherTables, used by flush
    private static Object[] fallbackTables;

    /**
     * For int, a shift by -distance works the same as 32 - distance, since Java uses only the low
     * five bits of the shift count.
     */
    private static final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << -distance);
    }

    private static final int substituteWord(byte[] substitutionBox, int word) {
        // The top byte is not masked, so sign extension from the byte cast lands only in bits 24
        // to 31, which the shift overwrites.
        return substitutionBox[word & 0xff] & 0xff | (substitutionBox[word >> 8 & 0xff] & 0xff) << 8
                | (substitutionBox[word >> 16 & 0xff] & 0xff) << 16 | substitutionBox[word >> 24 & 0xff] << 24;
    }

    /**
     * Fills cipherTables with the substitution box, four rotated round tables, the expanded round
     * keys and a four-word seed. Slot 7 is filled afterwards by findCallerFrame.
     */
    private static final void buildCipherTables() {
        int[] powerTable = new int[256];
        byte[] substitutionBox = new byte[256];
        int[] roundWord0 = new int[256];
        int[] roundWord1 = new int[256];
        int[] roundWord2 = new int[256];
        int[] roundWord3 = new int[256];
        int[] rcon = new int[30];
        int n = 1;
        // Each step multiplies by 3 in GF(2^8) with reduction polynomial 283 (0x11B), so
        // powerTable lists successive powers of a generator.
        for (int i = 0; i < 256; i++) {
            powerTable[i] = n;
            n ^= n << 1 ^ (n >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly.
        substitutionBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            // powerTable[255 - i] is the multiplicative inverse of powerTable[i], since the powers
            // repeat every 255 steps.
            int inverse = powerTable[255 - i];
            int doubled = inverse | inverse << 8;
            substitutionBox[powerTable[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int sub = substitutionBox[i] & 0xff;
            // This doubles the byte in GF(2^8); multiplying by 283 when the top bit is set reduces
            // it back to 8 bits.
            int twice = sub << 1 ^ (sub >>> 7) * 283;
            int word = ((sub ^ twice) << 24 ^ sub << 16 ^ sub << 8 ^ twice) & ~0;
            roundWord0[i] = word;
            // Each table is the previous word rotated left by one more byte, so one lookup per
            // byte lane replaces a separate rotation.
            roundWord1[i] = word << 8 | word >>> -8;
            roundWord2[i] = word << 16 | word >>> -16;
            roundWord3[i] = word << 24 | word >>> -24;
        }
        int rconValue = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = rconValue;
            rconValue = rconValue << 1 ^ (rconValue >>> 7) * 283;
        }
        byte[] key = new byte[16];
        int nb = 4;
        int nr = nb + 6;
        int[] roundKeys = new int[(nr + 1) * 4];
        // With nb = 4 the 16 key bytes fill exactly words 0 to 3, packed little-endian.
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        int totalWords = nr + 1 << 2;
        // Each new word XORs the word nb places back with the previous word, which is substituted
        // and rotated on every fourth word. totalWords = (10 + 1) * 4 = 44.
        for (int i = nb; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nb == 0) {
                temp = substituteWord(substitutionBox, rotateRight(temp, 8)) ^ rcon[i / nb - 1];
            } else if (nb > 6 && i % nb == 4) {
                temp = substituteWord(substitutionBox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - nb >> 2) * 4 + (i - nb & 3)] ^ temp;
        }
        int[] key2 = new int[4];
        Object[] tables = new Object[8];
        tables[0] = substitutionBox;
        tables[1] = roundWord0;
        tables[2] = roundWord1;
        tables[3] = roundWord2;
        tables[4] = roundWord3;
        tables[5] = roundKeys;
        tables[6] = key2;
        cipherTables = tables;
        findCallerFrame();
    }

    // Stores the stack depth of the frame whose class and method name are hashed into the key stream
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int callerHash = 647645825;
            // The search starts at index 1, so the frame for getStackTrace itself is skipped.
            for (int i = 1; i < length; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // This value is overwritten if a later frame matches, because the loop keeps
                    // going.
                    cipherTables[7] = 4;
                } finally {
                    // The check runs in finally, so a frame whose names could not be read is still
                    // compared using whatever was appended before the failure.
                    if (stringBuilder.toString().hashCode() == callerHash) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // The target is this class's buildCipherTables, which always calls this lookup, so a
            // frame matches.
            cipherTables[7] = 3;
        }
    }

    static final String isBusy(String data) {
        if (cipherTables == null) {
            buildCipherTables();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // The stored depth must match the depth seen here, so isBusy has to be reached through
        // the same chain of calls that was on the stack when the tables were built; another caller
        // hashes a different frame and yields a different key stream.
        int callerIndex = ((Integer) cipherTables[7]).intValue();
        // hash class/method
        int hash = (st[callerIndex].getClassName() + st[callerIndex].getMethodName()).hashCode();
        int[] key2 = (int[]) cipherTables[6];
        int s0 = hash ^ key2[0];
        int s1 = hash ^ key2[1];
        int s2 = hash ^ key2[2];
        int s3 = hash ^ key2[3];
        int[] tk = (int[]) cipherTables[5];
        int[] tw0 = (int[]) cipherTables[1];
        int[] tw1 = (int[]) cipherTables[2];
        int[] tw2 = (int[]) cipherTables[3];
        int[] tw3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        // The length is kept. An empty string returns empty without computing any block, and a
        // null argument throws NullPointerException.
        char[] buf = data.toCharArray();
        int length = buf.length;
        for (int i = 0; i < length; i++) {
            // A new block is computed every eight characters, because each block yields four
            // 32-bit words and each word covers two 16-bit chars.
            if (i % 8 == 0) {
                // encrypt the previous block to get the next eight key stream characters
                int c0 = s0 ^ tk[0];
                int c1 = s1 ^ tk[1];
                int c2 = s2 ^ tk[2];
                int c3 = s3 ^ tk[3];
                int j;
                // Four passes of two rounds each use round keys 4 through 35; the single round
                // after the loop uses keys 36 to 39, and the byte-substitution round uses keys 40
                // to 43, filling all 44 words of roundKeys.
                for (j = 4; j < 36; j += 8) {
                    int t0 = tw0[c0 & 0xff] ^ tw1[c1 >> 8 & 0xff] ^ tw2[c2 >> 16 & 0xff] ^ tw3[c3 >>> 24] ^ tk[j];
                    int t1 = tw0[c1 & 0xff] ^ tw1[c2 >> 8 & 0xff] ^ tw2[c3 >> 16 & 0xff] ^ tw3[c0 >>> 24] ^ tk[j + 1];
                    int t2 = tw0[c2 & 0xff] ^ tw1[c3 >> 8 & 0xff] ^ tw2[c0 >> 16 & 0xff] ^ tw3[c1 >>> 24] ^ tk[j + 2];
                    int t3 = tw0[c3 & 0xff] ^ tw1[c0 >> 8 & 0xff] ^ tw2[c1 >> 16 & 0xff] ^ tw3[c2 >>> 24] ^ tk[j + 3];
                    c0 = tw0[t0 & 0xff] ^ tw1[t1 >> 8 & 0xff] ^ tw2[t2 >> 16 & 0xff] ^ tw3[t3 >>> 24] ^ tk[j + 4];
                    c1 = tw0[t1 & 0xff] ^ tw1[t2 >> 8 & 0xff] ^ tw2[t3 >> 16 & 0xff] ^ tw3[t0 >>> 24] ^ tk[j + 5];
                    c2 = tw0[t2 & 0xff] ^ tw1[t3 >> 8 & 0xff] ^ tw2[t0 >> 16 & 0xff] ^ tw3[t1 >>> 24] ^ tk[j + 6];
                    c3 = tw0[t3 & 0xff] ^ tw1[t0 >> 8 & 0xff] ^ tw2[t1 >> 16 & 0xff] ^ tw3[t2 >>> 24] ^ tk[j + 7];
                }
                int t0 = tw0[c0 & 0xff] ^ tw1[c1 >> 8 & 0xff] ^ tw2[c2 >> 16 & 0xff] ^ tw3[c3 >>> 24] ^ tk[j];
                int t1 = tw0[c1 & 0xff] ^ tw1[c2 >> 8 & 0xff] ^ tw2[c3 >> 16 & 0xff] ^ tw3[c0 >>> 24] ^ tk[j + 1];
                int t2 = tw0[c2 & 0xff] ^ tw1[c3 >> 8 & 0xff] ^ tw2[c0 >> 16 & 0xff] ^ tw3[c1 >>> 24] ^ tk[j + 2];
                int t3 = tw0[c3 & 0xff] ^ tw1[c0 >> 8 & 0xff] ^ tw2[c1 >> 16 & 0xff] ^ tw3[c2 >>> 24] ^ tk[j + 3];
                int last = j + 4;
                s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ tk[last + 0];
                s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ tk[last + 1];
                s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ tk[last + 2];
                s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ tk[last + 3];
            }
            // Even positions take the high 16 bits of a state word and odd positions the low 16
            // bits; the cast to char drops the rest. For example, i = 10 falls in the second block
            // and uses s1 >> 16.
            switch (i % 8) {
                case 0:
                    buf[i] = (char) (s0 >> 16 ^ buf[i]);
                    break;
                case 1:
                    buf[i] = (char) (s0 ^ buf[i]);
                    break;
                case 2:
                    buf[i] = (char) (s1 >> 16 ^ buf[i]);
                    break;
                case 3:
                    buf[i] = (char) (s1 ^ buf[i]);
                    break;
                case 4:
                    buf[i] = (char) (s2 >> 16 ^ buf[i]);
                    break;
                case 5:
                    buf[i] = (char) (s2 ^ buf[i]);
                    break;
                case 6:
                    buf[i] = (char) (s3 >> 16 ^ buf[i]);
                    break;
                case 7:
                    buf[i] = (char) (s3 ^ buf[i]);
                    break;
                default:
                    break;
            }
        }
        return new String(buf);
    }

    private static final int rotateRightFallback(int value, int distance) {
        return (value >>> distance) | (value << -distance);
    }

    private static final int substituteWordFallback(byte[] substitutionBox, int word) {
        return substitutionBox[word & 0xff] & 0xff | (substitutionBox[word >> 8 & 0xff] & 0xff) << 8
                | (substitutionBox[word >> 16 & 0xff] & 0xff) << 16 | substitutionBox[word >> 24 & 0xff] << 24;
    }

    private static final void buildFallbackTables() {
        int[] powerTable = new int[256];
        byte[] substitutionBox = new byte[256];
        int[] roundWord0 = new int[256];
        int[] roundWord1 = new int[256];
        int[] roundWord2 = new int[256];
        int[] roundWord3 = new int[256];
        int[] rcon = new int[30];
        int n = 1;
        for (int i = 0; i < 256; i++) {
            powerTable[i] = n;
            n ^= n << 1 ^ (n >>> 7) * 283;
        }
        substitutionBox[0] = 99;
        for (int i = 0; i < 255; i++) {
            int inverse = powerTable[255 - i];
            int doubled = inverse | inverse << 8;
            substitutionBox[powerTable[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; i++) {
            int sub = substitutionBox[i] & 0xff;
            int twice = sub << 1 ^ (sub >>> 7) * 283;
            int word = ((sub ^ twice) << 24 ^ sub << 16 ^ sub << 8 ^ twice) & ~0;
            roundWord0[i] = word;
            roundWord1[i] = word << 8 | word >>> -8;
            roundWord2[i] = word << 16 | word >>> -16;
            roundWord3[i] = word << 24 | word >>> -24;
        }
        int rconValue = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = rconValue;
            rconValue = rconValue << 1 ^ (rconValue >>> 7) * 283;
        }
        byte[] key = new byte[16];
        int nb = 4;
        int nr = nb + 6;
        int[] roundKeys = new int[(nr + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        int totalWords = nr + 1 << 2;
        for (int i = nb; i < totalWords; i++) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % nb == 0) {
                temp = substituteWordFallback(substitutionBox, rotateRightFallback(temp, 8)) ^ rcon[i / nb - 1];
            } else if (nb > 6 && i % nb == 4) {
                temp = substituteWordFallback(substitutionBox, temp);
            }
            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - nb >> 2) * 4 + (i - nb & 3)] ^ temp;
        }
        int[] key2 = new int[4];
        Object[] tables = new Object[8];
        tables[0] = substitutionBox;
        tables[1] = roundWord0;
        tables[2] = roundWord1;
        tables[3] = roundWord2;
        tables[4] = roundWord3;
        tables[5] = roundKeys;
        tables[6] = key2;
        fallbackTables = tables;
        findFallbackCallerFrame();
    }

    // Stores the stack depth of the frame whose class and method name are hashed into the key stream
    private static final void findFallbackCallerFrame() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int callerHash = -1463351848;
            for (int i = 1; i < length; i++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    stringBuilder = stringBuilder.append(stackTrace[i].getClassName())
                            .append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    fallbackTables[7] = 4;
                } finally {
                    if (stringBuilder.toString().hashCode() == callerHash) {
                        fallbackTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            fallbackTables[7] = 3;
        }
    }

    /**
     * Same steps as isBusy, but it reads fallbackTables, whose slot 7 is set by
     * findFallbackCallerFrame using a different target hash.
     */
    static final String flush(String data) {
        if (fallbackTables == null) {
            buildFallbackTables();
        }
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        int callerIndex = ((Integer) fallbackTables[7]).intValue();
        // hash class/method
        int hash = (st[callerIndex].getClassName() + st[callerIndex].getMethodName()).hashCode();
        int[] key2 = (int[]) fallbackTables[6];
        int s0 = hash ^ key2[0];
        int s1 = hash ^ key2[1];
        int s2 = hash ^ key2[2];
        int s3 = hash ^ key2[3];
        int[] tk = (int[]) fallbackTables[5];
        int[] tw0 = (int[]) fallbackTables[1];
        int[] tw1 = (int[]) fallbackTables[2];
        int[] tw2 = (int[]) fallbackTables[3];
        int[] tw3 = (int[]) fallbackTables[4];
        byte[] sbox = (byte[]) fallbackTables[0];
        char[] buf = data.toCharArray();
        int length = buf.length;
        for (int i = 0; i < length; i++) {
            if (i % 8 == 0) {
                // encrypt the previous block to get the next eight key stream characters
                int c0 = s0 ^ tk[0];
                int c1 = s1 ^ tk[1];
                int c2 = s2 ^ tk[2];
                int c3 = s3 ^ tk[3];
                int j;
                for (j = 4; j < 36; j += 8) {
                    int t0 = tw0[c0 & 0xff] ^ tw1[c1 >> 8 & 0xff] ^ tw2[c2 >> 16 & 0xff] ^ tw3[c3 >>> 24] ^ tk[j];
                    int t1 = tw0[c1 & 0xff] ^ tw1[c2 >> 8 & 0xff] ^ tw2[c3 >> 16 & 0xff] ^ tw3[c0 >>> 24] ^ tk[j + 1];
                    int t2 = tw0[c2 & 0xff] ^ tw1[c3 >> 8 & 0xff] ^ tw2[c0 >> 16 & 0xff] ^ tw3[c1 >>> 24] ^ tk[j + 2];
                    int t3 = tw0[c3 & 0xff] ^ tw1[c0 >> 8 & 0xff] ^ tw2[c1 >> 16 & 0xff] ^ tw3[c2 >>> 24] ^ tk[j + 3];
                    c0 = tw0[t0 & 0xff] ^ tw1[t1 >> 8 & 0xff] ^ tw2[t2 >> 16 & 0xff] ^ tw3[t3 >>> 24] ^ tk[j + 4];
                    c1 = tw0[t1 & 0xff] ^ tw1[t2 >> 8 & 0xff] ^ tw2[t3 >> 16 & 0xff] ^ tw3[t0 >>> 24] ^ tk[j + 5];
                    c2 = tw0[t2 & 0xff] ^ tw1[t3 >> 8 & 0xff] ^ tw2[t0 >> 16 & 0xff] ^ tw3[t1 >>> 24] ^ tk[j + 6];
                    c3 = tw0[t3 & 0xff] ^ tw1[t0 >> 8 & 0xff] ^ tw2[t1 >> 16 & 0xff] ^ tw3[t2 >>> 24] ^ tk[j + 7];
                }
                int t0 = tw0[c0 & 0xff] ^ tw1[c1 >> 8 & 0xff] ^ tw2[c2 >> 16 & 0xff] ^ tw3[c3 >>> 24] ^ tk[j];
                int t1 = tw0[c1 & 0xff] ^ tw1[c2 >> 8 & 0xff] ^ tw2[c3 >> 16 & 0xff] ^ tw3[c0 >>> 24] ^ tk[j + 1];
                int t2 = tw0[c2 & 0xff] ^ tw1[c3 >> 8 & 0xff] ^ tw2[c0 >> 16 & 0xff] ^ tw3[c1 >>> 24] ^ tk[j + 2];
                int t3 = tw0[c3 & 0xff] ^ tw1[c0 >> 8 & 0xff] ^ tw2[c1 >> 16 & 0xff] ^ tw3[c2 >>> 24] ^ tk[j + 3];
                int last = j + 4;
                s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ tk[last + 0];
                s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ tk[last + 1];
                s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ tk[last + 2];
                s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ tk[last + 3];
            }
            switch (i % 8) {
                case 0:
                    buf[i] = (char) (s0 >> 16 ^ buf[i]);
                    break;
                case 1:
                    buf[i] = (char) (s0 ^ buf[i]);
                    break;
                case 2:
                    buf[i] = (char) (s1 >> 16 ^ buf[i]);
                    break;
                case 3:
                    buf[i] = (char) (s1 ^ buf[i]);
                    break;
                case 4:
                    buf[i] = (char) (s2 >> 16 ^ buf[i]);
                    break;
                case 5:
                    buf[i] = (char) (s2 ^ buf[i]);
                    break;
                case 6:
                    buf[i] = (char) (s3 >> 16 ^ buf[i]);
                    break;
                case 7:
                    buf[i] = (char) (s3 ^ buf[i]);
                    break;
                default:
                    break;
            }
        }
        return new String(buf);
    }
}
