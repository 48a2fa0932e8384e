package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * this algorithm identifier deals with the algorithm identifier for the OAEP use
 * contains a hash function, mask generation function, and a parameter
 */
public class OAEPAlgorithmIdentifier extends AlgorithmIdentifier
{
  /**
   * pSpecified with an empty octet string. It is the decode default and, through equals, the value
   * encodeParameters leaves out.
   */
  static final AlgorithmIdentifier defaultPSource;
  private AlgorithmIdentifier maskGenFunc;
  private AlgorithmIdentifier hashFunc;
  private AlgorithmIdentifier pSourceFunc;

  final static ASN1ObjectID oaepID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 7);
  final static ASN1ObjectID pSpecifiedID = new ASN1ObjectID(ASN1Utils.pkcsID, 1, 9);
  
  static
  {
    ASN1OctetString defaultPparam = new ASN1OctetString(new byte[0]);
    defaultPSource = new AlgorithmIdentifier(pSpecifiedID, defaultPparam);  //empty octet string 
  }

  /**
   * @see AlgorithmIdentifier#input(InputStream)
   */ 
  public void input(InputStream is) throws IOException
  {
    super.input(is);
    try
    {
      // Fields are only set here, after the superclass has read the OID and parameters. Decode
      // failures surface as an IOException carrying the cause's text.
      decodeParameters();
    }
    catch(AlgorithmIdentifierException e)
    {
      throw new IOException(new StringBuffer().append("Problem decoding the parameters: ").
                                                  append(e.toString()).toString());
    } 
  } 

  /**
   * constructor takes an InputStream
   */
  public OAEPAlgorithmIdentifier(InputStream is)throws IOException
  {
    input(is);
  }
  
  /**
   * constructor will take a ASN1Object
   */ 
  public OAEPAlgorithmIdentifier(ASN1Object par)throws AlgorithmIdentifierException
  {
    // par must be the OAEP parameter SEQUENCE; the fields come from decoding it.
    super(oaepID, par);
    decodeParameters();
  }

  /**
   * @return the pSource function
   */ 
  public AlgorithmIdentifier getPSourceFunc()
  {
    return pSourceFunc;
  }  

  /**
   * uses SHA-1, MGF1 with SHA-1 and an empty pSpecified parameter
   */
  public OAEPAlgorithmIdentifier()
  {
    // encodeParameters omits all three defaults, so this encodes an empty SEQUENCE.
    this(AlgID.sha1, AlgID.mgf1WithSHA1, defaultPSource);
  }

  /**
   * @return a copy of the mask generation function
   */ 
  public AlgorithmIdentifier getMaskGenFunc()
  {
    // Returns a copy, so callers cannot alter this identifier's parts.
    return (AlgorithmIdentifier) maskGenFunc.clone();
  }

  /**
   * deal with algorithm identifiers and contruct the parameters they need
   *<pre>
   * for the OAEP algorithm identifier
   * hashId=hashFunc
   * maskId=maskGenFunc
   * pparamAlgId=pSourceFunc
   * OAEP-params ::= SEQUENCE {
   *   hashFunc [0] HashAlgorithm DEFAULT sha1Identifier,
   *   maskGenFunc [1] MaskGenAlgorithm DEFAULT mgf1SHA1Identifier,
   *   pSourceFunc  [2] PSourceAlgorithm DEFAULT pSpecifiedEmptyIdentifier
   * } 
   *</pre>
   */ 
  public OAEPAlgorithmIdentifier(AlgorithmIdentifier hashId, AlgorithmIdentifier maskId, 
                          AlgorithmIdentifier pparamAlgId)
  {
    // All three arguments must be non-null, because encodeParameters calls equals on each; a null
    // throws NullPointerException.
    super(oaepID, encodeParameters(hashId, maskId, pparamAlgId));
    this.hashFunc = hashId;
    this.maskGenFunc = maskId;
    this.pSourceFunc = pparamAlgId;
  }

  /**
   * @return a copy of this object
   */ 
  public Object clone()
  {
    AlgorithmIdentifier hashId = null;
    AlgorithmIdentifier maskId = null;
    AlgorithmIdentifier pparamAlgId = null;
    if(hashFunc!=null)
    {
      hashId = (AlgorithmIdentifier) hashFunc.clone();
    }
    if(maskGenFunc!=null)
    {
      maskId = (AlgorithmIdentifier) maskGenFunc.clone();
    }
    if(pSourceFunc!=null)
    {
      pparamAlgId = (AlgorithmIdentifier) pSourceFunc.clone();
    }
    return new OAEPAlgorithmIdentifier(hashId, maskId, pparamAlgId);
  } 
  
  /**
   *@return encodes the parameters for OAEPAlgorithmIdentifier
   */ 
  private static ASN1Object encodeParameters(AlgorithmIdentifier hashId, AlgorithmIdentifier maskGen, AlgorithmIdentifier pparamAlgId)
  {
    //only values differing from the defaults are encoded, each under its context tag
    ASN1Sequence parameters = new ASN1Sequence();
    // Elements are added in tag order 0, 1, 2, which decodeParameters requires.
    if(!hashId.equals(AlgID.sha1))  //DEFAULT sha1Identifier
    {
      parameters.addElement( new ASN1GenericConstructed(hashId, 0) );
    }  
    if(!maskGen.equals(AlgID.mgf1WithSHA1))  //DEFAULT mgf1SHA1Identifier
    {
      parameters.addElement( new ASN1GenericConstructed(maskGen, 1) );
    }
    if(!pparamAlgId.equals(defaultPSource))  //DEFAULT pSpecifiedEmptyIdentifier
    {
      parameters.addElement( new ASN1GenericConstructed(pparamAlgId, 2) );
    }
    return parameters;
  } 

  /**
   * decodes the parameter sequence, filling in defaults for absent elements
   */ 
  private void decodeParameters() throws AlgorithmIdentifierException
  {
    Object params = getParameters();
    // The parameters must be an ASN1Sequence; any other type fails this cast.
    Vector elements = ((ASN1Sequence) params).elements();
    if (elements.size()>3)
    { throw new AlgorithmIdentifierException("Parameters not formatted correctly"); }
    int currPos = 0;
    int paramsSize = elements.size();
    if (paramsSize==0)  //make the assumption of using the default parameters
    {
      hashFunc = AlgID.sha1;
      maskGenFunc = AlgID.mgf1WithSHA1;
      pSourceFunc = defaultPSource;
      return;
    }
    int cTag;
    // Elements must come in ascending tag order, and each is optional. first always holds the next
    // unread element.
    ASN1GenericConstructed first = (ASN1GenericConstructed) elements.elementAt(currPos);
    cTag = first.getTag();
    //[0] hashFunc
    if(cTag == 0) 
    {
      Vector hashFuncElements = first.elements();
      if (hashFuncElements.size() != 1)
      { throw new AlgorithmIdentifierException("Parameters not formatted correctly"); }
      // The wrapped element is either a raw SEQUENCE of OID and parameters, or an already built
      // AlgorithmIdentifier.
      if(hashFuncElements.elementAt(0) instanceof ASN1Sequence)
      {
        ASN1Sequence hashFuncA = (ASN1Sequence) hashFuncElements.elementAt(0);
        // The hash identifier's parameters are optional and may be left out.
        hashFunc = new AlgorithmIdentifier((ASN1ObjectID) hashFuncA.elementAt(0),
                                           hashFuncA.size() > 1 ? hashFuncA.elementAt(1) : null);
      }
      else if(hashFuncElements.elementAt(0) instanceof AlgorithmIdentifier)
      {
        hashFunc = (AlgorithmIdentifier) hashFuncElements.elementAt(0);
      }
      else
      {
        throw new AlgorithmIdentifierException("Parameters not formatted correctly");
      }  
      currPos++;
      if( currPos == paramsSize )  //nothing more, the rest are defaults
      {
        maskGenFunc = AlgID.mgf1WithSHA1;
        pSourceFunc = defaultPSource;
        return;
      }
      first = (ASN1GenericConstructed) elements.elementAt(currPos);
     }
     else
     {
        // With no [0] element, first is still unread, so it is checked for tag 1 below.
        hashFunc = AlgID.sha1;
     }
     //[1] maskGenFunc
     cTag = first.getTag();
     if(cTag == 1)
     {
       currPos++;
       Vector maskGenFuncElements = first.elements();
       if (maskGenFuncElements.size() != 1 )
       { throw new AlgorithmIdentifierException("Parameters not formatted correctly"); }
       if( maskGenFuncElements.elementAt(0) instanceof ASN1Sequence)
       {
        ASN1Sequence maskGenFuncA = (ASN1Sequence) maskGenFuncElements.elementAt(0);
        maskGenFunc= new AlgorithmIdentifier((ASN1ObjectID) maskGenFuncA.elementAt(0), maskGenFuncA.elementAt(1));
       }
       else if(maskGenFuncElements.elementAt(0) instanceof AlgorithmIdentifier)
       {
        maskGenFunc = (AlgorithmIdentifier) maskGenFuncElements.elementAt(0);
       }
       else
       {
        throw new AlgorithmIdentifierException("Parameters not formatted correctly");
       }
       if(currPos==paramsSize)
       {
        pSourceFunc = defaultPSource;
        return;
       }
       first = (ASN1GenericConstructed) elements.elementAt(currPos);
     }
     else
     {
       // The same element falls through to the tag 2 check, so [0][2] gets the default mask
       // generator.
       maskGenFunc = AlgID.mgf1WithSHA1;
     }
     cTag = first.getTag();
     //[2] pSourceFunc
     if (cTag==2)
     {
      currPos++;
      Vector pSourceFuncElements = first.elements();
      if(pSourceFuncElements.size() !=1)
      { throw new AlgorithmIdentifierException("Parameters not formatted correctly"); }
      if( pSourceFuncElements.elementAt(0) instanceof ASN1Sequence)
      {
        ASN1Sequence pSourceFuncA = (ASN1Sequence) pSourceFuncElements.elementAt(0);
        pSourceFunc = new AlgorithmIdentifier((ASN1ObjectID) pSourceFuncA.elementAt(0), pSourceFuncA.elementAt(1));
      }
      else if( pSourceFuncElements.elementAt(0) instanceof AlgorithmIdentifier)
      {
        pSourceFunc = (AlgorithmIdentifier) pSourceFuncElements.elementAt(0);
      }
      else
      {
        throw new AlgorithmIdentifierException("Parameters not formatted correctly");
      }
     }
     else
     {
      // Any other tag here, including an out-of-order or repeated [0] or [1], is rejected. For
      // example, [1][0] fails at this point.
      throw new AlgorithmIdentifierException("Parameters not formatted correctly");
     }
  }

  /**
   * @return a copy of the hash function
   */ 
  public AlgorithmIdentifier getHashFunc()
  {
    // Returns a copy, as getMaskGenFunc does.
    return (AlgorithmIdentifier) hashFunc.clone();
  } 
}
