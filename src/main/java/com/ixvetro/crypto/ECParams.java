/*
 * Holds the domain parameters of an elliptic-curve system: a base point, which carries its curve
 * and field, plus the group order and an optional cofactor. Instances come from the many
 * constructors, from an ASN.1 stream through input, or from the shared named table, which
 * getECParams fills lazily from buildStandardParams and which addECParams can overwrite. The
 * encoding is built once by encodeToSequence and cached until input replaces the contents.
 * isValidECParams runs a set of arithmetic checks on the stored values. Public entry points reach
 * FIPS_140_2.assertReadyState either directly or through the helper they call.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.fips.FIPS_140_2;
import com.ixvetro.math.BigInt;
import com.ixvetro.math.BinaryField;
import com.ixvetro.math.ECException;
import com.ixvetro.math.ECPoint;
import com.ixvetro.math.EllipticCurve;
import com.ixvetro.math.Field;
import com.ixvetro.math.Prime;
import com.ixvetro.math.PrimeField;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;

/**
   Domain parameters of an elliptic curve cryptosystem.
*/
public class ECParams implements ASN1Object {
  /**
   * Cached ASN.1 form of these parameters; it stays null until encodeToSequence first runs, and
   * input clears it so a re-read object is encoded again.
   */
  private ASN1Sequence encodedParams;
  /**
   * Optional; when null, the encoding has no trailing cofactor element and isValidECParams skips
   * the cofactor bound check.
   */
  private BigInt cofactor;
  private BigInt order;
  /**
   * The only source of the curve and field; getCurve and getField both read them through this
   * point, so there are no separate curve or field fields to keep in step.
   */
  private ECPoint basePoint;
  static {
    // Runs the module self-test when the class is initialized, before the named table below is
    // created, so later assertReadyState calls have a state to check.
    FIPS_140_2.powerUpSelfTest();
  }
  /**
   * Maps ASN1ObjectID keys to ECParams values and is shared by every caller. Because Hashtable is
   * used, a null key or value makes put throw NullPointerException.
   */
  private static Hashtable namedParams = new Hashtable();

