/*
 * Converts bytes to and from the standard Base64 alphabet with '=' padding. The array methods wrap
 * their input in byte-array streams, delegate to the stream methods and return the output as a
 * UTF-8 string. Encoding packs three bytes into 24 bits for writeOut, and decoding maps characters
 * through replaceBase64 to rebuild up to three bytes from four characters.
 */
package org.caldato.android.core.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64 {
  
  /**
   * Indexes 0 to 63 hold the alphabet and index 64 holds the padding character '='.
   */
  private final static byte[] BASE64;
  
  static {
    String b64s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    BASE64 = new byte[65];
    for (int i=0; i < BASE64.length; i++) {
      BASE64[i] = (byte)b64s.charAt(i);
    }
  }
  
  public static String codeBase64(byte[] raw) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream((raw.length / 3 + 1) * 4);
    ByteArrayInputStream bais = new ByteArrayInputStream(raw);
    codeBase64(bais, baos, -1);
    return new String(baos.toByteArray(), "UTF8");
  }

  public static String decodeBase64(byte[] base64) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream((base64.length / 4 + 1) * 3);
    ByteArrayInputStream bais = new ByteArrayInputStream(base64);
    decodeBase64(bais, baos);
    return new String(baos.toByteArray(), "UTF8");
  }
  
  /**
   * BASE 64 Encodes input data to output data.
   * 
   * @param in
   *          the raw input stream
   * @param out
   *          the base 64 encoded output stream
   * @param maxlinelength
   *          max line length (76 for MIME), -1 is infinite.
   * @return the number of characters encoded, line breaks not counted.
   * @throws IOException
   */
  public static int codeBase64(InputStream in, OutputStream out, int maxlinelength) throws IOException {
    int threeBytes[] = new int[3];
    int count = 0;
    // Shared with writeOut: slot 0 is the line limit and slot 1 counts the characters on the
    // current line.
    int[] linesize = new int[] { maxlinelength, 0 };
    int i = 0;
    // i also advances on the final read, so the -1 end marker lands in the array; after the loop,
    // i-- leaves the leftover byte count, e.g. 4 input bytes leave 1.
    while ((threeBytes[i++] = in.read()) != -1) {
      if (i == 3) {
        writeOut(threeBytes, out, 0, linesize);
        count++;
        linesize[1] += 4;
        i = 0;
      }
    }
    i--;
    // The stored -1 must be zeroed before packing: one leftover byte clears slots 1 and 2, two
    // clear slot 2, and 3 - i is the number of '=' written.
    if (i != 0) {
      if (i == 1) {
        threeBytes[1] = 0;
      }
      threeBytes[2] = 0;
      writeOut(threeBytes, out, 3 - i, linesize);
      count++;
    }
    return count * 4;
  }

  /**
   * BASE 64 Decodes input data to output data.
   * 
   * @param in
   *          the BASE64 encoded data
   * @param out
   *          the BASE64 decoded data
   * @return the number of bytes decoded
   * @throws IOException
   */
  public static int decodeBase64(InputStream in, OutputStream out) throws IOException {
    int sixbit[] = new int[4];
    int count = 0;
    int i = 0;
    // Whitespace does not advance i, so its slot is overwritten; characters after the last full
    // group of four are dropped.
    while ((sixbit[i] = in.read()) != -1) {
      switch (sixbit[i]) {
      case '\n':
      case '\r':
      case '\t':
      case ' ':
        continue;
      }
      i++;
      if (i == 4) {
        // '=' maps to 64, e.g. 'QQ==' gives 4264000, whose top byte is 65; the lower bytes touched
        // by the padding values are not written.
        int threeByte = ((replaceBase64(sixbit[0]) * 64 + replaceBase64(sixbit[1]))
            * 64 + replaceBase64(sixbit[2]))
            * 64 + replaceBase64(sixbit[3]);
        out.write((threeByte & 0xFF0000) / 65536);
        count++;
        if (sixbit[2] != BASE64[64]) {
          out.write((threeByte & 0xFF00) / 256);
          count++;
          if (sixbit[3] != BASE64[64]) {
            out.write(threeByte & 0xFF);
            count++;
          }
        }
        i = 0;
      }
    }
    return count;
  }
  
  private static void writeOut(int[] threeByte, OutputStream out, int last, int[] lineSize) throws IOException {
    // Check line lengths
    if (lineSize[0] != -1) {
      // Breaks come before a group once the line is full, so a limit of 10 yields lines of 12
      // characters.
      if (lineSize[1] >= lineSize[0]) {
        out.write('\n');
        lineSize[1] = 0;
      }
    }
    int composite = (threeByte[0] * 256 + threeByte[1]) * 256 + threeByte[2];
    out.write(BASE64[(composite & 0xfc0000) / 262144]);
    out.write(BASE64[(composite & 0x3f000) / 4096]);
    out.write((last > 1) ? BASE64[64] : BASE64[(composite & 0x00fc0) / 64]);
    out.write((last > 0) ? BASE64[64] : BASE64[(composite & 0x0003f)]);
  }
  
  /**
   * Maps ASCII codes to six-bit values, e.g. 'a' gives 97 - 71 = 26 and '0' gives 48 + 4 = 52; any
   * other character throws an unchecked exception out of decodeBase64.
   */
  private static int replaceBase64(int a) {
    if (a > 64 && a < 91) {
      return a - 65;
    } else if (a > 96 && a < 123) {
      return a - 71;
    } else if (a > 47 && a < 58) {
      return a + 4;
    } else if (a == 43) {
      return 62;
    } else if (a == 47) {
      return 63;
    } else if (a == 61) {
      return 64;
    } else {
      throw new UnsupportedOperationException("Not a BASE64 character");
    }
  }
}
