/*
 * Drives the module's global state machine: the self tests, the failures that move it into an
 * error state, and the recovery from them. Several tests put this shared static state into an
 * error on purpose, so the @AfterEach clears it and reruns the power-up self test before the next
 * test. The integrity test loads altered copies of the module's jar through a separate class
 * loader, so their failed state never reaches the module loaded here. The last test starts child
 * JVMs to watch the first call into the module.
 */
package com.ixvetro.fips;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.*;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.OIDSecurityException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The module's own jobs: power-up and on-demand self test, error states, pair-wise checks, integrity. */
class FipsIT
{
  static final byte[] MESSAGE = "abc".getBytes();

  @AfterEach
  void backToReady()
  {
    // Only a module that is not READY is reset. Clearing alone is not enough: the power-up self
    // test must run again before assertReadyState passes, in the same order the RNG test uses.
    if (FIPS_140_2.getModuleState() != ModuleState.READY)
    {
      FIPS_140_2.clearModuleState();
      FIPS_140_2.powerUpSelfTest();
    }
    FIPS_140_2.assertReadyState();
  }

  @Test
  void powerUpAndOnDemandSelfTestEndReady()
  {
    FIPS_140_2.assertReadyState();
    assertEquals(ModuleState.READY, FIPS_140_2.getModuleState());
    // The preemptive timeout runs the self test on another thread and gives up after 60 seconds,
    // so a hang fails this test instead of stalling the run.
    assertTimeoutPreemptively(Duration.ofSeconds(60), () -> FIPS_140_2.selfTest(RandomBitsSource.getDefault()));
    assertEquals(ModuleState.READY, FIPS_140_2.getModuleState());
  }

  @Test
  void repeatedRandomBlockStopsTheModuleUntilCleared()
  {
    RNGTest test = new RNGTest(RandomBitsSource.getDefault());
    test.initialize();
    byte[] block = {1, 2, 3, 4};
    // The same 4-byte block is fed twice: the first call passes, and the repeat trips the
    // continuous RNG test and throws.
    test.testRandomBytes(block, 0, 4);
    assertThrows(SelfTestException.class, () -> test.testRandomBytes(block, 0, 4));
    assertEquals(ModuleState.ERROR_TEST_RNG_CONTINUOUS, FIPS_140_2.getModuleState());
    // In the error state other services refuse work; here a SHA digest fails with
    // ModuleStateException.
    assertThrows(ModuleStateException.class, () -> new SHA().computeDigest(MESSAGE));

    // Recovery needs both steps in this order. After them SHA works again and returns its 20-byte
    // digest.
    FIPS_140_2.clearModuleState();
    FIPS_140_2.powerUpSelfTest();
    FIPS_140_2.assertReadyState();
    assertEquals(20, new SHA().computeDigest(MESSAGE).length);
  }

  @Test
  void pairwiseChecksPassGoodPairsAndFailMismatchedOnes() throws Exception
  {
    RandomBitsSource rbs = RandomBitsSource.getDefault();
    DSAKeyPairGenerator dsa = new DSAKeyPairGenerator();
    dsa.initialize(512, rbs);
    KeyPair d1 = dsa.generateKeyPair(), d2 = dsa.generateKeyPair();
    // A matching pair passes silently. Pairing one public key with another pair's private key
    // throws and leaves an error state specific to the algorithm.
    FIPS_140_2.testKeyPair((DSAPublicKey) d1.getPublic(), (DSAPrivateKey) d1.getPrivate());
    assertThrows(SelfTestException.class, () -> FIPS_140_2.testKeyPair((DSAPublicKey) d1.getPublic(), (DSAPrivateKey) d2.getPrivate()));
    assertEquals(ModuleState.ERROR_TEST_DSA_KEY_GENERATION, FIPS_140_2.getModuleState());
    // Called directly so the next algorithm starts from READY and the error state observed is its
    // own. The DH failure at the end is left for the @AfterEach.
    backToReady();

    RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
    rsa.initialize(512, rbs);
    KeyPair r1 = rsa.generateKeyPair(), r2 = rsa.generateKeyPair();
    FIPS_140_2.testKeyPair((RSAPublicKey) r1.getPublic(), (RSAPrivateKey) r1.getPrivate());
    assertThrows(SelfTestException.class, () -> FIPS_140_2.testKeyPair((RSAPublicKey) r1.getPublic(), (RSAPrivateKey) r2.getPrivate()));
    assertEquals(ModuleState.ERROR_TEST_RSA_KEY_GENERATION, FIPS_140_2.getModuleState());
    backToReady();

    DHKeyPairGenerator dh = new DHKeyPairGenerator();
    dh.initialize(1024, rbs);
    KeyPair h1 = dh.generateKeyPair(), h2 = dh.generateKeyPair();
    FIPS_140_2.testKeyPair((DHPublicKey) h1.getPublic(), (DHPrivateKey) h1.getPrivate());
    // For DH the public key is the one swapped, with the same outcome.
    assertThrows(SelfTestException.class, () -> FIPS_140_2.testKeyPair((DHPublicKey) h2.getPublic(), (DHPrivateKey) h1.getPrivate()));
    assertEquals(ModuleState.ERROR_TEST_DH_KEY_GENERATION, FIPS_140_2.getModuleState());
  }

