/*
 * Checks the message digests against published answers and against each other. Digests are
 * obtained from MessageDigest.getInstance with an identifier or by constructing SHA, MD5 or MD4
 * directly. The one-shot computeDigest is used side by side with the incremental path of init,
 * update, computeCurrent and getDigestBits. The stream wrappers must pass data through unchanged
 * while hashing it, and DigestInfo must encode to known DER and parse back.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/** Message digests, the digest streams and DigestInfo. */
class DigestIT
{
  static final byte[] ABC = "abc".getBytes();
  /**
   * 56 bytes, so padding (one byte plus an 8-byte length) overflows one 64-byte block and forces a
   * second block: 56 + 1 + 8 = 65.
   */
  static final byte[] TWO_BLOCKS =
    "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();

  static String hex(byte[] b)
  {
    // Lower-casing lets results compare directly with the lower-case literals whatever case
    // toHexString emits.
    return Utils.toHexString(b).toLowerCase();
  }

  /** FIPS 180-2, RFC 1319, RFC 1320 and RFC 1321 vectors. */
  @Test
  void publishedVectors() throws Exception
  {
    // Each row holds an identifier, an input and the expected hex digest; sha_1 and sha1 both
    // select SHA-1.
    Object[][] cases = {
      {AlgID.sha_1, ABC, "a9993e364706816aba3e25717850c26c9cd0d89d"},
      {AlgID.sha1, TWO_BLOCKS, "84983e441c3bd26ebaae4aa1f95129e5e54670f1"},
      {AlgID.sha_256, TWO_BLOCKS, "248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"},
      {AlgID.sha_384, ABC, "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded163"
                           + "1a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
      {AlgID.sha_512, ABC, "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                           + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
      {AlgID.md5, "message digest".getBytes(), "f96b697d7cb7938d525a2f31aaf161d0"},
      {AlgID.md4, ABC, "a448017aaf21d8525fc10ae87aa6729d"},
      {AlgID.md2, "message digest".getBytes(), "ab4f496bfb2a530b219ff33031fe06b0"},
      {AlgID.md2, new byte[0], "8350e5a3e24c153df2275c9f80692773"},
    };
    for (Object[] c : cases)
    {
      MessageDigest md = MessageDigest.getInstance((AlgorithmIdentifier) c[0]);
      md.update("stale data".getBytes());
      // computeDigest starts from a fresh state.
      assertEquals(c[2], hex(md.computeDigest((byte[]) c[1])), md.algName());
      // The digest length is half the hex length, for example 40 hex digits give 20 bytes for
      // SHA-1.
      assertEquals(((String) c[2]).length() / 2, md.getDigestLength());
    }
    // A directly constructed SHA must agree with the identifier-based SHA-1.
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(new SHA().computeDigest(ABC)));
  }

  /** A million 'a's in 1000-byte pieces crosses every block boundary case. */
  @Test
  void longMessage()
  {
    MessageDigest md = new SHA();
    byte[] chunk = new byte[1000];
    java.util.Arrays.fill(chunk, (byte) 'a');
    // 1000 pieces of 1000 bytes give 1,000,000 bytes; because 1000 is not a multiple of 64,
    // successive pieces start at different offsets inside a block.
    for (int i = 0; i < 1000; i++)
      md.update(chunk);
    // computeCurrent finishes the message and getDigestBits then reads the result.
    md.computeCurrent();
    assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", hex(md.getDigestBits()));
  }

  /** One update of 2^28 bytes counts 2^31 bits, past an int. */
  @Test
  void singleUpdateOf256MiB()
  {
    // Needs a 256 MiB array on the heap; the bit count 2^28 × 8 = 2^31 exceeds Integer.MAX_VALUE
    // by one.
    byte[] zeros = new byte[1 << 28];
    assertEquals("1f5039e50bd66b290c56684d8550c6c2", hex(new MD5().computeDigest(zeros)));
    assertEquals("0450bce4243a6f78223dd1298e1726b3", hex(new MD4().computeDigest(zeros)));
  }

  @Test
  void unknownOrMismatchedIdentifierRefused()
  {
    // rsaEncryption names no digest, so the factory throws.
    assertThrows(AlgorithmIdentifierException.class,
                 () -> MessageDigest.getInstance(AlgID.rsaEncryption));
    // Each concrete digest refuses an identifier of another algorithm.
    assertThrows(AlgorithmIdentifierException.class, () -> new SHA().setAlgID(AlgID.md5));
    assertThrows(AlgorithmIdentifierException.class, () -> new MD5().setAlgID(AlgID.sha_1));
  }

  @Test
  void midStreamDigestAndClone() throws Exception
  {
    for (AlgorithmIdentifier id : new AlgorithmIdentifier[] {AlgID.sha_1, AlgID.sha_512, AlgID.md5, AlgID.md2})
    {
      MessageDigest md = MessageDigest.getInstance(id);
      // whole and head are reference digests computed by the one-shot path; the second call shows
      // an instance can be reused.
      byte[] whole = md.computeDigest(TWO_BLOCKS);
      byte[] head = md.computeDigest(ABC);

      md.init();
      md.update(ABC);
      // Cloned after "abc" so the copy must carry the partial state independently of md.
      MessageDigest copy = (MessageDigest) md.clone();
      md.computeCurrent();
      byte[] mid = md.getDigestBits();
      assertArrayEquals(head, mid, md.algName());
      // Changing the returned array must not change what a later getDigestBits returns.
      mid[0] ^= 1;
      assertArrayEquals(head, md.getDigestBits(), "getDigestBits returns a copy");

      // Both the original and its clone go on from "abc".
      md.update(TWO_BLOCKS, 3, TWO_BLOCKS.length - 3);
      md.computeCurrent();
      assertArrayEquals(whole, md.getDigestBits(), md.algName());
      // The copy is fed one byte at a time, exercising the single-byte update.
      for (int i = 3; i < TWO_BLOCKS.length; i++)
        copy.update(TWO_BLOCKS[i]);
      copy.computeCurrent();
      assertArrayEquals(whole, copy.getDigestBits(), md.algName());

      // init starts a new message but leaves the last result readable.
      md.init();
      assertArrayEquals(whole, md.getDigestBitsInternal());
    }
  }

  @Test
  void digestStreams() throws Exception
  {
    byte[] data = new byte[300];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) i;
    byte[] expected = new SHA().computeDigest(data);

    DigestInputStream in = new DigestInputStream(new ByteArrayInputStream(data), new SHA());
    byte[] read = new byte[data.length];
    // The first byte goes through the single-byte read and the rest through the array read, so
    // both paths must feed the digest.
    int n = in.read();
    read[0] = (byte) n;
    assertEquals(data.length - 1, in.read(read, 1, read.length));
    assertEquals(-1, in.read());
    assertArrayEquals(data, read);
    // computeCurrent on the stream gives the digest of every byte read through it.
    assertArrayEquals(expected, in.computeCurrent());

    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    DigestOutputStream out = new DigestOutputStream(sink, new SHA());
    // The output stream must forward each byte to sink as well as hash it.
    out.write(data[0]);
    out.write(data, 1, data.length - 1);
    assertArrayEquals(data, sink.toByteArray());
    assertArrayEquals(expected, out.computeCurrent());
  }

