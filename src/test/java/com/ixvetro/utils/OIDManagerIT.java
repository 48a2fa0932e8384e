/*
 * Checks that OIDManager maps an object identifier plus a service name to a class, and maps
 * attribute names to identifiers. The shared default manager is probed with AlgID identifiers.
 * Fresh managers are filled by setMapping, setAttributeTypeName or load. A manager built on a
 * parent answers from the parent when it has no entry of its own.
 */
package com.ixvetro.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Provider look-up by OID and service, mapping files and attribute names. */
class OIDManagerIT
{
  @Test
  void defaultsNameTheClassForAnOidAndService()
  {
    OIDManager manager = OIDManager.getOIDManager();
    assertEquals(SHA.class, manager.getMapping(AlgID.sha_256.getOID(), "messageDigest"));
    assertEquals(RSApkcs1.class, manager.getMapping(AlgID.rsaWithOAEPEncoding.getOID(), "cipher"));
    assertEquals(HMAC.class, manager.getMapping(AlgID.hmacSHA.getOID(), "mac"));
    assertEquals(PasswordBasedMAC.class, manager.getMapping(AlgID.PasswordBasedMac.getOID(), "mac"));
    // An identifier with no entry yields null rather than an exception.
    assertNull(manager.getMapping(new ASN1ObjectID("1.2.3.4.99"), "cipher"));
  }

  @Test
  void loadReadsEverySectionAndRefusesUnknownClasses() throws IOException
  {
    OIDManager parent = new OIDManager();
    // Each OID heading, 1.2.3.4.5 and &1.2.3.4.6 alike, takes the service=class lines after it.
    // Lines opened by # or ! are skipped even when they hold an &.
    String file = "# digests\n1.2.3.4.5\nmessageDigest=com.ixvetro.crypto.MD5\n"
      + "&1.2.3.4.6\n! a comment with & in it\nmessageDigest=com.ixvetro.crypto.SHA\nmac=com.ixvetro.crypto.HMAC\n";
    parent.load(new ByteArrayInputStream(file.getBytes()));
    // Lookups go through a child, so the loaded entries are reached by the parent fallback.
    OIDManager child = new OIDManager(parent);
    assertEquals(MD5.class, child.getMapping(new ASN1ObjectID("1.2.3.4.5"), "messageDigest"));
    assertEquals(SHA.class, child.getMapping(new ASN1ObjectID("1.2.3.4.6"), "messageDigest"));
    assertEquals(HMAC.class, child.getMapping(new ASN1ObjectID("1.2.3.4.6"), "mac"));
    // A file of comments alone, ending in a blank line, holds no section and loads as such.
    parent.load(new ByteArrayInputStream("# only a comment\n\n".getBytes()));
    // A class that cannot be found and a heading that is not a dotted OID each make load throw
    // IOException.
    assertThrows(IOException.class,
      () -> parent.load(new ByteArrayInputStream("1.2.3.4.7\nmac=com.ixvetro.NoSuchClass\n".getBytes())));
    assertThrows(IOException.class,
      () -> parent.load(new ByteArrayInputStream("not.an.oid\nmac=com.ixvetro.crypto.HMAC\n".getBytes())));
  }

  @Test
  void childMappingStaysInTheChild()
  {
    OIDManager parent = new OIDManager();
    ASN1ObjectID oid = new ASN1ObjectID("1.2.3.4.61");
    parent.setMapping(oid, "mac", HMAC.class);
    OIDManager child = new OIDManager(parent);
    child.setMapping(oid, "privateKey", Long.class);
    assertEquals(Long.class, child.getMapping(oid, "privateKey"));
    // The parent's mac entry is still found, so the child's privateKey entry adds to this OID
    // rather than hiding the parent's services for it.
    assertEquals(HMAC.class, child.getMapping(oid, "mac"));
    assertNull(parent.getMapping(oid, "privateKey"));
  }

  @Test
  void attributeNamesIgnoreCaseAndFallBackToTheParent()
  {
    OIDManager parent = new OIDManager();
    ASN1ObjectID cn = new ASN1ObjectID("2.5.4.3");
    parent.setAttributeTypeName("commonName", cn);
    OIDManager child = new OIDManager(parent);
    // The name lookup ignores case, and the reverse lookup gives the name as it was stored.
    assertEquals(cn, child.getAttributeType("COMMONNAME"));
    assertEquals("commonName", child.getAttributeName(cn));
    assertNull(child.getAttributeType("surname"));
  }
}
