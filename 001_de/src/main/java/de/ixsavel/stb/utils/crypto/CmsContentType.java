/*
 * Names each CMS content type by its OID from BouncyCastle's CMSObjectIdentifiers. The type can
 * also be found again from the OID's dotted string.
 */
package de.ixsavel.stb.utils.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public enum CmsContentType
{
    PKCS7_DATA(CMSObjectIdentifiers.data),
    PKCS7_SIGNED_DATA(CMSObjectIdentifiers.signedData),
    PKCS7_ENVELOPED_DATA(CMSObjectIdentifiers.envelopedData),
    PKCS7_SIGNED_AND_ENVELOPED_DATA(CMSObjectIdentifiers.signedAndEnvelopedData),
    PKCS7_DIGESTED_DATA(CMSObjectIdentifiers.digestedData),
    PKCS7_ENCRYPTED_DATA(CMSObjectIdentifiers.encryptedData),
    PKCS9_COMPRESSED_DATA(CMSObjectIdentifiers.compressedData),
    PKCS9_AUTH_ENVELOPED_DATA(CMSObjectIdentifiers.authEnvelopedData);

    private ASN1ObjectIdentifier oid;

    private CmsContentType(ASN1ObjectIdentifier oid)
    {
        this.oid = oid;
    }

    public ASN1ObjectIdentifier getOid()
    {
        return oid;
    }

    public String getOidString()
    {
        return oid.getId();
    }

    /**
     * Scans all constants in declaration order and compares each dotted string with equals. It
     * returns null when nothing matches, and also for a null argument, because equals(null) is
     * false.
     */
    public static CmsContentType getByOidString(String oidStr)
    {
        for (CmsContentType cmsType : values())
        {
            if (cmsType.getOidString().equals(oidStr))
            {
                return cmsType;
            }
        }
        return null;
    }

}