  /**
   * A copy of the signed jar with one class changed, one with a class added, and one with a class
   * added whose size only follows its data, each loaded on its own.
   */
  @Test
  void changedJarFailsTheIntegrityTestAndRefusesEveryCall() throws Exception
  {
    // The jar the running module was loaded from; each loop pass copies it with one change.
    File jar = new File(FIPS_140_2.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    for (String change : List.of("com/ixvetro/crypto/Blowfish.class", "com/ixvetro/crypto/Extra.class",
                                 "com/ixvetro/crypto/Streamed.class"))
    {
      Path copy = Files.createTempFile("changed", ".jar");
      // Every original entry is rewritten STORED; only the entry named change, if present, has its
      // last byte flipped.
      try (ZipFile in = new ZipFile(jar); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(copy)))
      {
        for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); )
        {
          ZipEntry entry = e.nextElement();
          byte[] data = in.getInputStream(entry).readAllBytes();
          if (entry.getName().equals(change))
            data[data.length - 1] ^= 1;
          putStored(out, entry.getName(), data);
        }
        // Adds a two-byte entry after all original ones, so the copy holds every original class
        // plus one extra file.
        if (change.endsWith("Extra.class"))
          putStored(out, change, new byte[] {(byte) 0xca, (byte) 0xfe});
        if (change.endsWith("Streamed.class"))
        {
          // Deflated, so its local header leaves the size unknown.
          out.putNextEntry(new ZipEntry(change));
          out.write(new byte[] {(byte) 0xca, (byte) 0xfe});
        }
      }
      // A null parent means the bootstrap loader, so the module's classes come only from the copy
      // and run their own static setup, apart from the module this test class uses.
      try (URLClassLoader loader = new URLClassLoader(new URL[] {copy.toUri().toURL()}, null))
      {
        Class<?> fips = loader.loadClass("com.ixvetro.fips.FIPS_140_2");
        // ModuleState from the other loader is a different class, so states and exception types
        // are compared by string and simple name.
        assertEquals(ModuleState.ERROR_TEST_SOFTWARE_INTEGRITY.toString(), state(fips));
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
          () -> loader.loadClass("com.ixvetro.crypto.SHA").getConstructor().newInstance());
        assertEquals("ModuleStateException", refused.getCause().getClass().getSimpleName());
        // Even clearModuleState is refused, so this failure cannot be cleared from inside the
        // process.
        refused = assertThrows(InvocationTargetException.class, () -> fips.getMethod("clearModuleState").invoke(null));
        assertEquals("ModuleStateException", refused.getCause().getClass().getSimpleName());
      }
      Files.delete(copy);
    }
  }

  /**
   * Calls assertReadyState and ignores its failure, then reads the state. The result is returned
   * as a string because the enum belongs to another loader.
   */
  static String state(Class<?> fips) throws Exception
  {
    try
    {
      fips.getMethod("assertReadyState").invoke(null);
    }
    catch (InvocationTargetException notReady)
    {
    }
    return fips.getMethod("getModuleState").invoke(null).toString();
  }

  /**
   * Writes data as an uncompressed entry. ZipOutputStream needs the size and CRC of a STORED entry
   * before putNextEntry and throws without them.
   */
  static void putStored(ZipOutputStream out, String name, byte[] data) throws Exception
  {
    ZipEntry entry = new ZipEntry(name);
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(data);
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(data.length);
    entry.setCrc(crc.getValue());
    out.putNextEntry(entry);
    out.write(data);
    out.closeEntry();
  }

  @Test
  void providerClassesMustComeFromASignedJar()
  {
    OIDManager manager = new OIDManager();
    ASN1ObjectID oid = AlgID.sha_1.getOID();
    // Mapping the OID to the module's SHA class is accepted and returned; mapping it to this test
    // class throws OIDSecurityException.
    manager.setMapping(oid, "messageDigest", SHA.class);
    assertEquals(SHA.class, manager.getMapping(oid, "messageDigest"));
    assertThrows(OIDSecurityException.class, () -> manager.setMapping(oid, "messageDigest", FipsIT.class));
  }

  /** A first call into a class from a fresh JVM, before the self test has run, must not hang. */
  @Test
  void firstCallFromAUserThreadDoesNotHang() throws Exception
  {
    String jar = new File(FIPS_140_2.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Path main = Files.createTempDirectory("first").resolve("First.java");
    // A single-file program run from source by the java launcher. It instantiates the class named
    // in its argument, then asserts READY and prints the state.
    Files.writeString(main, "public class First { public static void main(String[] a) throws Exception {"
      + " Class.forName(a[0]).getConstructor().newInstance(); com.ixvetro.fips.FIPS_140_2.assertReadyState();"
      + " System.out.print(com.ixvetro.fips.FIPS_140_2.getModuleState()); } }");
    for (String cls : List.of("com.ixvetro.crypto.DSAKeyPairGenerator", "com.ixvetro.crypto.ECKeyPairGenerator",
                              "com.ixvetro.crypto.DHKeyPairGenerator", "com.ixvetro.crypto.RSAKeyPairGenerator"))
    {
      // Each class gets a fresh JVM, so its constructor is the first call into the module. stderr
      // is merged, so a stack trace would show up in the compared output.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", jar, main.toString(), cls)
        .redirectErrorStream(true).start();
      // waitFor returns false when the child is still running after 120 seconds, which is the hang
      // this test looks for.
      assertTrue(p.waitFor(120, TimeUnit.SECONDS), cls + " hangs");
      assertEquals(ModuleState.READY.toString(), new String(p.getInputStream().readAllBytes()).trim(), cls);
    }
  }
}
