/*
 * Adds object identifiers under the BSI arcs to those BouncyCastle's BSIObjectIdentifiers already
 * defines, and this interface inherits them. Each constant is built with branch() from a constant
 * inherited or declared earlier, so every value is a longer dotted path under bsi_de or id_ecc.
 * The ECKA-EG and ECKA-DH groups share the same suffix layout, and so do the session KDF,
 * authenticated-encryption and PACE generic-mapping cipher arcs. A new constant has to be declared
 * below the parent it branches from, because an interface field cannot use a field declared after
 * it.
 */
package de.ixsavel.stb.utils.crypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.bsi.BSIObjectIdentifiers;

public interface BSIObjectIdentifiersExt
    extends BSIObjectIdentifiers
{
    // IDs for algorithms
    ASN1ObjectIdentifier id_algorithm = bsi_de.branch("1");

    /**
     * branch("5.1") appends two arcs at once, so id_ecka_eg is id_ecc followed by .5.1.
     */
    ASN1ObjectIdentifier id_ecka_eg = id_ecc.branch("5.1");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF = id_ecka_eg.branch("1");
    /**
     * The last arc picks the hash: 1 to 6 for SHA-1, SHA-224, SHA-256, SHA-384, SHA-512 and
     * RIPEMD-160. For example, id_ecka_eg_X963KDF_SHA256 is id_ecc followed by .5.1.1.3.
     */
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_SHA1 = id_ecka_eg_X963KDF.branch("1");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_SHA224 = id_ecka_eg_X963KDF.branch("2");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_SHA256 = id_ecka_eg_X963KDF.branch("3");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_SHA384 = id_ecka_eg_X963KDF.branch("4");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_SHA512 = id_ecka_eg_X963KDF.branch("5");
    ASN1ObjectIdentifier id_ecka_eg_X963KDF_RIPEMD160 = id_ecka_eg_X963KDF.branch("6");
    ASN1ObjectIdentifier id_ecka_eg_SessionKDF = id_ecka_eg.branch("2");
    /**
     * The last arc picks the cipher: 1 for 3DES, then 2 to 4 for AES-128, AES-192 and AES-256.
     */
    ASN1ObjectIdentifier id_ecka_eg_SessionKDF_3des = id_ecka_eg_SessionKDF.branch("1");
    ASN1ObjectIdentifier id_ecka_eg_SessionKDF_aes128 = id_ecka_eg_SessionKDF.branch("2");
    ASN1ObjectIdentifier id_ecka_eg_SessionKDF_aes192 = id_ecka_eg_SessionKDF.branch("3");
    ASN1ObjectIdentifier id_ecka_eg_SessionKDF_aes256 = id_ecka_eg_SessionKDF.branch("4");

    /**
     * Has the same layout as the ECKA-EG block above, under .5.2 instead of .5.1, so each suffix
     * means the same hash or cipher in both blocks.
     */
    ASN1ObjectIdentifier id_ecka_dh = id_ecc.branch("5.2");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF = id_ecka_dh.branch("1");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_SHA1 = id_ecka_dh_X963KDF.branch("1");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_SHA224 = id_ecka_dh_X963KDF.branch("2");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_SHA256 = id_ecka_dh_X963KDF.branch("3");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_SHA384 = id_ecka_dh_X963KDF.branch("4");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_SHA512 = id_ecka_dh_X963KDF.branch("5");
    ASN1ObjectIdentifier id_ecka_dh_X963KDF_RIPEMD160 = id_ecka_dh_X963KDF.branch("6");
    ASN1ObjectIdentifier id_ecka_dh_SessionKDF = id_ecka_dh.branch("2");
    ASN1ObjectIdentifier id_ecka_dh_SessionKDF_3des = id_ecka_dh_SessionKDF.branch("1");
    ASN1ObjectIdentifier id_ecka_dh_SessionKDF_aes128 = id_ecka_dh_SessionKDF.branch("2");
    ASN1ObjectIdentifier id_ecka_dh_SessionKDF_aes192 = id_ecka_dh_SessionKDF.branch("3");
    ASN1ObjectIdentifier id_ecka_dh_SessionKDF_aes256 = id_ecka_dh_SessionKDF.branch("4");

    /**
     * id_algorithm is bsi_de.1, so this constant is bsi_de.1.2 and id_bsiEcPublicKey is
     * bsi_de.1.2.1.
     */
    ASN1ObjectIdentifier id_standardizedDomainParameter = id_algorithm.branch("2");
    ASN1ObjectIdentifier id_bsiEcPublicKey = id_standardizedDomainParameter.branch("1");

    ASN1ObjectIdentifier id_encryption = id_algorithm.branch("3");
    /**
     * id_authEnc is bsi_de.1.3.1.1, and its four children use the same 1 to 4 cipher numbering as
     * the SessionKDF arcs.
     */
    ASN1ObjectIdentifier id_authEnc = id_encryption.branch("1.1");
    ASN1ObjectIdentifier id_3des_CBC_CBC = id_authEnc.branch("1");
    ASN1ObjectIdentifier id_aes128_CBC_CMAC = id_authEnc.branch("2");
    ASN1ObjectIdentifier id_aes192_CBC_CMAC = id_authEnc.branch("3");
    ASN1ObjectIdentifier id_aes256_CBC_CMAC = id_authEnc.branch("4");

    // Protocols
    ASN1ObjectIdentifier id_protocols = bsi_de.branch("2");

    // PACE
    ASN1ObjectIdentifier id_pace = id_protocols.branch("2.4");
    /**
     * id_pace is bsi_de.2.2.4, and the children 1 to 4 pick DH or ECDH with generic or integrated
     * mapping.
     */
    ASN1ObjectIdentifier id_pace_dh_gm = id_pace.branch("1");
    ASN1ObjectIdentifier id_pace_ecdh_gm = id_pace.branch("2");
    /**
     * The cipher suffixes under ECDH generic mapping repeat the 1 to 4 numbering of id_authEnc.
     */
    ASN1ObjectIdentifier id_pace_ecdh_gm_3des_CBC_CBC = id_pace_ecdh_gm.branch("1");
    ASN1ObjectIdentifier id_pace_ecdh_gm_aes128_CBC_CMAC = id_pace_ecdh_gm.branch("2");
    ASN1ObjectIdentifier id_pace_ecdh_gm_aes192_CBC_CMAC = id_pace_ecdh_gm.branch("3");
    ASN1ObjectIdentifier id_pace_ecdh_gm_aes256_CBC_CMAC = id_pace_ecdh_gm.branch("4");
    ASN1ObjectIdentifier id_pace_dh_im = id_pace.branch("3");
    ASN1ObjectIdentifier id_pace_ecdh_im = id_pace.branch("4");

    // Certificate request OIDs
    ASN1ObjectIdentifier id_cert_req = bsi_de.branch("4.1.1");
    /**
     * All three request-message variants are siblings under bsi_de.4.1.1.
     */
    ASN1ObjectIdentifier id_rfc4211_cert_req_msgs = id_cert_req.branch("1");
    ASN1ObjectIdentifier id_rfc4211_cert_req_msgs_with_outer_sig = id_cert_req.branch("2");
    ASN1ObjectIdentifier id_rfc4211_cert_req_msgs_authorized_sig = id_cert_req.branch("3");


}
