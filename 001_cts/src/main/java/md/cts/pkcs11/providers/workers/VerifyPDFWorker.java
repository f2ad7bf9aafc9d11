package md.cts.pkcs11.providers.workers;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyPDFWorker extends AbstractWork<VerifyPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFWorker.class);
    private final VerifyPdfInputModel input;
    private final SecurityOperationProvider secProvider;

    public VerifyPDFWorker(VerifyPdfInputModel input) {
        this.input = input;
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
                    iaikProvider.getTokenManager().clearSessionPool(true);
                }
            } catch (Exception ex) {
                logger.warn("VerifyPDFWorker", ex);
            }
        }
        return new VerifyPdfResponseModel(true);
    }

    private void verifyPdf(String filename) throws OperationFailedException {
        Security.addProvider(new BouncyCastleProvider());

        try ( PdfReader pdfReader = new PdfReader(filename);  PdfDocument pdfDoc = new PdfDocument(pdfReader)) {
            SignatureUtil signUtil = new SignatureUtil(pdfDoc);

            List<String> signatureNames = signUtil.getSignatureNames();
            if (signatureNames.isEmpty()) {
                throw new OperationFailedException("exception.signatures.verification.not_signed", new Exception("The signature file doesn't contain any signature"));
            }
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
            }
        } catch (IOException ex) {
            logger.error("", ex);
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        }
    }
}
