/*
 * Lists the ECDSA signature algorithms the code supports. Each constant pairs a signature OID with
 * its JCA algorithm name and the OID of its digest. getByOidString maps a dotted OID string back
 * to its constant.
 */
package de.ixsavel.stb.utils.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public enum SignatureAlgorithm
{
    /**
     * The constructor takes its arguments in the order signature OID, algorithm name, digest OID,
     * while the fields are declared in a different order.
     */
    ECDSA_WITH_SHA_256(X9ObjectIdentifiers.ecdsa_with_SHA256, "SHA256WITHECDSA", NISTObjectIdentifiers.id_sha256),
    ECDSA_WITH_SHA_384(X9ObjectIdentifiers.ecdsa_with_SHA384, "SHA384WITHECDSA", NISTObjectIdentifiers.id_sha384),
    ECDSA_WITH_SHA_512(X9ObjectIdentifiers.ecdsa_with_SHA512, "SHA512WITHECDSA", NISTObjectIdentifiers.id_sha512),

    /**
     * The plain-ECDSA OIDs come from BouncyCastle's BSIObjectIdentifiers, which
     * BSIObjectIdentifiersExt inherits. Each one shares its digest OID with the matching X9
     * variant above.
     */
    ECDSA_PLAIN_WITH_SHA_256(BSIObjectIdentifiersExt.ecdsa_plain_SHA256, "SHA256WITHPLAIN-ECDSA", NISTObjectIdentifiers.id_sha256),
    ECDSA_PLAIN_WITH_SHA_384(BSIObjectIdentifiersExt.ecdsa_plain_SHA384, "SHA384WITHPLAIN-ECDSA", NISTObjectIdentifiers.id_sha384),
    ECDSA_PLAIN_WITH_SHA_512(BSIObjectIdentifiersExt.ecdsa_plain_SHA512, "SHA512WITHPLAIN-ECDSA", NISTObjectIdentifiers.id_sha512);

    private ASN1ObjectIdentifier oid;
    private ASN1ObjectIdentifier mdOid;
    private String algoName;

    private SignatureAlgorithm(ASN1ObjectIdentifier sigOid, String algoName, ASN1ObjectIdentifier mdOid)
    {
        this.oid = sigOid;
        this.mdOid = mdOid;
        this.algoName = algoName;
    }

    public ASN1ObjectIdentifier getOid()
    {
        return oid;
    }

    /**
     * Returns the digest OID given as the third constructor argument, for example id_sha384 for
     * both 384-bit variants.
     */
    public ASN1ObjectIdentifier getSigMDOid()
    {
        return mdOid;
    }

    public String getOidString()
    {
        return oid.getId();
    }

    public String getAlgoName()
    {
        return algoName;
    }

    /**
     * Does a linear scan comparing dotted strings. It returns null for an unknown or null
     * argument, so callers must check for null.
     */
    public static SignatureAlgorithm getByOidString(String oidStr)
    {
        for (SignatureAlgorithm algo : values())
        {
            if (algo.getOidString().equals(oidStr))
            {
                return algo;
            }
        }
        return null;
    }
}
