/*
 * Fills "<%=key%>" placeholders in a stored text from a map, and supplies decrypt, which XORs each
 * character of a string with a key stream from a table-driven block cipher. The cipher tables,
 * expanded round keys and a stack-frame depth are built lazily into the shared static tables array
 * on the first decrypt call, with initTables running checkCaller last to record that depth. Each
 * decrypt then hashes the class and method name found at that depth, so the same input gives
 * different output depending on which method sits at that position in the call stack.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class StringTemplate {

    private String text;

    public StringTemplate(String t) {
        text = t;
    }

    /**
     * Copies the text one character at a time, replacing each "<%=key%>" with variables.get(key);
     * e.g. "Hi <%=name%>!" with name mapped to "Bo" gives "Hi Bo!". A "<" or "<%" not followed by
     * the marker is copied unchanged, including one at the very end of the text.
     */
    public String render(HashMap<String, String> variables) throws IOException {
        StringReader reader = new StringReader(text);
        StringWriter writer = new StringWriter();

        int cur;

        while ((cur = reader.read()) != -1) {
            // We found '<', lets look ahead to see if it's a Template.
            if (cur == '<') {
                int next = reader.read();
                // strangely we have '<' at the end of file
                if (next == -1) {
                    writer.write(cur);
                    break;
                }

                // It is not the Template
                if (next != '%') {
                    // The character after "<" is written without being examined, so "<<%=k%>" is
                    // copied literally rather than expanded.
                    writer.write(cur);
                    writer.write(next);
                    continue;
                }

                next = reader.read();

                // strangely we have '<%' at the end of file
                if (next == -1) {
                    writer.write(cur);
                    writer.write('%');
                    break;
                }

                // It is the Template
                if (next == '=') {
                    String key = readKey(reader);
                    // A key absent from the map throws IllegalArgumentException with the key
                    // appended; a key mapped to null is written as the text "null" by
                    // StringWriter.append.
                    if (!variables.containsKey(key))
                        throw new IllegalArgumentException(Decoder.decode(decrypt("")) + key);

                    writer.append(variables.get(key));
                }
                // It only looks like Template
                else {
                    writer.write(cur);
                    writer.write('%');
                    writer.write(next);
                }
            } else {
                writer.write(cur);
            }
        }
        return writer.toString();
    }

    private static String decodeText(String txt) {
        return Decoder.decode(decrypt(""));
    }

    /**
     * Reads up to and including the closing "%>"; a "%" followed by any other character keeps both
     * characters in the key, and end of input before "%>" throws IllegalStateException. Every
     * occurrence of one decoded string is removed from the finished key.
     */
    private static String readKey(Reader reader) throws IOException {
        StringBuilder keyBuilder = new StringBuilder();
        while (true) {
            int read = reader.read();
            if (read == -1) {
                throw new IllegalStateException(Decoder.decode(decrypt("")));
            } else {
                if (read == '%') {
                    int next = reader.read();
                    if (next == -1) {
                        throw new IllegalStateException(Decoder.decode(decrypt("")));
                    } else if (next == '>') {
                        return keyBuilder.toString().replace(Decoder.decode(decrypt("")), "");
                    } else {
                        keyBuilder.append((char) read).append((char) next);
                        continue;
                    }
                }
                keyBuilder.append((char) read);
            }
        }
    }


    /**
     * String decryption: an AES-128 key stream seeded from the caller's name.
     */


    private static Object[] tables;


    /**
     * Java uses only the low five bits of a shift distance, so value << -distance equals value <<
     * (32 - distance); e.g. distance 8 moves byte 1 into byte 0 and byte 0 into byte 3.
     */
    private static final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << (-distance));
    }

    /**
     * Replaces each of the four bytes of word with its box entry; the top byte needs no mask
     * because shifting left by 24 discards its sign-extended bits.
     */
    private static final int subWord(byte[] box, int word) {
        return ((((box[(word >> 8) & 255] & 255) << 8) | (box[word & 255] & 255)) | ((box[(word >> 16) & 255] & 255) << 16)) | (box[(word >> 24) & 255] << 24);
    }

    /**
     * Builds every cipher table from scratch from a 16-byte key, giving 16 / 4 + 6 = 10 rounds and
     * (10 + 1) * 4 = 44 round-key words.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        int i;
        int value = 1;
        for (i = 0; i < 256; i++) {
            powers[i] = value;
            // value ^ (value times 2, reduced by 283) equals value times 3 in the byte field, so
            // powers[i] is 3 to the power i: 1, 3, 5, 15, and so on.
            value ^= (((value >>> 7) * 283) ^ (value << 1));
        }
        byte[] sBox = new byte[256];
        sBox[0] = 99;
        // For each nonzero byte powers[i], powers[255 - i] is its multiplicative inverse; copying
        // it into bits 8 to 15 lets the right shifts act as byte rotations for the affine step.
        // Zero has no inverse, which is why sBox[0] is set directly.
        for (i = 0; i < 255; i++) {
            value = powers[255 - i];
            value |= (value << 8);
            sBox[powers[i]] = (byte) ((((((value ^ 99) ^ (value >> 4)) ^ (value >> 5)) ^ (value >> 6)) ^ (value >> 7)));
        }
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] table4 = new int[256];
        for (i = 0; i < 256; i++) {
            int s = sBox[i] & 255;
            int doubled = (s << 1) ^ ((s >>> 7) * 283);
            // Packs one column with 2s in the low byte, s in the two middle bytes and 3s in the
            // top byte; table2 to table4 hold that column rotated left by 8, 16 and 24 bits, since
            // >>> -8 acts as >>> 24.
            int column = (((((doubled ^ s) << 24) | (s << 16)) | (s << 8)) | doubled) & -1;
            table1[i] = column;
            table2[i] = (column << 8) | (column >>> -8);
            table3[i] = (column << 16) | (column >>> -16);
            table4[i] = (column << 24) | (column >>> -24);
        }
        // With a 16-byte key only the first 10 entries are read, because word / 4 - 1 runs from 0
        // to 9 for words 4 to 43.
        int[] rcon = new int[30];
        i = 0;
        value = 1;
        while (i < 30) {
            rcon[i] = value;
            value = (value << 1) ^ ((value >>> 7) * 283);
            i++;
        }
        byte[] key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int rounds = (key.length / 4) + 6;
        int[] roundKeys = new int[((rounds + 1) * 4)];
        i = 0;
        int word = 0;
        // Loads the key's four words little-endian; the index ((word >> 2) * 4) + (word & 3)
        // always equals word itself.
        while (true) {
            int offset = i;
            if (offset >= 16) {
                break;
            }
            int nextWord = word + 1;
            roundKeys[((word >> 2) * 4) + (word & 3)] = (((key[offset + 3] << 24) | ((key[offset + 2] & 255) << 16)) | ((key[offset + 1] & 255) << 8)) | (key[offset] & 255);
            i = offset + 4;
            word = nextWord;
        }
        i = (rounds + 1) << 2;
        // Each new word is the word four places back XOR temp, and every fourth word first
        // rotates, substitutes and XORs a round constant. The third branch is reached only for
        // keys longer than 24 bytes.
        for (word = (key.length / 4); word < i; word++) {
            int temp;
            if (word % (key.length / 4) == 0) {
                temp = (subWord(sBox, rotateRight(roundKeys[(((word - 1) >> 2) * 4) + ((word - 1) & 3)], 8)) ^ rcon[(word / (key.length / 4)) - 1]);
            } else if ((key.length / 4) <= 6 || word % (key.length / 4) != 4) {
                temp = roundKeys[(((word - 1) >> 2) * 4) + ((word - 1) & 3)];
            } else {
                temp = subWord(sBox, roundKeys[(((word - 1) >> 2) * 4) + ((word - 1) & 3)]);
            }
            roundKeys[((word >> 2) * 4) + (word & 3)] = roundKeys[(((word - (key.length / 4)) >> 2) * 4) + ((word - (key.length / 4)) & 3)] ^ temp;
        }

        int[] ivMask = new int[]{0, 0, 0, 0};
        tables = new Object[]{sBox, table1, table2, table3, table4, roundKeys, ivMask, null};

        // Must run after tables is assigned, because checkCaller writes its result into tables[7].
        checkCaller();
    }


    /**
     * Scans the current stack from index 1 for the frame whose class name plus method name hashes
     * to the stored constant, and records that index in tables[7]. If building a name throws, 4 is
     * stored; if the scan itself throws, 3 is stored.
     */
    private static final void checkCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            for (int i = 1; i < length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == -1060640422) {
                        tables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }


    /**
     * Encrypting and decrypting are the same operation, since each character is only XORed with
     * the key stream.
     */
    static final String decrypt(String encrypted) {

        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The name at the recorded depth is read from decrypt's own stack, so the seed depends on
        // which method called decrypt; the same hash goes into all four state words before the
        // mask is applied.
        String str = stackTrace[((Integer) tables[7]).intValue()].getClassName() + stackTrace[((Integer) tables[7]).intValue()].getMethodName();
        int hashCode = str.hashCode();

        int[] ivMask = ((int[]) tables[6]);
        int block0 = hashCode ^ ivMask[0];
        int block1 = hashCode ^ ivMask[1];
        int block2 = hashCode ^ ivMask[2];
        int block3 = hashCode ^ ivMask[3];

        int[] roundKeys = ((int[]) tables[5]);
        int[] table1 = ((int[]) tables[1]);
        int[] table2 = ((int[]) tables[2]);
        int[] table3 = ((int[]) tables[3]);
        int[] table4 = ((int[]) tables[4]);
        byte[] inverseBox = ((byte[]) tables[0]);

        char[] chars = encrypted.toCharArray();

        for (int charsId = 0; charsId < chars.length; charsId++) {

            // every 8 chars the previous block is encrypted again to extend the key stream
            if (charsId % 8 == 0) {
                // The initial key addition uses round keys 0 to 3; the loop then runs eight full
                // rounds with keys 4 to 35, followed by one more full round with 36 to 39 and a
                // final round with 40 to 43, ten rounds in total.
                int state0 = block0 ^ roundKeys[0];
                int state1 = block1 ^ roundKeys[1];
                int state2 = block2 ^ roundKeys[2];
                int state3 = block3 ^ roundKeys[3];
                int round = 4;

                while (round < (roundKeys.length - 8)) {
                    int s0 = table1[state0 & 255];
                    int s1 = table2[(state1 >> 8) & 255];
                    int s2 = table3[(state2 >> 16) & 255];
                    int s3 = table4[state3 >>> 24];
                    int key = round + 1;
                    int tmpState0 = s0 ^ s1 ^ s2 ^ s3 ^ roundKeys[round];

                    s0 = table1[state1 & 255];
                    s1 = table2[(state2 >> 8) & 255];
                    s2 = table3[(state3 >> 16) & 255];
                    s3 = table4[state0 >>> 24];
                    round = key + 1;
                    int tmpState1 = s0 ^ s1 ^ s2 ^ s3 ^ roundKeys[key];

                    s0 = table1[state2 & 255];
                    s1 = table2[(state3 >> 8) & 255];
                    s2 = table3[(state0 >> 16) & 255];
                    s3 = table4[state1 >>> 24];
                    key = round + 1;
                    int tmpState2 = s0 ^ s1 ^ s2 ^ s3 ^ roundKeys[round];

                    s0 = table1[state3 & 255];
                    s1 = table2[(state0 >> 8) & 255];
                    s2 = table3[(state1 >> 16) & 255];
                    s3 = table4[state2 >>> 24];
                    round = key + 1;
                    int tmpState3 = s0 ^ s1 ^ s2 ^ s3 ^ roundKeys[key];

                    state0 = tmpState0;
                    state1 = tmpState1;
                    state2 = tmpState2;
                    state3 = tmpState3;
                }
                int mixed0 = table1[state0 & 255] ^ table2[(state1 >> 8) & 255] ^ table3[(state2 >> 16) & 255] ^ table4[state3 >>> 24] ^ roundKeys[round];
                int mixed1 = table1[state1 & 255] ^ table2[(state2 >> 8) & 255] ^ table3[(state3 >> 16) & 255] ^ table4[state0 >>> 24] ^ roundKeys[round + 1];
                int mixed2 = table1[state2 & 255] ^ table2[(state3 >> 8) & 255] ^ table3[(state0 >> 16) & 255] ^ table4[state1 >>> 24] ^ roundKeys[round + 2];
                int mixed3 = table1[state3 & 255] ^ table2[(state0 >> 8) & 255] ^ table3[(state1 >> 16) & 255] ^ table4[state2 >>> 24] ^ roundKeys[round + 3];

                // final round
                block0 = inverseBox[mixed0 & 255] & 255 ^ (inverseBox[(mixed1 >> 8) & 255] & 255) << 8 ^ (inverseBox[(mixed2 >> 16) & 255] & 255) << 16 ^ inverseBox[mixed3 >>> 24] << 24 ^ roundKeys[round + 4];
                block1 = inverseBox[mixed1 & 255] & 255 ^ (inverseBox[(mixed2 >> 8) & 255] & 255) << 8 ^ (inverseBox[(mixed3 >> 16) & 255] & 255) << 16 ^ inverseBox[mixed0 >>> 24] << 24 ^ roundKeys[round + 5];
                block2 = inverseBox[mixed2 & 255] & 255 ^ (inverseBox[(mixed3 >> 8) & 255] & 255) << 8 ^ (inverseBox[(mixed0 >> 16) & 255] & 255) << 16 ^ inverseBox[mixed1 >>> 24] << 24 ^ roundKeys[round + 6];
                block3 = inverseBox[mixed3 & 255] & 255 ^ (inverseBox[(mixed0 >> 8) & 255] & 255) << 8 ^ (inverseBox[(mixed1 >> 16) & 255] & 255) << 16 ^ inverseBox[mixed2 >>> 24] << 24 ^ roundKeys[round + 7];

            }

            // Each group of 8 characters uses the four block words, high 16 bits then low 16 bits;
            // e.g. index 9 gives 9 % 8 = 1, the low half of block0 after the second encryption.
            switch (charsId % 8) {
                case 0:
                    chars[charsId] = (char) (block0 >> 16 ^ chars[charsId]);
                    break;
                case 1:
                    chars[charsId] = (char) (block0 ^ chars[charsId]);
                    break;
                case 2:
                    chars[charsId] = (char) (block1 >> 16 ^ chars[charsId]);
                    break;
                case 3:
                    chars[charsId] = (char) (block1 ^ chars[charsId]);
                    break;
                case 4:
                    chars[charsId] = (char) (block2 >> 16 ^ chars[charsId]);
                    break;
                case 5:
                    chars[charsId] = (char) (block2 ^ chars[charsId]);
                    break;
                case 6:
                    chars[charsId] = (char) (block3 >> 16 ^ chars[charsId]);
                    break;
                case 7:
                    chars[charsId] = (char) (block3 ^ chars[charsId]);
                    break;
            }

        }

        return new String(chars);
    }

}