  /**
   * Builds the parameters for one of the known object ids by comparing the id against each ECC
   * constant in turn. The first match wins, an id that matches none returns null, and a built
   * result is stored in namedParams so later lookups skip this chain.
   */
  private static ECParams buildStandardParams(ASN1ObjectID oid){
    ECParams bp = null;
    try {
      if (oid.equals(ECC.prime192v1)) {
        // Prime-field entries pass curve a, b, seed, base point x and y as byte arrays, then the
        // order and cofactor as positive BigInt values, so they go through the package constructor
        // that takes separate coordinates.
        bp = new ECParams(
          new PrimeField(ECC.p_192),
          Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
          Utils.fromHexString("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1"),
          Utils.fromHexString("3045AE6FC8422F64ED579528D38120EAE12196D5"),
          Utils.fromHexString("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"),
          Utils.fromHexString("07192b95ffc8da78631011ed6b24cdd573f977a11e794811"),
          new BigInt(1, Utils.fromHexString(
                                       "FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime192v2)) {
        bp = new ECParams(
          new PrimeField(ECC.p_192),
          Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
          Utils.fromHexString("CC22D6DFB95C6B25E49C0D6364A4E5980C393AA21668D953"),
          Utils.fromHexString("31A92EE2029FD10D901B113E990710F0D21AC6B6"),
          Utils.fromHexString("eea2bae7e1497842f2de7769cfe9c989c072ad696f48034a"),
          Utils.fromHexString("6574d11d69b6ec7a672bb82a083df2f2b0847de970b2de15"),
          new BigInt(1, Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFE5FB1A724DC80418648D8DD31")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime192v3)) {
        bp = new ECParams(
          new PrimeField(ECC.p_192),
          Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC"),
          Utils.fromHexString("22123DC2395A05CAA7423DAECCC94760A7D462256BD56916"),
          Utils.fromHexString("C469684435DEB378C4B65CA9591E2A5763059A2E"),
          Utils.fromHexString("7d29778100c65a1da1783716588dce2b8b4aee8e228f1896"),
          Utils.fromHexString("38a90f22637337334b49dcb66a6dc8f9978aca7648a943b0"),
          new BigInt(1, Utils.fromHexString("FFFFFFFFFFFFFFFFFFFFFFFF7A62D031C83F4294F640EC13")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime239v1)) {
        bp = new ECParams(
          new PrimeField(ECC.p_239),
          Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
          Utils.fromHexString("6B016C3BDCF18941D0D654921475CA71A9DB2FB27D1D37796185C2942C0A"),
          Utils.fromHexString("E43BB460F0B80CC0C0B075798E948060F8321B7D"),
          Utils.fromHexString("0ffa963cdca8816ccc33b8642bedf905c3d358573d3f27fbbd3b3cb9aaaf"),
          Utils.fromHexString("7debe8e4e90a5dae6e4054ca530ba04654b36818ce226b39fccb7b02f1ae"),
          new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF9E5E9A9F5D9071FBD1522688909D0B")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime239v2)) {
        bp = new ECParams(
          new PrimeField(ECC.p_239),
          Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
          Utils.fromHexString("617FAB6832576CBBFED50D99F0249C3FEE58B94BA0038C7AE84C8C832F2C"),
          Utils.fromHexString("E8B4011604095303CA3B8099982BE09FCB9AE616"),
          Utils.fromHexString("38af09d98727705120c921bb5e9e26296a3cdcf2f35757a0eafd87b830e7"),
          Utils.fromHexString("5b0125e4dbea0ec7206da0fc01d9b081329fb555de6ef460237dff8be4ba"),
          new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF800000CFA7E8594377D414C03821BC582063")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime239v3)) {
        bp = new ECParams(
          new PrimeField(ECC.p_239),
          Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFFFFFFFF8000000000007FFFFFFFFFFC"),
          Utils.fromHexString("255705FA2A306654B1F4CB03D6A750A30C250102D4988717D9BA15AB6D3E"),
          Utils.fromHexString("7D7374168FFE3471B60A857686A19475D3BFA2FF"),
          Utils.fromHexString("6768ae8e18bb92cfcf005c949aa2c6d94853d0e660bbf854b1c9505fe95a"),
          Utils.fromHexString("1607e6898f390c06bc1d552bad226f3b6fcfe48b6e818499af18e3ed6cf3"),
          new BigInt(1, Utils.fromHexString("7FFFFFFFFFFFFFFFFFFFFFFF7FFFFF975DEB41B3A6057C3C432146526551")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.prime256v1)) {
        bp = new ECParams(
          new PrimeField(ECC.p_256),
          Utils.fromHexString("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC"),
          Utils.fromHexString("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B"),
          Utils.fromHexString("C49D360886E704936A6678E1139D26B7819F7E90"),
          Utils.fromHexString("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"),
          Utils.fromHexString("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"),
          new BigInt(1, Utils.fromHexString("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551")),
          new BigInt(1, Utils.fromHexString("01")));
      } else if (oid.equals(ECC.c2pnb163v1)) {
        // Binary-field entries use the same argument layout as the prime-field ones, but with a
        // BinaryField built from the matching ECC constant.
        bp = new ECParams(
          new BinaryField(ECC.b_163),
          Utils.fromHexString("072546B5435234A422E0789675F432C89435DE5242"),
          Utils.fromHexString("00C9517D06D5240D3CFF38C74B20B6CD4D6F9DD4D9"),
          Utils.fromHexString("D2C0FB15760860DEF1EEF4D696E6768756151754"),
          Utils.fromHexString("07af69989546103d79329fcc3d74880f33bbe803cb"),
          Utils.fromHexString("01ec23211b5966adea1d3f87f7ea5848aef0b7ca9f"),
          new BigInt(1, Utils.fromHexString("0400000000000000000001E60FC8821CC74DAEAFC1")),
          new BigInt(1, Utils.fromHexString("02")));
      } else if (oid.equals(ECC.c2pnb163v2)) {
        bp = new ECParams(
          new BinaryField(ECC.b_163),
          Utils.fromHexString("0108B39E77C4B108BED981ED0E890E117C511CF072"),
          Utils.fromHexString("0667ACEB38AF4E488C407433FFAE4F1C811638DF20"),
          Utils.fromHexString("53814C050D44D696E67687561517580CA4E29FFD"),
          Utils.fromHexString("0024266e4eb5106d0a964d92c4860e2671db9b6cc5"),
          Utils.fromHexString("079f684ddf6684c5cd258b3890021b2386dfd19fc5"),
          new BigInt(1, Utils.fromHexString("03FFFFFFFFFFFFFFFFFFFDF64DE1151ADBB78F10A7")),
          new BigInt(1, Utils.fromHexString("02")));
      } else if (oid.equals(ECC.c2pnb163v3)) {
        bp = new ECParams(
          new BinaryField(ECC.b_163),
          Utils.fromHexString("07A526C63D3E25A256A007699F5447E32AE456B50E"),
          Utils.fromHexString("03F7061798EB99E238FD6F1BF95B48FEEB4854252B"),
          Utils.fromHexString("50CBF1D95CA94D696E676875615175F16A36A3B8"),
          Utils.fromHexString("02f9f87b7c574d0bdecf8a22e6524775f98cdebdcb"),
          Utils.fromHexString("05b935590c155e17ea48eb3ff3718b893df59a05d0"),
          new BigInt(1, Utils.fromHexString("03FFFFFFFFFFFFFFFFFFFE1AEE140F110AFF961309")),
          new BigInt(1, Utils.fromHexString("02")));
      } else if (oid.equals(ECC.c2pnb176w1)) {
        // A null seed is passed where an entry has none; encodeToSequence then writes no seed
        // element if the curve reports no seed.
        bp = new ECParams(
          new BinaryField(ECC.b_176),
          Utils.fromHexString("E4E6DB2995065C407D9D39B8D0967B96704BA8E9C90B"),
          Utils.fromHexString("5DDA470ABE6414DE8EC133AE28E9BBD7FCEC0AE0FFF2"),
          null,
          Utils.fromHexString("008d16c2866798b600f9f08bb4a8e860f3298ce04a5798"),
          Utils.fromHexString("006fa4539c2dadddd6bab5167d61b436e1d92bb16a562c"),
          new BigInt(1, Utils.fromHexString("010092537397ECA4F6145799D62B0A19CE06FE26AD")),
          new BigInt(1, Utils.fromHexString("FF6E")));
      } else if (oid.equals(ECC.c2tnb191v1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_191),
          Utils.fromHexString("2866537B676752636A68F56554E12640276B649EF7526267"),
          Utils.fromHexString("2E45EF571F00786F67B0081B9495A3D95462F5DE0AA185EC"),
          Utils.fromHexString("4E13CA542744D696E67687561517552F279A8C84"),
          Utils.fromHexString("36b3daf8a23206f9c4f299d7b21a9c369137f2c84ae1aa0d"),
          Utils.fromHexString("765be73433b3f95e332932e70ea245ca2418ea0ef98018fb"),
          new BigInt(1, Utils.fromHexString("40000000000000000000000004A20E90C39067C893BBB9A5")),
          new BigInt(1, Utils.fromHexString("02")));
      } else if (oid.equals(ECC.c2tnb191v2)) {
        bp = new ECParams(
          new BinaryField(ECC.b_191),
          Utils.fromHexString("401028774D7777C7B7666D1366EA432071274F89FF01E718"),
          Utils.fromHexString("0620048D28BCBD03B6249C99182B7C8CD19700C362C46A01"),
          Utils.fromHexString("0871EF2FEF24D696E6768756151758BEE0D95C15"),
          Utils.fromHexString("3809b2b7cc1b28cc5a87926aad83fd28789e81e2c9e3bf10"),
          Utils.fromHexString("17434386626d14f3dbf01760d9213a3e1cf37aec437d668a"),
          new BigInt(1, Utils.fromHexString("20000000000000000000000050508CB89F652824E06B8173")),
          new BigInt(1, Utils.fromHexString("04")));
      } else if (oid.equals(ECC.c2tnb191v3)) {
        bp = new ECParams(
          new BinaryField(ECC.b_191),
          Utils.fromHexString("6C01074756099122221056911C77D77E77A777E7E7E77FCB"),
          Utils.fromHexString("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8"),
          Utils.fromHexString("E053512DC684D696E676875615175067AE786D1F"),
          Utils.fromHexString("375d4ce24fde434489de8746e71786015009e66e38a926dd"),
          Utils.fromHexString("545a39176196575d985999366e6ad34ce0a77cd7127b06be"),
          new BigInt(1, Utils.fromHexString("155555555555555555555555610C0B196812BFB6288A3EA3")),
          new BigInt(1, Utils.fromHexString("06")));
      } else if (oid.equals(ECC.c2pnb208w1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_208),
          Utils.fromHexString("0000000000000000000000000000000000000000000000000000"),
          Utils.fromHexString("C8619ED45A62E6212E1160349E2BFA844439FAFC2A3FD1638F9E"),
          null,
          Utils.fromHexString("0089fdfbe4abe193df9559ecf07ac0ce78554e2784eb8c1ed1a57a"),
          Utils.fromHexString("000f55b51a06e78e9ac38a035ff520d8b01781beb1a6bb08617de3"),
          new BigInt(1, Utils.fromHexString("0101BAF95C9723C57B6C21DA2EFF2D5ED588BDD5717E212F9D")),
          new BigInt(1, Utils.fromHexString("FE48")));
      } else if (oid.equals(ECC.c2tnb239v1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_239),
          Utils.fromHexString("32010857077C5431123A46B808906756F543423E8D27877578125778AC76"),
          Utils.fromHexString("790408F2EEDAF392B012EDEFB3392F30F4327C0CA3F31FC383C422AA8C16"),
          Utils.fromHexString("D34B9A4D696E676875615175CA71B920BFEFB05D"),
          Utils.fromHexString("57927098fa932e7c0a96d3fd5b706ef7e5f5c156e16b7e7c86038552e91d"),
          Utils.fromHexString("61d8ee5077c33fecf6f1a16b268de469c3c7744ea9a971649fc7a9616305"),
          new BigInt(1, Utils.fromHexString("2000000000000000000000000000000F4D42FFE1492A4993F1CAD666E447")),
          new BigInt(1, Utils.fromHexString("04")));
      } else if (oid.equals(ECC.c2tnb239v2)) {
        bp = new ECParams(
          new BinaryField(ECC.b_239),
          Utils.fromHexString("4230017757A767FAE42398569B746325D45313AF0766266479B75654E65F"),
          Utils.fromHexString("5037EA654196CFF0CD82B2C14A2FCF2E3FF8775285B545722F03EACDB74B"),
          Utils.fromHexString("2AA6982FDFA4D696E676875615175D266727277D"),
          Utils.fromHexString("28f9d04e900069c8dc47a08534fe76d2b900b7d7ef31f5709f200c4ca205"),
          Utils.fromHexString("5667334c45aff3b5a03bad9dd75e2c71a99362567d5453f7fa6e227ec833"),
          new BigInt(1, Utils.fromHexString("1555555555555555555555555555553C6F2885259C31E3FCDF154624522D")),
          new BigInt(1, Utils.fromHexString("06")));
      } else if (oid.equals(ECC.c2tnb239v3)) {
        bp = new ECParams(
          new BinaryField(ECC.b_239),
          Utils.fromHexString("01238774666A67766D6676F778E676B66999176666E687666D8766C66A9F"),
          Utils.fromHexString("6A941977BA9F6A435199ACFC51067ED587F519C5ECB541B8E44111DE1D40"),
          Utils.fromHexString("9E076F4D696E676875615175E11E9FDD77F92041"),
          Utils.fromHexString("70f6e9d04d289c4e89913ce3530bfde903977d42b146d539bf1bde4e9c92"),
          Utils.fromHexString("2e5a0eaf6e5e1305b9004dce5c0ed7fe59a35608f33837c816d80b79f461"),
          new BigInt(1, Utils.fromHexString("0CCCCCCCCCCCCCCCCCCCCCCCCCCCCCAC4912D2D9DF903EF9888B8A0E4CFF")),
          new BigInt(1, Utils.fromHexString("0A")));
      } else if (oid.equals(ECC.c2pnb272w1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_272),
          Utils.fromHexString("91A091F03B5FBA4AB2CCF49C4EDD220FB028712D42BE752B2C40094DBACDB586FB20"),
          Utils.fromHexString("7167EFC92BB2E3CE7C8AAAFF34E12A9C557003D7C73A6FAF003F99F6CC8482E540F7"),
          null,
          Utils.fromHexString("6108babb2ceebcf787058a056cbe0cfe622d7723a289e08a07ae13ef0d10d171dd8d"),
          Utils.fromHexString("10c7695716851eef6ba7f6872e6142fbd241b830ff5efcaceccab05e02005dde9d23"),
          new BigInt(1, Utils.fromHexString("0100FAF51354E0E39E4892DF6E319C72C8161603FA45AA7B998A167B8F1E629521")),
          new BigInt(1, Utils.fromHexString("FF06")));
      } else if (oid.equals(ECC.c2pnb304w1)) {
        // This entry and the ones below it pass the base point as one encoded byte array rather
        // than x and y, so they reach the seven-argument constructor, which hands the bytes to
        // createECPoint(byte[]).
        bp = new ECParams(
          new BinaryField(ECC.b_304),
          Utils.fromHexString("FD0D693149A118F651E6DCE6802085377E5F882D1B510B44160074C1288078365A0396C8E681"),
          Utils.fromHexString("BDDB97E555A50A908E43B01C798EA5DAA6788F1EA2794EFCF57166B8C14039601E55827340BE"),
          null,
          Utils.fromHexString("04197b07845e9be2d96adb0f5f3c7f2cffbd7a3eb8b6fec35c7fd67f26ddf6285a644f740a2614e19fbeb76e0da171517ecf401b50289bf014103288527a9b416a105e80260b549fdc1b92c03b"),
          new BigInt(1, Utils.fromHexString("0101D556572AABAC800101D556572AABAC8001022D5C91DD173F8FB561DA6899164443051D")),
          new BigInt(1, Utils.fromHexString("FE2E")));
      } else if (oid.equals(ECC.c2tnb359v1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_359),
          Utils.fromHexString("5667676A654B20754F356EA92017D946567C46675556F19556A04616B567D223A5E05656FB549016A96656A557"),
          Utils.fromHexString("2472E2D0197C49363F1FE7F5B6DB075D52B6947D135D8CA445805D39BC345626089687742B6329E70680231988"),
          Utils.fromHexString("2B354920B724D696E67687561517585BA1332DC6"),
          Utils.fromHexString("043c258ef3047767e7ede0f1fdaa79daee3841366a132e163aced4ed2401df9c6bdcde98e8e707c07a2239b1b09753d7e08529547048121e9c95f3791dd804963948f34fae7bf44ea82365dc7868fe57e4ae2de211305a407104bd"),
          new BigInt(1, Utils.fromHexString("01AF286BCA1AF286BCA1AF286BCA1AF286BCA1AF286BC9FB8F6B85C556892C20A7EB964FE7719E74F490758D3B")),
          new BigInt(1, Utils.fromHexString("4C")));
      } else if (oid.equals(ECC.c2pnb368w1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_368),
          Utils.fromHexString("E0D2EE25095206F5E2A4F9ED229F1F256E79A0E2B455970D8D0D865BD94778C576D62F0AB7519CCD2A1A906AE30D"),
          Utils.fromHexString("FC1217D4320A90452C760A58EDCD30C8DD069B3C34453837A34ED50CB54917E1C2112D84D164F444F8F74786046A"),
          null,
          Utils.fromHexString("041085e2755381dccce3c1557afa10c2f0c0c2825646c5b34a394cbcfa8bc16b22e7e789e927be216f02e1fb136a5f7b3eb1bddcba62d5d8b2059b525797fc73822c59059c623a45ff3843cee8f87cd1855adaa81e2a0750b80fda2310"),
          new BigInt(1, Utils.fromHexString("010090512DA9AF72B08349D98A5DD4C7B0532ECA51CE03E2D10F3B7AC579BD87E909AE40A6F131E9CFCE5BD967")),
          new BigInt(1, Utils.fromHexString("FF70")));
      } else if (oid.equals(ECC.c2tnb431r1)) {
        bp = new ECParams(
          new BinaryField(ECC.b_431),
          Utils.fromHexString("1A827EF00DD6FC0E234CAF046C6A5D8A85395B236CC4AD2CF32A0CADBDC9DDF620B0EB9906D0957F6C6FEACD615468DF104DE296CD8F"),
          Utils.fromHexString("10D9B4A3D9047D8B154359ABFB1B7F5485B04CEB868237DDC9DEDA982A679A5A919B626D4E50A8DD731B107A9962381FB5D807BF2618"),
          null,
          Utils.fromHexString("04120fc05d3c67a99de161d2f4092622feca701be4f50f4758714e8a87bbf2a658ef8c21e7c5efe965361f6c2999c0c247b0dbd70ce6b720d0af8903a96f8d5fa2c255745d3c451b302c9346d9b7e485e7bce41f6b591f3e8f6addcbb0bc4c2f947a7de1a89b625d6a598b3760"),
          new BigInt(1, Utils.fromHexString("0340340340340340340340340340340340340340340340340340340323C313FAB50589703B5EC68D3587FEC60D161CC149C1AD4A91")),
          new BigInt(1, Utils.fromHexString("2760")));
      }
    }
    catch (ECException e){
      // A failure while building a built-in curve is reported as IllegalStateException rather than
      // the checked ECException, so getECParams callers need not catch it.
      throw new IllegalStateException(e.toString());
    }
    if(bp != null){
      // Only successful builds are cached; an unknown id is not stored, so each later lookup of it
      // runs the comparison chain again and returns null.
      namedParams.put(oid, bp);
    }
    return bp;
  }

  /**
   * Decodes an encoded point against the given curve, then delegates to the base constructor,
   * which stores the point, order and cofactor.
   */
  ECParams(EllipticCurve curve, byte[] basePoint,   BigInt order, BigInt cofactor)
         throws ECException{
    this(curve.createECPoint(basePoint), order, cofactor);
  }

  /**
     Registers EC parameters under the given object id.
  */
  public static void addECParams(ASN1ObjectID oid, ECParams params){
    // Put replaces any earlier entry under the same id, including a cached built-in one. Because
    // getECParams looks in the table first, a registration made before the first lookup of a
    // built-in id takes precedence over it.
    FIPS_140_2.assertReadyState();
    namedParams.put(oid, params);
  }

  /**
   * Package-level access to the stored order without the BigInteger conversion that getOrder
   * performs.
   */
  BigInt getOrderBigInt() {
    FIPS_140_2.assertReadyState();
    return order;
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(Field field, BigInteger a, BigInteger b, byte[] seed,
                  BigInteger x, BigInteger y,  BigInteger order, BigInteger cofactor)
         throws ECException{
    // Converts each BigInteger to BigInt, builds the curve from field, a, b and seed, then creates
    // the base point from x and y through the coordinate constructor.
    this(EllipticCurve.getInstance(field, BigInt.getInstance(a),
                                   BigInt.getInstance(b), seed),
         BigInt.getInstance(x),
         BigInt.getInstance(y),
         BigInt.getInstance(order),
         BigInt.getInstance(cofactor));
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(Field field, byte[] a, byte[] b, byte[] seed,
                  byte[] basePointX, byte[] basePointY, BigInteger order, BigInteger cofactor)
         throws ECException{
    // Same as the constructor above, but the coordinates and curve coefficients arrive as byte
    // arrays that EllipticCurve.getInstance and createECPoint interpret.
    this(EllipticCurve.getInstance(field, a, b, seed),
         basePointX, basePointY,
         BigInt.getInstance(order),
         BigInt.getInstance(cofactor));
  }

  /**
   * Returns false at the first failed check and true only when every check passes. The checks
   * cover field validity, a non-zero base point, the seed, curve nonsingularity, order primality
   * and size, base point order, the cofactor bound, the divisibility loop and order differing from
   * field size. The primality test draws randomness, so its outcome rests on a probabilistic test.
   */
  public boolean isValidECParams(){
    FIPS_140_2.assertReadyState();

    Field field = getField();
    EllipticCurve curve = getCurve();

    // field must be valid [P1363]
    if(!field.isValidField()){
      return false;
    }

    // base point must not be the point at infinity [P1363]
    if(basePoint.isPointZero()){
      return false;
    }
    // a curve with a seed needs a seed of at least 20 bytes and must be
    // verifiably random [ANSI X9.62]
    byte[] seed = curve.getSeed();
    // The seed is optional; it is rejected only when present and shorter than 20 bytes, or when
    // the curve fails its verifiably-random check.
    if(seed != null
       && (
           seed.length < 20 ||
           !curve.isEllipticCurveVR()
           )
       ){
      return false;
    }
    // the curve must be nonsingular
    if(!curve.isNonsingular()){
      return false;
    }
    // The field size q is computed once here and reused by the order, cofactor and divisibility
    // checks below.
    BigInt fieldSize = field.size();
    // the order must be a probable prime (Miller-Rabin) [ANSI X9.62]
    if(!Prime.isProbablePrime(order,
                              100,
                              RandomBitsSource.getDefault())){
      // The Miller-Rabin test runs with 100 as its iteration argument and the default random bits
      // source; any composite order, including one accepted by the constructors, fails here.
      return false;
    }
    // the order must be at least 160 bits long
    if(order.bitLength() < 160){
      return false;
    }
    // the square of the order must exceed 16 times the field size
    if(order.pow(2).compareTo(fieldSize.shiftLeft(4)) <= 0){
      // This requires order greater than 4 times the square root of q. Example: for q = 2^192,
      // shiftLeft(4) gives 2^196, so order^2 must exceed 2^196, meaning order must be above 2^98.
      return false;
    }
    // multiplying the base point by the order must give the point at infinity
    if(!basePoint.multiply(order).isPointZero()){
      // Checks that the base point's order divides the stored order, by multiplying the point by
      // the order and testing for the point at infinity.
      return false;
    }

    // cofactor valid [P1363]
    if(cofactor != null
       && (
           order.multiply(cofactor).subtract(fieldSize.add(ECC.ONE)).pow(2).compareTo(fieldSize.shiftLeft(2)) > 0
           || order.multiply(cofactor.add(ECC.ONE)).subtract(fieldSize.add(ECC.ONE)).pow(2).compareTo(fieldSize.shiftLeft(2)) <= 0
           )){
      // The first test requires order*cofactor to lie within 2*sqrt(q) of q+1. The second requires
      // order*(cofactor+1) to lie outside that range. Example with q = 7 (4q = 28), order 5:
      // cofactor 2 gives (10-8)^2 = 4 <= 28 and (15-8)^2 = 49 > 28, so it passes; cofactor 1 gives
      // (10-8)^2 = 4 <= 28, so it is rejected.
      return false;
    }

    // for all k in [1, 20], the order does not divide (fieldSize^k - 1)
    for(int k = 20; k > 0; k--){
      // The loop counts down from 20, so the largest power is tested first; the outcome is the
      // same for either direction. Example: q = 7, order 3: at k = 20, 7^20 - 1 mod 3 is 0 because
      // 7 mod 3 is 1, so it returns false on the first pass.
      if(fieldSize.pow(k).subtract(ECC.ONE).mod(order).signum() == 0){
        return false;
      }
    }

    // the order must differ from the field size
    if(order.compareTo(fieldSize) == 0){
      // Rejects an order equal to the field size; this is the last check before acceptance.
      return false;
    }

    return true;
  }

  /**
   * Package constructor used by the single-encoded-point entries of buildStandardParams: it builds
   * the curve, then decodes the point through the byte-array constructor.
   */
  ECParams(Field field, byte[] a, byte[] b, byte[] seed,
           byte[] basePoint, BigInt order, BigInt cofactor)
         throws ECException{
    this(EllipticCurve.getInstance(field, a, b, seed),
         basePoint,
         order,
         cofactor);
  }

  /**
   * Package constructor used by most buildStandardParams entries: it builds the curve from the
   * byte coefficients and seed, then makes the point from separate x and y bytes.
   */
  ECParams(Field field, byte[] a, byte[] b, byte[] seed,
           byte[] basePointX, byte[] basePointY, BigInt order, BigInt cofactor)
         throws ECException{
    this(EllipticCurve.getInstance(field, a, b, seed),
         basePointX,
         basePointY,
         order,
         cofactor);
  }

  /**
   * BigInt counterpart of the coordinate constructors; the curve is built first because
   * createECPoint needs it.
   */
  ECParams(Field field, BigInt a, BigInt b, byte[] seed,
           BigInt basePointX, BigInt basePointY, BigInt order,
           BigInt cofactor)
         throws ECException{
    this(EllipticCurve.getInstance(field, a, b, seed),
         basePointX, basePointY, order, cofactor);
  }

  ECParams(EllipticCurve curve, BigInt basePointX, BigInt basePointY,
           BigInt order, BigInt cofactor){
    this(curve.createECPoint(basePointX, basePointY), order, cofactor);
  }

  ECParams(EllipticCurve curve, byte[] basePointX, byte[] basePointY,
           BigInt order, BigInt cofactor){
    this(curve.createECPoint(basePointX, basePointY), order, cofactor);
  }

  /**
     Inputs an ECParams object from an input stream conforming to
     <i>ASN.1</i> specification.
  */
  public ECParams(InputStream in)
    throws IOException
  {
    // Reads the whole parameter set from the stream; see input for the layout it expects and the
    // exceptions it maps.
    input(in);
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(EllipticCurve curve, BigInteger basePointX, BigInteger basePointY,
                  BigInteger order, BigInteger cofactor) {
    // Converts the BigInteger coordinates to BigInt, then passes the BigInteger order and cofactor
    // to the public point constructor, which handles a null cofactor.
    this(curve.createECPoint(BigInt.getInstance(basePointX),
                             BigInt.getInstance(basePointY)),
         order, cofactor);
  }

  /**
   * Returns the stored point itself, so callers and this object share the same ECPoint.
   */
  public ECPoint getBasePoint(){
    FIPS_140_2.assertReadyState();
    return basePoint;
  }

  public EllipticCurve getCurve(){
    FIPS_140_2.assertReadyState();
    // The curve is not stored separately; it is read from the base point on each call.
    return basePoint.getCurve();
  }

  /**
     Returns, if any, the cofactor.
  */
  BigInt getCofactorBigInt(){
    FIPS_140_2.assertReadyState();
    return cofactor;
  }

  /**
   * Base constructor that every other constructor except the stream one ends in. It leaves
   * encodedParams null, so the encoding is produced lazily. Point creation in the chained calls
   * happens before this ready-state check, because arguments are evaluated first.
   */
  ECParams(ECPoint basePoint,  BigInt order, BigInt cofactor){
    FIPS_140_2.assertReadyState();
    this.basePoint = basePoint;
    this.order = order;
    // A null cofactor leaves the field at its default null, which marks the cofactor as absent.
    if(cofactor != null){
      this.cofactor = cofactor;
    }
  }

  /**
     Constructs an ECParams from the specified components.
     @param cofactor can be null.
     @param order can be either prime or composite.
     @param basePoint a non trivial point.
  */
  public ECParams(ECPoint basePoint, BigInteger order, BigInteger cofactor){
    // Only this path tests the cofactor for null before converting it, so a null BigInteger
    // cofactor arrives here as a null BigInt.
    this(basePoint, BigInt.getInstance(order),
         cofactor != null ? BigInt.getInstance(cofactor) : null);
  }

  /**
   * Builds the DER sequence in the order version, field, curve sequence, base point, order and
   * optional cofactor; input reads the same positions, so output and input round-trip. The result
   * is cached and the same sequence object is returned on later calls.
   */
  ASN1Sequence encodeToSequence(){
    FIPS_140_2.assertReadyState();
    if(encodedParams == null){
      ASN1Sequence c = new ASN1Sequence();
      // The version is written as 1, the only value input accepts.
      c.addElement(new ASN1Integer(1L)); // version data
      // The field object is added directly as the second element and supplies its own ASN.1 form.
      c.addElement(getField());   // Field Id sequence

      EllipticCurve curve = getCurve();
      // Sequence holding a, b, and seed
      ASN1Sequence curveSequence = new ASN1Sequence();
      // Curve coefficients a and b are written as octet strings of their byte form; input turns
      // them back into the curve through EllipticCurve.getInstance.
      byte[] content = curve.getA().toByteArray();
      curveSequence.addElement(new ASN1OctetString(content));

      content = curve.getB().toByteArray();
      curveSequence.addElement(new ASN1OctetString(content));
      byte[] seed = curve.getSeed();
      // The seed is a third element of the curve sequence only when present; input uses a curve
      // sequence size of exactly 3 to decide whether a seed is there.
      if(seed != null){
        curveSequence.addElement(new ASN1BitString(seed));
      }
      c.addElement(curveSequence);

      // base point
      content = basePoint.toByteArray();
      // The base point goes out as an octet string of its encoded bytes, which input feeds back to
      // createECPoint(byte[]).
      c.addElement(new ASN1OctetString
                   (content));
      c.addElement(new ASN1Integer(order));
      // With no cofactor the outer sequence has five elements, and input then leaves cofactor
      // null.
      if(cofactor != null){
        c.addElement(new ASN1Integer(cofactor));
      }
      encodedParams = c;
    }
    return encodedParams;
  }

  /**
     Inputs an ECParams object from an input stream conforming to
     <i>ASN.1</i> specification.
  */
  public void input(InputStream in)
    throws IOException
  {
    // Replaces this object's contents in place from one ASN.1 sequence. The elements are read by
    // position: 0 version, 1 field, 2 curve sequence, 3 base point, 4 order, 5 optional cofactor.
    FIPS_140_2.assertReadyState();
    try{
    ASN1Sequence c = new ASN1Sequence(in);
    // Each element is cast to its expected ASN.1 type; a wrong type raises ClassCastException,
    // which the handler below reports as InvalidInputException.
    ASN1Integer version = (ASN1Integer)c.elementAt(0);
    //version data
    if(!version.equals(1)){
      // Any version other than 1 is refused; the offending value and 0 are handed to
      // VersionException.
      throw new VersionException(version.getValue(), 0);
    }
    // The field sequence is written back to a stream so Field.getInstance can pick the field kind
    // from its own encoding.
    Field field = Field.getInstance(
                                    Utils.toStream((ASN1Sequence)c.elementAt(1)));
    // Sequence holding a, b, and seed
    ASN1Sequence curveSequence = (ASN1Sequence)c.elementAt(2);
    // Too few elements in the curve sequence or the outer sequence raise
    // IndexOutOfBoundsException, which the handler below maps to ASN1FormatException.
    byte[] a = ((ASN1OctetString)curveSequence.elementAt(0)).getValue();
    byte[] b = ((ASN1OctetString)curveSequence.elementAt(1)).getValue();
    byte[] seed = null;
    // A curve sequence of exactly three elements means the third is the seed bit string; any other
    // size leaves seed null.
    if(curveSequence.size() == 3){
      seed = ((ASN1BitString)curveSequence.elementAt(2)).getValue();
    }

    // base point
    basePoint = EllipticCurve.getInstance(field, a, b, seed).
      createECPoint
      (((ASN1OctetString)c.elementAt(3)).getValue());

    // The order is read as a BigInt straight from the ASN.1 integer.
    order = ((ASN1Integer)c.elementAt(4)).getBigIntValue();
    // The cofactor is read only when the outer sequence has exactly six elements. An earlier
    // cofactor and cached encoding belong to the old curve and are dropped.
    cofactor = null;
    encodedParams = null;
    if(c.size() == 6){
      cofactor = ((ASN1Integer)c.elementAt(5)).getBigIntValue();
    }
    }
    catch(ECException ecEx){
      // Curve or point construction failures become InvalidInputException, an IOException type per
      // the method's throws clause.
      throw new InvalidInputException(ecEx.toString());
    }
    catch(IndexOutOfBoundsException iEx){
      throw new ASN1FormatException(iEx.toString());
    }
    catch(ClassCastException cEx){
      throw new InvalidInputException(cEx.toString());
    }
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(EllipticCurve curve, byte[] basePointX, byte[] basePointY,
                  BigInteger order, BigInteger cofactor)
  {
    // Converts order and cofactor with BigInt.getInstance and builds the point from separate
    // coordinate bytes on the supplied curve.
    this(curve.createECPoint(basePointX, basePointY),
         BigInt.getInstance(order), BigInt.getInstance(cofactor));
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(EllipticCurve curve, byte[] basePoint,
                  BigInteger order, BigInteger cofactor)
  throws ECException
  {
    // Same as above, but the base point comes as one encoded byte array, which createECPoint
    // decodes and may reject with ECException.
    this(curve.createECPoint(basePoint),
         BigInt.getInstance(order), BigInt.getInstance(cofactor));
  }

  /**
    Constructs an ECParams from the specified components.
    @param cofactor can be null.
    @param order can be either prime or composite.
  */
  public ECParams(Field field, byte[] a, byte[] b, byte[] seed,
                  byte[] basePoint, BigInteger order, BigInteger cofactor)
  throws ECException
  {
    // Builds the curve from field, a, b and seed, then goes through the package encoded-point
    // constructor, converting order and cofactor to BigInt first.
    this(EllipticCurve.getInstance(field, a, b, seed),
         basePoint, BigInt.getInstance(order), BigInt.getInstance(cofactor));
  }

  /**
     Returns the domain's finite field.
  */
  public Field getField(){
    FIPS_140_2.assertReadyState();
    // Reaches the field through basePoint's curve, as getCurve does, so all three stay consistent.
    return basePoint.getCurve().getField();
  }

  public BigInteger getCofactor(){
    // Converts by passing the BigInt's byte form to the BigInteger byte-array constructor; the
    // sign of the result depends on how BigInt.toByteArray lays out its bytes.
    return new BigInteger(getCofactorBigInt().toByteArray());
  }

  /**
   Returns the length in bytes of the encoding.
  */
  public int length() {
    // Builds and caches the encoding if needed, then reports its byte length, so calling length
    // before output does not encode twice.
    return encodeToSequence().length();
  }

  /**
     Returns the associated order.
  */
  public BigInteger getOrder()
  {
    // Same byte-form conversion as getCofactor, applied to the stored order.
    return new BigInteger(getOrderBigInt().toByteArray());
  }

  /**
     Returns the EC parameters identified by oid.
     @param oid the object id of a named EC domain parameter.
  */
  public static ECParams getECParams(ASN1ObjectID oid){
    // The caller gets the shared instance from the table, not a copy, so changes made through
    // input on it are seen by every later lookup.
    FIPS_140_2.assertReadyState();
    ECParams params = null;
    if(namedParams.containsKey(oid)){
      params = (ECParams)namedParams.get(oid);
    }
    else{
      // Only ids that are not yet in the table reach the comparison chain, which also caches a
      // successful result.
      params = buildStandardParams(oid);
    }
    if(params == null){
        // Both an id unknown to the table and to buildStandardParams end here; the message is
        // followed directly by the id's string form.
        throw new IllegalArgumentException
                  (new StringBuffer("No EC parameter found for the OID.").
                   append(oid).toString());
    }
    return params;
  }

  /**
     Writes the ECParams object to an output stream conforming to <i>ASN.1</i>
     specification.
  */
  public void output(OutputStream out)
    throws IOException
  {
    // Writes the cached or newly built sequence, so repeated output calls emit the same encoding
    // until input replaces the contents.
    encodeToSequence().output(out);
  }
}
