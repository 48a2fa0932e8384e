/*
 * Reads every entry of the jar named by the first argument into memory and hashes the non-empty
 * class files outside META-INF. It serialises the sorted hash table and signs those bytes with the
 * PKCS#8 DSA key named by the second argument. It then writes the old entries plus four new
 * resource entries to a temporary jar, which replaces the original; the table and the signature
 * are each stored under two names with identical bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run by Maven after the jar is made: SignModule jar privateKey.pk8.
 * Computes the SHA-1 digest of every .class entry, signs the table as the module's integrity
 * checks serialise it (IntegrityTest.writeProperties: sorted keys, escaped, CRLF, ISO-8859-1,
 * no header) with the module signing key (DSA, SHA-1), and rewrites the jar with the digest
 * table and signature under com/ixvetro/fips/resources/ and META-INF/. Every entry is stored
 * uncompressed, so that ZipInputStream sees each entry's size in its local header.
 */
public class SignModule
{
  /**
   * Entries with these names are skipped when the jar is read and added again at the end, so a
   * second run replaces the old table and signature instead of writing duplicate entry names,
   * which ZipOutputStream rejects.
   */
  static final String[] RESOURCES = {
    "com/ixvetro/fips/resources/digests.properties", "com/ixvetro/fips/resources/signature.bin",
    "META-INF/digests.properties", "META-INF/signature.bin"
  };

  public static void main(String[] args) throws Exception
  {
    Path jar = Paths.get(args[0]);
    List<String> names = new ArrayList<>();
    List<byte[]> contents = new ArrayList<>();
    // A TreeMap keeps the keys in String order, which gives the sorted key order of the serialised
    // table.
    TreeMap<String, String> digests = new TreeMap<>();
    java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
    try (ZipFile zip = new ZipFile(jar.toFile()))
    {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
      {
        ZipEntry entry = e.nextElement();
        if (List.of(RESOURCES).contains(entry.getName()))
          continue;
        byte[] data;
        try (InputStream in = zip.getInputStream(entry))
        {
          data = in.readAllBytes();
        }
        names.add(entry.getName());
        contents.add(data);
        // Empty entries and anything under META-INF get no digest, though they are still copied
        // into the new jar.
        if (data.length > 0 && entry.getName().endsWith(".class") && !entry.getName().startsWith("META-INF/"))
          digests.put(entry.getName(), hex(sha.digest(data)));
      }
    }

    ByteArrayOutputStream table = new ByteArrayOutputStream();
    for (String name : digests.keySet())
      table.write((escape(name) + "=" + escape(digests.get(name)) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    byte[] tableBytes = table.toByteArray();

    PrivateKey key = KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[1]))));
    Signature signer = Signature.getInstance("SHA1withDSA");
    signer.initSign(key);
    signer.update(tableBytes);
    byte[] signature = signer.sign();

    names.add(RESOURCES[0]); contents.add(tableBytes);
    names.add(RESOURCES[1]); contents.add(signature);
    names.add(RESOURCES[2]); contents.add(tableBytes);
    names.add(RESOURCES[3]); contents.add(signature);

    // The new jar is written to a separate .tmp path, so the jar being read stays untouched until
    // the finished file replaces it on the move below.
    Path out = Paths.get(args[0] + ".tmp");
    try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out.toFile())))
    {
      for (int i = 0; i < names.size(); i++)
      {
        byte[] data = contents.get(i);
        ZipEntry entry = new ZipEntry(names.get(i));
        CRC32 crc = new CRC32();
        crc.update(data);
        // A STORED entry must have its size, compressed size and CRC set before putNextEntry, or
        // ZipOutputStream rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCompressedSize(data.length);
        entry.setCrc(crc.getValue());
        zout.putNextEntry(entry);
        zout.write(data);
        zout.closeEntry();
      }
    }
    Files.move(out, jar, StandardCopyOption.REPLACE_EXISTING);
    System.out.println("Signed digest table of " + digests.size() + " classes added to " + jar);
  }

  static String hex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    // The mask maps a negative byte into 0 to 255, so -1 prints as ff and every byte gives exactly
    // two lowercase digits.
    for (byte b : bytes)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  /** The same escaping as IntegrityTest.escapeProperty. */
  static String escape(String s)
  {
    StringBuilder buf = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '\\': buf.append("\\\\"); break;
        case '\n': buf.append("\\n"); break;
        case '\t': buf.append("\\t"); break;
        case '\r': buf.append("\\r"); break;
        case '\f': buf.append("\\f"); break;
        default:
          if (c < 20 || c > 0x7f)
            buf.append(String.format("\\u%04X", (int) c));
          else
          {
            // Separators, spaces and comment starters get a backslash so that a key containing
            // them reads back as one key.
            if ("=: \t\r\n\f#!".indexOf(c) != -1)
              buf.append('\\');
            buf.append(c);
          }
      }
    }
    return buf.toString();
  }
}
