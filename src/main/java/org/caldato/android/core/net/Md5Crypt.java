/*
 * Computes an MD5 digest over bytes fed in pieces, one 64-byte block at a time. update copies
 * bytes into block and runs transform each time a block fills, which folds it into the four state
 * registers; count tracks the total, so the fill level of block is always count % 64. store writes
 * the registers, count and the unfinished block as text, and the String constructor rebuilds
 * exactly that state, so hashing can go on where it stopped. end feeds padding and the bit length
 * through update, then reads the digest out of state.
 */
package org.caldato.android.core.net;

import org.caldato.android.core.simple.Common;

/**
 * MD5 (RFC 1321) whose intermediate state can be saved with {@link #store()} and resumed with
 * {@link #Md5Crypt(String)}, so an interrupted download need not be hashed again from the start.
 */
public class Md5Crypt {

  /**
   * Left-rotation amounts per step, with four values repeated within each round of 16 steps.
   */
  private static final int[] S = {
      7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
      5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
      4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
      6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };
  private static final int[] K = new int[64];

  static {
    for (int i = 0; i < 64; i++) {
      // Each constant is floor(|sin(i+1)| * 2^32). Many of these values exceed Integer.MAX_VALUE;
      // casting through long keeps the low 32 bits, whereas a direct double-to-int cast would
      // clamp them.
      K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
    }
  }

  private final int[] state = new int[4];
  /** Bytes fed so far. */
  private long count;
  /** Bytes of the current, not yet full block: count % 64 of them are valid. */
  private final byte[] block = new byte[64];

  /** A fresh digest. */
  public Md5Crypt() {
    reset();
  }

  /**
   * Resumes a state saved with {@link #store()}. null or unreadable text gives a fresh digest.
   */
  public Md5Crypt(String stored) {
    reset();
    if (stored == null) {
      return;
    }
    try {
      // Limit -1 keeps a trailing empty field, so a state stored with no partial bytes still
      // splits into six parts.
      String[] parts = stored.split(",", -1);
      long c = Long.parseLong(parts[4]);
      byte[] partial = Common.toByteArray(parts[5]);
      // Any failed check or parse exception leaves the fresh state from reset. The hex length test
      // catches odd-length text, which toByteArray would shorten silently. Example: count 70 needs
      // 70 & 63 = 6 partial bytes, that is 12 hex characters.
      if (parts.length != 6 || c < 0 || partial.length != (int) (c & 63) || parts[5].length() != 2 * partial.length) {
        return;
      }
      for (int i = 0; i < 4; i++) {
        // store writes the registers unsigned and without leading zeros, for example "efcdab89".
        // Integer.parseInt would reject that as out of range, so each register is read as a long
        // and then narrowed.
        state[i] = (int) Long.parseLong(parts[i], 16);
      }
      System.arraycopy(partial, 0, block, 0, partial.length);
      count = c;
    } catch (Exception e) {
      reset();
    }
  }

  /**
   * block is not cleared: with count 0 its old bytes count as invalid and are overwritten before
   * use.
   */
  private void reset() {
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    count = 0;
  }

  /** Number of bytes already covered by this state. */
  public long getStart() {
    return count;
  }

  /** Feeds the first n bytes of buf. */
  public void update(byte[] buf, int n) {
    for (int i = 0; i < n; i++) {
      // Index of this byte within the current block, taken before count grows.
      int pos = (int) (count & 63);
      block[pos] = buf[i];
      count++;
      // The 64th byte completes the block, so the block is hashed at once and the next byte starts
      // again at position 0.
      if (pos == 63) {
        transform();
      }
    }
  }

  /** The registers (hex), the byte count and the partial block (hex), comma separated. */
  public String store() {
    byte[] partial = new byte[(int) (count & 63)];
    System.arraycopy(block, 0, partial, 0, partial.length);
    return Integer.toHexString(state[0]) + "," + Integer.toHexString(state[1]) + ","
        + Integer.toHexString(state[2]) + "," + Integer.toHexString(state[3]) + ","
        + count + "," + Common.fromByteArray(partial);
  }

  /** Pads and finishes, returns the 16-byte digest. */
  public byte[] end() {
    // Message length in bits, taken before the padding goes through update and raises count.
    long bits = count << 3;
    // Pads until count reaches 56 mod 64, which leaves 8 bytes for the length. Example: count 10
    // gets 46 bytes of padding; count 60 gets 60, which spills into a second block (60 + 60 + 8 =
    // 128).
    byte[] pad = new byte[(int) ((count & 63) < 56 ? 56 - (count & 63) : 120 - (count & 63))];
    pad[0] = (byte) 0x80;
    update(pad, pad.length);
    byte[] length = new byte[8];
    for (int i = 0; i < 8; i++) {
      length[i] = (byte) (bits >>> (8 * i));
    }
    update(length, 8);
    byte[] digest = new byte[16];
    for (int i = 0; i < 16; i++) {
      // Registers are written out little-endian, state[0] first.
      digest[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
    }
    return digest;
  }

  private void transform() {
    int[] x = new int[16];
    for (int i = 0; i < 16; i++) {
      // Message words are read little-endian from the block.
      x[i] = (block[4 * i] & 0xff) | (block[4 * i + 1] & 0xff) << 8
          | (block[4 * i + 2] & 0xff) << 16 | (block[4 * i + 3] & 0xff) << 24;
    }
    int a = state[0], b = state[1], c = state[2], d = state[3];
    for (int i = 0; i < 64; i++) {
      int f, g;
      // Each round of 16 steps has its own mixing function and its own order of message words.
      // Example: step 17 reads word (5*17+1) & 15 = 6.
      if (i < 16) {
        f = (b & c) | (~b & d);
        g = i;
      } else if (i < 32) {
        f = (d & b) | (~d & c);
        g = (5 * i + 1) & 15;
      } else if (i < 48) {
        f = b ^ c ^ d;
        g = (3 * i + 5) & 15;
      } else {
        f = c ^ (b | ~d);
        g = (7 * i) & 15;
      }
      int t = d;
      d = c;
      c = b;
      // One step: the new b adds the rotated sum to b, and the other registers shift one place.
      b = b + Integer.rotateLeft(a + f + K[i] + x[g], S[i]);
      a = t;
    }
    // The result of the block is added to the previous state rather than stored over it.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }
}