  /** The SHA-1 DigestInfo of RFC 3447 section 9.2: OID 1.3.14.3.2.26 with NULL parameters. */
  @Test
  void digestInfoEncodeAndParse() throws Exception
  {
    MessageDigest md = MessageDigest.getInstance(AlgID.sha_1);
    byte[] hash = md.computeDigest(ABC);
    byte[] encoded = Utils.toBytes(new DigestInfo(md.getAlgID(), hash));
    assertEquals("3021300906052b0e03021a05000414" + hex(hash), hex(encoded));

    DigestInfo parsed = new DigestInfo(new ByteArrayInputStream(encoded));
    assertEquals(AlgID.sha_1, parsed.getDigestAlgID());
    assertArrayEquals(hash, parsed.getDigest());
    // equals compares the identifier as well as the digest, so the same hash under MD5 differs.
    assertTrue(parsed.equals(new DigestInfo(AlgID.sha_1, hash)));
    assertFalse(parsed.equals(new DigestInfo(AlgID.md5, hash)));

    // Dropping the last byte leaves the encoded length longer than the data, so parsing throws
    // IOException.
    byte[] truncated = java.util.Arrays.copyOf(encoded, encoded.length - 1);
    assertThrows(java.io.IOException.class,
                 () -> new DigestInfo(new ByteArrayInputStream(truncated)));
  }
}
