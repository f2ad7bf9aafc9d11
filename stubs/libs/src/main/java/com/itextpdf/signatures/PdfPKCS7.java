// Stand-in for the iText class com.itextpdf.signatures.PdfPKCS7: a CMS signature of a PDF, checked with BouncyCastle.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/** A detached CMS signature over the signed byte range of a PDF. */
public final class PdfPKCS7 {

    private final SignerInformation signer;
    private final X509Certificate certificate;
    private final Calendar signDate;

    /** From the /Contents (CMS SignedData), the signed byte range's bytes and the /M entry. */
    public PdfPKCS7(byte[] contents, byte[] signedContent, Calendar modified) {
        try {
            CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(signedContent), contents);
            // This stub silently uses the first signer info when there are several, unlike iText,
            // which rejects SignedData holding more than one signer.
            signer = data.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) data.getCertificates().getMatches(signer.getSID()).iterator().next();
            certificate = new JcaX509CertificateConverter().getCertificate(holder);
        } catch (CMSException | GeneralSecurityException | RuntimeException ex) {
            throw new IllegalArgumentException("Cannot read the signature data", ex);
        }
        ASN1Encodable time = attribute(signer.getSignedAttributes(), CMSAttributes.signingTime);
        if (time == null) {
            signDate = modified;
        } else {
            signDate = Calendar.getInstance();
            signDate.setTime(Time.getInstance(time).getDate());
        }
    }

    public X509Certificate getSigningCertificate() {
        return certificate;
    }

    /** The signing time attribute, else the /M entry; null if neither. */
    public Calendar getSignDate() {
        // The stub takes the date only from the signing-time attribute or /M and never from a
        // time-stamp token, unlike iText, whose sign date is the token's time when one is present.
        return signDate;
    }

    /** True if the message digest matches the signed content and the signature verifies. */
    public boolean verifySignatureIntegrityAndAuthenticity() throws GeneralSecurityException {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
        } catch (CMSSignerDigestMismatchException ex) {
            return false;
        } catch (CMSException | OperatorCreationException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    /** True if the time-stamp token's imprint matches the signature value; false without a token. */
    public boolean verifyTimestampImprint() throws GeneralSecurityException {
        ASN1Encodable token = attribute(signer.getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (token == null) {
            return false;
        }
        try {
            TimeStampTokenInfo info = new TimeStampToken(ContentInfo.getInstance(token)).getTimeStampInfo();
            MessageDigest digest = MessageDigest.getInstance(info.getHashAlgorithm().getAlgorithm().getId());
            return MessageDigest.isEqual(digest.digest(signer.getSignature()), info.getMessageImprintDigest());
        } catch (TSPException | IOException ex) {
            throw new GeneralSecurityException(ex);
        }
    }

    private static ASN1Encodable attribute(AttributeTable table, ASN1ObjectIdentifier oid) {
        Attribute a = table == null ? null : table.get(oid);
        return a == null ? null : a.getAttrValues().getObjectAt(0);
    }
}
