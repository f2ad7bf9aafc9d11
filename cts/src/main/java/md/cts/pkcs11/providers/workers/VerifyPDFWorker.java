/*
 * Verifies every signature in a PDF and rejects a document changed after its last signature in any
 * way other than added validation data. call requires a non-blank path and runs verifyPdf, which
 * uses iText to check each signature's integrity and authenticity and validates each signer
 * certificate at its signing date. If the last signature does not cover the whole file,
 * onlyValidationDataAdded uses PDFBox to compare the whole file with the revision that signature
 * covers. Success returns a true response, and every failure is thrown as
 * OperationFailedException. An IAIK provider's session pool is cleared afterwards either way.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyPDFWorker extends AbstractWork<VerifyPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);
    private final VerifyPdfInputModel input;
    private final SecurityOperationProvider secProvider;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        this.input = input;
        // The default provider is used, since verification needs no signer key.
        this.secProvider = SecurityOperationsProviderManager.getDefault();
    }

    @Override
    public VerifyPdfResponseModel call() throws OperationFailedException {
        if (null == input.getSignedFile() || (input.getSignedFile().trim().isEmpty())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }

        Provider p = secProvider.getProvider();

        try {
            verifyPdf(input.getSignedFile());
        } finally {
            try {
                if (p instanceof IAIKPkcs11 iaikProvider) {
                    // Cleared even when verification throws; a failure here is only logged, so it
                    // cannot replace the verification result or its exception.
                    iaikProvider.getTokenManager().clearSessionPool(true);
                }
            } catch (Exception ex) {
                logger.warn("VerifyPDFWorker", ex);
            }
        }
        return new VerifyPdfResponseModel(true);
    }

    private void verifyPdf(String filename) throws OperationFailedException {
        // Security.addProvider has no effect when a provider of the same name is already
        // installed, so repeated calls do not stack providers.
        Security.addProvider(new BouncyCastleProvider());

        try ( PdfReader pdfReader = new PdfReader(filename);  PdfDocument pdfDoc = new PdfDocument(pdfReader)) {
            SignatureUtil signUtil = new SignatureUtil(pdfDoc);

            List<String> signatureNames = signUtil.getSignatureNames();
            if (signatureNames.isEmpty()) {
                throw new OperationFailedException("exception.signatures.verification.not_signed", new Exception("The signature file doesn't contain any signature"));
            }
            // Stops at the first failing signature; any later ones are not checked.
            for (String signatureName : signatureNames) {
                PdfPKCS7 pk = signUtil.readSignatureData(signatureName);

                boolean isValid;
                try {
                    isValid = pk.verifySignatureIntegrityAndAuthenticity();
                } catch (GeneralSecurityException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.unknown_problem", ex);
                }

                if (!isValid) {
                    throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("Signature is invalid, probably the document has been changed"));
                }
                try {
                    // The signing certificate is re-parsed from its DER encoding into the
                    // certificate type that CertificateModel holds.
                    CertificateModel signer = new CertificateModel(new X509Certificate(pk.getSigningCertificate().getEncoded()),
                            signatureName, signatureName, null, null, false);
                    // Validated at the signature's own sign date rather than the current time.
                    GlobalCertificateProvider.get().validateCertificate(signer, pk.getSignDate().getTime(), 3);
                } catch (GeneralSecurityException ex) {
                    throw new OperationFailedException("exception.general.unknown_problem", ex);
                }
            }
            // The last name is treated as the latest signature. A document whose last signature
            // covers the whole file passes without the revision comparison.
            String lastSignature = signatureNames.get(signatureNames.size() - 1);
            if (!signUtil.signatureCoversWholeDocument(lastSignature) && !onlyValidationDataAdded(filename, signUtil.extractRevision(lastSignature))) {
                throw new OperationFailedException("exception.signatures.verification.invalid_signature", new Exception("The document has been changed after the last signature"));
            }
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
    }

    /**
     * True if the file, against the revision that its last signature covers, changes no object
     * but the catalog, and the catalog only in its validation data (/DSS).
     */
    private static boolean onlyValidationDataAdded(String filename, InputStream revision) throws IOException {
        // Both documents stay open until the comparison ends, and try-with-resources closes them.
        try (PDDocument whole = PDDocument.load(new File(filename)); PDDocument signed = PDDocument.load(revision)) {
            COSObject root = (COSObject) whole.getDocument().getTrailer().getItem(COSName.ROOT);
            Map<COSObjectKey, Long> before = signed.getDocument().getXrefTable();
            // Objects present only in the whole file, such as new validation streams, are ignored.
            // An object in both files whose offset differs means it was rewritten, which is
            // allowed only for the catalog. Example: page object 5 moved from offset 900 to 5000
            // returns false.
            for (Map.Entry<COSObjectKey, Long> entry : whole.getDocument().getXrefTable().entrySet()) {
                Long offset = before.get(entry.getKey());
                if (offset != null && !offset.equals(entry.getValue()) && entry.getKey().getNumber() != root.getObjectNumber()) {
                    return false;
                }
            }
            // The trailer must still point to the same catalog object, and the catalogs must match
            // once /DSS is removed from both.
            return same(root, signed.getDocument().getTrailer().getItem(COSName.ROOT))
                    && same(withoutDss(whole), withoutDss(signed));
        }
    }

    private static COSDictionary withoutDss(PDDocument document) {
        // Copies the catalog's entries into a new dictionary, so removing /DSS leaves the loaded
        // document untouched.
        COSDictionary catalog = new COSDictionary(document.getDocumentCatalog().getCOSObject());
        catalog.removeItem(COSName.getPDFName("DSS"));
        return catalog;
    }

    /** Equal direct objects; a reference equals a reference to the same object. */
    private static boolean same(COSBase a, COSBase b) {
        // References are compared by object and generation number without resolving them; the
        // offset check above already rejects changed objects.
        if (a instanceof COSObject x && b instanceof COSObject y) {
            return x.getObjectNumber() == y.getObjectNumber() && x.getGenerationNumber() == y.getGenerationNumber();
        }
        if (a instanceof COSDictionary x && b instanceof COSDictionary y) {
            return x.keySet().equals(y.keySet()) && x.keySet().stream().allMatch(key -> same(x.getItem(key), y.getItem(key)));
        }
        if (a instanceof COSArray x && b instanceof COSArray y) {
            return x.size() == y.size() && IntStream.range(0, x.size()).allMatch(i -> same(x.get(i), y.get(i)));
        }
        // Any other pair, including mismatched kinds, is compared by string form, so two
        // COSInteger 612 values match and two nulls match as "null".
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
