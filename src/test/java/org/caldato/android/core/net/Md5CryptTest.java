/*
 * Checks that Md5Crypt's saved state survives a round trip. Part of a fixed random buffer is
 * digested, the state is stored and restored twice, and the rest is fed in. The result must equal
 * MessageDigest's MD5 of the whole buffer.
 */
package org.caldato.android.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class Md5CryptTest {

	private static final byte[] DATA = new byte[300000];

	static {
		// Seed 7 gives the same 300000 bytes on every run, so a failing cut can be reproduced.
		new Random(7).nextBytes(DATA);
	}

	/** Feeds data[from, to) in uneven pieces, as the download's copy loop does. */
	private static void feed(Md5Crypt crypt, int from, int to) {
		// 8191 is not a multiple of the 64-byte MD5 block, so pieces end inside blocks; the second
		// piece starts at 8191, which is byte 63 of block 127.
		for (int p = from; p < to; p += 8191) {
			byte[] piece = Arrays.copyOfRange(DATA, p, Math.min(to, p + 8191));
			crypt.update(piece, piece.length);
		}
	}

	@Test
	public void storedStateResumedGivesTheOnePassDigest() throws Exception {
		byte[] expected = MessageDigest.getInstance("MD5").digest(DATA);
		Md5Crypt onePass = new Md5Crypt();
		feed(onePass, 0, DATA.length);
		assertArrayEquals(expected, onePass.end());

		// Cut at a block boundary, inside a block, and twice in a row.
		for (int cut : new int[] {0, 64, 131073, 299999}) {
			Md5Crypt first = new Md5Crypt();
			feed(first, 0, cut);
			// Storing the restored object again checks that store() of a resumed state keeps both
			// the hash words and the byte count.
			Md5Crypt resumed = new Md5Crypt(new Md5Crypt(first.store()).store());
			// The resumed object must report the bytes already digested; for example 131073 is
			// 2048 whole blocks plus one byte.
			assertEquals(cut, resumed.getStart());
			feed(resumed, cut, DATA.length);
			assertArrayEquals("cut at " + cut, expected, resumed.end());
		}
	}
}
