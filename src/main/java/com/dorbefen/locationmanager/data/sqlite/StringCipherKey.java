/*
 * Turns an encoded string back into text by XORing its characters with a keystream made by
 * repeatedly encrypting a 128-bit block under a table-driven cipher. On first use, exists calls
 * buildTables, which fills the S-box, the four round tables, the expanded key and the starting
 * block into the shared tables array. buildTables then has findCallerIndex record which stack
 * frame later calls should read. Each exists call hashes that frame's class and method name into
 * the starting block, so the same input gives different output for different callers. Applying
 * exists twice from the same caller returns the original string.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * Decrypts strings with an AES-128 style block cipher run as a keystream; the keystream also
 * depends on which method calls exists.
 */
public class StringCipherKey
{
  // [0] S-box, [1..4] round tables, [5] expanded key, [6] initial block, [7] stack frame index of the caller
  private static Object[] tables;

  /**
   * Java masks the shift count to five bits, so distance 8 gives value << 24 | value >>> 8.
   */
  private static final int rotateRight(int value, int distance) {
      return (value << (32 - distance)) | (value >>> distance);
  }

  /**
   * Substitutes each byte of a little-endian word. The top byte is left sign-extended, but
   * shifting it by 24 discards those sign bits, so the result stays exact.
   */
  private static final int substituteWord(byte sbox[], int word) {
      try {
          return (sbox[word & 0xff] & 0xff) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16) | (sbox[(word >> 24) & 0xff] << 24);
      } catch (Exception exception) {
          return sbox[word & 0x7f] >> 8;
      }
  }

  private static final void buildTables() {
      int powers[] = new int[256];
      byte sbox[] = new byte[256];
      int table0[] = new int[256];
      int table1[] = new int[256];
      int table2[] = new int[256];
      int table3[] = new int[256];
      int roundConstants[] = new int[30];
      int power = 1;
      for(int i = 0; i < 256; i++)
      {
          powers[i] = power;
          // Multiplies power by 3 in GF(2^8): power << 1 doubles it, and 283 (0x11B) clears bit 8
          // when the top bit was set. For example, the sequence runs 1, 3, 5, 15, 17 and so on.
          power ^= (power << 1) ^ (283 * (power >>> 7));
      }

      sbox[0] = 99;
      try {
          for(int i = 0; i < 255; i++)
          {
              // Because the powers of 3 cycle with period 255, powers[255 - i] is the inverse of
              // powers[i]. sbox[0] is set above because 0 has no inverse; doubling the byte into
              // value lets the right shifts act as rotations before the cast keeps the low 8 bits.
              int value = powers[255 - i];
              value |= value << 8;
              sbox[powers[i]] = (byte)((value ^ ((value >> 4) ^ (value >> 5) ^ (value >> 6) ^ (value >> 7))) ^ 0x63);
          }
          for(int i = 0; i < 256; i++)
          {
              int substituted = sbox[i] & 0xff;
              // Doubles substituted in GF(2^8); for example, 0x80 gives 0x100 ^ 0x11B = 0x1B.
              int doubled = substituted << 1 ^ 283 * (substituted >>> 7);
              // Packs 2·s in the low byte, s in the next two bytes and 3·s in the top byte, which
              // is the column order the little-endian lookups in exists expect.
              int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & 0xffffffff;
              table0[i] = column;
              // A negative shift count is masked to its positive equivalent, so these three lines
              // rotate column left by 8, 16 and 24 bits.
              table1[i] = column << 8 | column >>> -8;
              table2[i] = column << 16 | column >>> -16;
              table3[i] = column << 24 | column >>> -24;
          }

          int roundConstant = 1;
          // Only the first ten constants are read, by the key expansion at index w / 4 - 1 for w =
          // 4, 8, ..., 40.
          for(int i = 0; i < 30;)
          {
              roundConstants[i] = roundConstant;
              roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
              i++;
          }
      } catch (Exception exception) {
      }

      byte key[] = new byte[16];
      try
      {
          key[0] = 0;
          key[1] = 0;
          key[2] = 0;
          key[3] = 0;
      }
      catch(Exception exception1) { }
      key[4] = 0;
      key[5] = 0;
      key[6] = 0;
      key[7] = 0;
      key[8] = 0;
      key[9] = 0;
      key[10] = 0;
      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
      int keyWords = 4;
      int rounds = keyWords + 6;
      // With four key words and ten rounds this holds 44 words, and the encryption in exists reads
      // up to roundKeys[43].
      int roundKeys[] = new int[4 * (rounds + 1)];
      int wordIndex = 0;
      for (int k = 0; k < 16; k += 4) {
          // Words are packed little-endian, to match the table indexing in exists.
          roundKeys[wordIndex++] = key[k] & 0xff | (key[k + 1] & 0xff) << 8 | (key[k + 2] & 0xff) << 16 | key[k + 3] << 24;
      }

      // key expansion
      for (int w = keyWords; w < 4 * (rounds + 1); w++) {
          // The index expression equals w - 1, since (n >> 2) * 4 + (n & 3) is n for any
          // non-negative n; the same holds at 107 for w and w - keyWords.
          int temp = roundKeys[((w - 1) >> 2) * 4 + ((w - 1) & 3)];
          if (w % keyWords == 0) {
              temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[w / keyWords - 1];
          } else if (keyWords > 6 && w % keyWords == 4) {
              temp = substituteWord(sbox, temp);
          }
          roundKeys[(w >> 2) * 4 + (w & 3)] = roundKeys[((w - keyWords) >> 2) * 4 + ((w - keyWords) & 3)] ^ temp;
      }
        int initialBlock[] = new int[4];
        initialBlock[0] = 1725597606;
        initialBlock[1] = 2008825426;
        initialBlock[2] = -1316905693;
        initialBlock[3] = -322707776;
        Object result[] = new Object[8];
        result[0] = sbox;
        result[1] = table0;
        result[2] = table1;
        result[3] = table2;
        result[4] = table3;
        result[5] = roundKeys;
        result[6] = initialBlock;
        // tables must be assigned before findCallerIndex runs, because that method writes the
        // caller frame index into tables[7].
        tables = result;
        findCallerIndex();

  }

  private static final void findCallerIndex()
  {
      try
      {
          StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
          int length = stackTrace.length;
          // Walks frames from index 1 upward and stops at the first one whose class name plus
          // method name hashes to the fixed value. If none matches, tables[7] stays null and the
          // cast in exists fails.
          for(int index = 1; index < length; index++) {
              StringBuilder sb = new StringBuilder();
              try {
                  sb.append(stackTrace[index].getClassName());
                  sb.append(stackTrace[index].getMethodName());
              } catch (Exception exception) {
                  // If reading a frame's names throws, index 4 is stored, but the finally block
                  // still runs the hash test on whatever was appended and may overwrite it.
                  tables[7] = 4;
              } finally {
                  // The matching frame index is stored and reused by every later exists call,
                  // which reads that frame position directly.
                  if(sb.toString().hashCode() == 660676032) {
                      tables[7] = index;
                      return;
                  }
              }
          }
      } catch (Exception exception) {
          // If fetching the stack itself fails, index 3 is used instead.
          tables[7] = 3;
      }

  }

  static final String exists(String s)
  {
      if(tables == null)
          buildTables();
      StackTraceElement stackTrace[] = Thread.currentThread().getStackTrace();
      // The frame position is fixed at first use, so which method lands there depends on the call
      // depth of each later call; a different method at that position gives a different hash and
      // so a different keystream.
      int hash = (stackTrace[(int)tables[7]].getClassName() + stackTrace[(int)tables[7]].getMethodName()).hashCode();
      int initialBlock[] = (int[])tables[6];
      int state0 = initialBlock[0] ^ hash;
      int state1 = initialBlock[1] ^ hash;
      int state2 = initialBlock[2] ^ hash;
      int state3 = initialBlock[3] ^ hash;
      int roundKeys[] = (int[])tables[5];
      int table0[] = (int[])tables[1];
      int table1[] = (int[])tables[2];
      int table2[] = (int[])tables[3];
      int table3[] = (int[])tables[4];
      byte sbox[] = (byte[])tables[0];
      char chars[] = s.toCharArray();
      // A null s throws at toCharArray, and an empty s returns an empty string without running the
      // cipher.
      for(int index = 0; index < chars.length;)
      {
          // every 8 chars the state block is encrypted again to give the next keystream block
          if(index % 8 == 0)
          {
              int w0 = state0 ^ roundKeys[0];
              int w1 = state1 ^ roundKeys[1];
              int w2 = state2 ^ roundKeys[2];
              int w3 = state3 ^ roundKeys[3];
              int round;
              // Each pass performs two full rounds and advances round by 8, so passes start at 4,
              // 12, 20 and 28 and leave round at 36. With the round below, that makes nine table
              // rounds before the S-box round at key offset 40.
              for(round = 4; round < 36; round += 4)
              {
                  int x0 = table0[w0 & 0xff] ^ table1[(w1 >> 8) & 0xff] ^ table2[(w2 >> 16) & 0xff] ^ table3[w3 >>> 24] ^ roundKeys[round];
                  int x1 = table0[w1 & 0xff] ^ table1[(w2 >> 8) & 0xff] ^ table2[(w3 >> 16) & 0xff] ^ table3[w0 >>> 24] ^ roundKeys[round + 1];
                  int x2 = table0[w2 & 0xff] ^ table1[(w3 >> 8) & 0xff] ^ table2[(w0 >> 16) & 0xff] ^ table3[w1 >>> 24] ^ roundKeys[round + 2];
                  int x3 = table0[w3 & 0xff] ^ table1[(w0 >> 8) & 0xff] ^ table2[(w1 >> 16) & 0xff] ^ table3[w2 >>> 24] ^ roundKeys[round + 3];
                  round += 4;
                  w0 = table0[x0 & 0xff] ^ table1[(x1 >> 8) & 0xff] ^ table2[(x2 >> 16) & 0xff] ^ table3[x3 >>> 24] ^ roundKeys[round];
                  w1 = table0[x1 & 0xff] ^ table1[(x2 >> 8) & 0xff] ^ table2[(x3 >> 16) & 0xff] ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                  w2 = table0[x2 & 0xff] ^ table1[(x3 >> 8) & 0xff] ^ table2[(x0 >> 16) & 0xff] ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                  w3 = table0[x3 & 0xff] ^ table1[(x0 >> 8) & 0xff] ^ table2[(x1 >> 16) & 0xff] ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
              }

              int x0 = table0[w0 & 0xff] ^ table1[(w1 >> 8) & 0xff] ^ table2[(w2 >> 16) & 0xff] ^ table3[w3 >>> 24] ^ roundKeys[round];
              int x1 = table0[w1 & 0xff] ^ table1[(w2 >> 8) & 0xff] ^ table2[(w3 >> 16) & 0xff] ^ table3[w0 >>> 24] ^ roundKeys[round + 1];
              int x2 = table0[w2 & 0xff] ^ table1[(w3 >> 8) & 0xff] ^ table2[(w0 >> 16) & 0xff] ^ table3[w1 >>> 24] ^ roundKeys[round + 2];
              int x3 = table0[w3 & 0xff] ^ table1[(w0 >> 8) & 0xff] ^ table2[(w1 >> 16) & 0xff] ^ table3[w2 >>> 24] ^ roundKeys[round + 3];
              round += 4;
              // final round: S-box only
              state0 = (sbox[x0 & 0xff] & 0xff) ^ ((sbox[(x1 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(x2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[x3 >>> 24] << 24) ^ roundKeys[round + 0];
              state1 = (sbox[x1 & 0xff] & 0xff) ^ ((sbox[(x2 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(x3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[x0 >>> 24] << 24) ^ roundKeys[round + 1];
              state2 = (sbox[x2 & 0xff] & 0xff) ^ ((sbox[(x3 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(x0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[x1 >>> 24] << 24) ^ roundKeys[round + 2];
              state3 = (sbox[x3 & 0xff] & 0xff) ^ ((sbox[(x0 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(x1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[x2 >>> 24] << 24) ^ roundKeys[round + 3];
          }
          // Each 32-bit state word covers two chars: its high 16 bits go to the even position and
          // its low 16 bits to the odd one. The compound XOR truncates to char; for example, index
          // 5 uses the low half of state2.
          switch(index % 8)
          {
          case 0:
              chars[index] ^= state0 >> 16;
              break;

          case 1:
              chars[index] ^= state0;
              break;

          case 2:
              chars[index] ^= state1 >> 16;
              break;

          case 3:
              chars[index] ^= state1;
              break;

          case 4:
              chars[index] ^= state2 >> 16;
              break;

          case 5:
              chars[index] ^= state2;
              break;

          case 6:
              chars[index] ^= state3 >> 16;
              break;

          case 7:
              chars[index] ^= state3;
              break;
          }
          index++;
      }

      return new String(chars);
  }
}
