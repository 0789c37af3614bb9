/*
 * Parses CMS SignedData with BouncyCastle and returns its encapsulated content, either unchecked
 * (extract) or only after trust and signature checks (verify). verify splits the embedded
 * certificates into self-signed roots and chain certificates, requires one of those roots to equal
 * a configured sign root, and then checks each signer's certificate chain and signature. Parse
 * failures and failed checks raise InvalidServiceArgumentException with BAD_REQUEST. A missing
 * signer certificate instead raises a RuntimeException, and certificate problems propagate as
 * checked exceptions.
 */
package de.ixsavel.stb.utils.crypto;

import de.ixsavel.stb.errors.InvalidServiceArgumentException;
import de.ixsavel.stb.utils.certificates.CertificateVerificationException;
import de.ixsavel.stb.utils.certificates.CertificateVerifier;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CmsUtils
{
    private static final Logger logger = LoggerFactory.getLogger(CmsUtils.class);

    private CmsUtils()
    {
        //hide the constructor
    }

    /**
     * Extract CMS signed data from binSignedData and return the contained ByteArray.
     * Does not do signature verification!
     *
     * @param binSignedData CMS signed ByteArray
     * @return signed payload as ByteArray
     */
    public static byte[] extract(byte[] binSignedData)
    {
        try
        {
            logger.debug("Extract the signed data");
            // The constructor parses the DER structure. A CMSException from parsing becomes the
            // BAD_REQUEST exception below, so callers see one error type for malformed input.
            CMSSignedData cmsSignedData = new CMSSignedData(binSignedData);
            CMSTypedData cmsSignedDataSignedContent = cmsSignedData.getSignedContent();
            final var cmsData = (byte[]) cmsSignedDataSignedContent.getContent();
            logger.debug("CMS-SignedData is a {} with content: {}",
                cmsSignedDataSignedContent.getContentType(), cmsData);
            return cmsData;
        }
        catch (CMSException e)
        {
            logger.error("Error parsing binSignedData into a CMSSignedData()", e);
            throw new InvalidServiceArgumentException("Invalid CMS data", Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Uses the current time as the check date for the signers' certificate chains.
     */
    public static byte[] verify(byte[] binSignedData, List<X509Certificate> signRoots)
        throws
        CertificateException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateVerificationException
    {
        return verify(binSignedData, signRoots, new Date());
    }

    /**
     * Order matters: parse, confirm a CMS root matches a configured sign root, then check each
     * signer's chain at checkDate and its signature. The signed content is returned only after
     * every signer, and at least one, passed.
     */
    public static byte[] verify(byte[] binSignedData,
        List<X509Certificate> signRoots,
        Date checkDate)
        throws
        CertificateException,
        NoSuchProviderException,
        NoSuchAlgorithmException,
        CertificateVerificationException
    {
        CMSSignedData cmsSignedData;
        byte[] cmsData;
        try
        {
            logger.debug("Extract the signed data");
            cmsSignedData = new CMSSignedData(binSignedData);
            CMSTypedData cmsSignedDataSignedContent = cmsSignedData.getSignedContent();
            cmsData = (byte[]) cmsSignedDataSignedContent.getContent();
            logger.debug("CMS-SignedData is a {} with content: {}",
                cmsSignedDataSignedContent.getContentType(), cmsData);
        }
        catch (CMSException e)
        {
            logger.error("Error parsing binSignedData into a CMSSignedData()", e);
            throw new InvalidServiceArgumentException("Invalid CMS data", Response.Status.BAD_REQUEST);
        }

        // Converts every certificate carried in the CMS to an X509Certificate. The returned Set
        // collapses certificates that are equal.
        final var certificates = getCertificatesFromCms(cmsSignedData);
        final Set<X509Certificate> trustedRootCerts = new HashSet<>();
        // chain building only uses the configured sign roots as anchors, plus intermediates from the CMS
        final Set<X509Certificate> chainCertificates = new HashSet<>(signRoots);
        for (X509Certificate additionalCert : certificates)
        {
            // Self-signed certificates from the CMS go only into trustedRootCerts and never into
            // chainCertificates. A root taken from the data can therefore serve as an anchor only
            // if it is also among signRoots.
            if (CertificateVerifier.isSelfSigned(additionalCert))
            {
                trustedRootCerts.add(additionalCert);
            }
            else
            {
                chainCertificates.add(additionalCert);
            }
        }
        logger.debug("Check, if the the signer's root ist known");
        // Copied into a HashSet so the per-signer contains check below is a hash lookup.
        final var mySignRoots = new HashSet<>(signRoots);
        var trustedRootKnown = false;
        // Compares every configured root with every self-signed CMS certificate using
        // X509Certificate.equals. For example, signRoots {A, B} and CMS roots {B} give true. If
        // the CMS carries no self-signed certificate, the data is rejected even when its signer
        // would chain to a configured root.
        for (X509Certificate knownCert : signRoots)
        {
            for (X509Certificate cmsCert : trustedRootCerts)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("{} {}", cmsCert.getIssuerDN(), Base64.getEncoder().encodeToString(
                        cmsCert.getSignature()));
                    logger.debug("{} {}", knownCert.getIssuerDN(), Base64.getEncoder().encodeToString(
                        knownCert.getSignature()));
                    logger.debug("{}", knownCert.equals(cmsCert));
                }
                // The OR keeps the flag true once a match is found. The loops still run to the
                // end, which only affects the debug logging.
                trustedRootKnown = trustedRootKnown || knownCert.equals(cmsCert);
            }
        }

        if (!trustedRootKnown)
        {
            logger.error("Unknown sign root for CMS data {}", trustedRootCerts.stream()
                .map(X509Certificate::getSubjectDN).collect(Collectors.toList()));
            throw new InvalidServiceArgumentException("Invalid sign root for CMS data", Response.Status.BAD_REQUEST);
        }

        final var cmsSigners = cmsSignedData.getSignerInfos().getSigners();
        logger.debug("CMS-SignerInformation contains {} signerInfo", cmsSigners.size());
        // Without a signer nothing is verified, so such data is rejected like a failed signature.
        if (cmsSigners.isEmpty())
        {
            logger.error("Invalid CMS data, no signer");
            throw new InvalidServiceArgumentException("Invalid CMS data", Response.Status.BAD_REQUEST);
        }
        for (final var signerInfo : cmsSigners)
        {
            final var signerCertificate = getSignerCertificate(cmsSignedData, signerInfo);
            // signer certificates that are not themselves known roots get their chain verified
            if (!mySignRoots.contains(signerCertificate))
            {
                // Builds the chain from chainCertificates, that is, the configured roots plus the
                // non-self-signed CMS certificates, and validates it at checkDate. A signer that
                // is itself a configured root skips this step and only has its signature checked.
                CertificateVerifier.verifyCertificate(signerCertificate, chainCertificates, false, checkDate);
            }

            // providing a signature verifier builder
            try
            {
                // The provider is selected by the name "BC", the same name
                // BouncyCastleUtil.addProvider checks for.
                final var verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
                    .build(signerCertificate);
                // A false result and the exceptions caught below both end in the same BAD_REQUEST
                // error, so one bad signer rejects the whole message.
                if (!signerInfo.verify(verifier))
                {
                    logger.error("Invalid CMS data, verification failed");
                    throw new InvalidServiceArgumentException("Invalid CMS data", Response.Status.BAD_REQUEST);
                }
                else
                {
                    logger.trace("sigCertSignerInfo.verify()=true => VALID");
                }
            }
            catch (OperatorCreationException | CMSException e)
            {
                logger.error("Invalid CMS data, verification failed", e);
                throw new InvalidServiceArgumentException("Invalid CMS data", Response.Status.BAD_REQUEST);
            }
        }
        // Reached only after the signer list proved non-empty and every signer passed the checks
        // above.
        return cmsData;
    }

    private static X509Certificate getSignerCertificate(CMSSignedData cmsSignedData, SignerInformation signerInfo)
        throws CertificateException
    {
        // Matches the CMS certificate store against the signer's SignerId.
        final var sigCertSignerHolders = new ArrayList<X509CertificateHolder>(cmsSignedData.getCertificates().getMatches(
            signerInfo.getSID()));

        // find the signer certificate as X509Certificate for the signature verification
        if (sigCertSignerHolders.isEmpty())
        {
            // Unlike the other failures, this one is an unchecked RuntimeException and is not
            // mapped to BAD_REQUEST.
            throw new RuntimeException("verify: The signer certificate {}"
                + signerInfo.getSID()
                + " is not in the list of the CMS certificates");
        }
        JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
        certificateConverter.setProvider("BC");
        // When several certificates match the SignerId, only the first one is used.
        return certificateConverter.getCertificate(sigCertSignerHolders.get(0));
    }

    private static Set<X509Certificate> getCertificatesFromCms(CMSSignedData cmsSignedData)
        throws CertificateException
    {
        // Passing null as the selector returns every certificate in the store.
        final var certHolders = cmsSignedData.getCertificates().getMatches(null);
        final var certificateConverter = new JcaX509CertificateConverter();
        certificateConverter.setProvider("BC");
        final var certs = new HashSet<X509Certificate>();
        for (X509CertificateHolder certificateHolder : certHolders)
        {
            certs.add(certificateConverter.getCertificate(certificateHolder));
        }
        return certs;
    }
}
