/*
 * Signs a PDF through the certificate's security provider in staged temporary files, then moves
 * the result to the requested signed-file path. call checks both paths and that the source is not
 * read-only, and can run a preview that sets page, position and whether a visible appearance is
 * drawn. It then passes the original through PdfACompliance.stripCompliance into a stage-0 copy.
 * signPdf validates the certificate, installs a PIN login manager on IAIK providers, stamps stage
 * 0 into stage 1 and adds LTV data into stage 2. Finally blocks delete the intermediate files, and
 * stage 2 replaces the final file only when signing succeeded.
 */
package md.cts.pkcs11.providers.workers;

import cargo.iso.PdfACompliance;
import cargo.iso.PdfSigner;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.x509.X509Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Calendar;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.ghesar.PdfView;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.ghesar.Resource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignPDFWorker extends AbstractWork<SignPdfResponseModel> {

    private static final Logger logger = LoggerFactory.getLogger(SignPDFWorker.class);
    private final SignPdfInputModel input;
    private final SecurityOperationProvider secProvider;

    private final boolean usePdfPreview;
    /**
     * Not final because a successful preview overwrites it; signPdf reads the final value to
     * choose the stamp call with or without image and text.
     */
    private boolean appearance;

    /**
     * Set only by pdfPreview. It is read only when usePdfPreview and appearance both hold, which
     * means the preview ran and succeeded.
     */
    private Point sigPoint;
    /**
     * Page passed to PdfSigner.stamp; it stays 1 unless the preview sets another.
     */
    private int page = 1;

    public SignPDFWorker(SignPdfInputModel input, boolean usePdfPreview, boolean appearance) {
        this.input = input;
        this.usePdfPreview = usePdfPreview;
        this.appearance = appearance;

        // The certificate must already be set on input, because the provider is picked by its
        // provider id; this secProvider later supplies both the Provider and the private key.
        secProvider = SecurityOperationsProviderManager.getProvider(input.getCertificate().getProviderId());
        logger.info("new SignPDFWorker ProviderId={}", input.getCertificate().getProviderId());
    }

    private static void createWindow(String fileName) {
        // setVisible does not block and the caller throws right after, so the window only informs
        // the user; HIDE_ON_CLOSE hides it when it is closed.
        JFrame frame = new JFrame("File is read only");
        frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JLabel textLabel = new JLabel("File: " + getFileName(fileName) + " read only", SwingConstants.CENTER);
        textLabel.setPreferredSize(new Dimension(400, 120));
        frame.getContentPane().add(textLabel, BorderLayout.CENTER);

        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
    }

    private static String getFileName(String file) {
        // Forward slash is checked first. Example: "/home/u/a.pdf" and "C:\docs\a.pdf" both give
        // "a.pdf", but the mixed "C:\x/y\a.pdf" gives "y\a.pdf".
        if ((file.lastIndexOf("/")) != -1) {
            return file.substring(file.lastIndexOf("/") + 1);
        } else if ((file.lastIndexOf("\\")) != -1) {
            return file.substring(file.lastIndexOf("\\") + 1);
        } else {
            return file;
        }
    }

    private void checkPdfReadOnly() throws OperationFailedException {
        // Starts true, so an IOException while opening or parsing the file counts as read-only and
        // stops the signing.
        boolean readOnly = true;
        try {
            File initialFile = new File(input.getOriginalFile());
            try (InputStream targetStream = Files.newInputStream(initialFile.toPath()); PDDocument doc = PDDocument.load(targetStream)) {
                readOnly = doc.getCurrentAccessPermission().isReadOnly();
                logger.info("is PDF read only: {}", readOnly);
            }
        } catch (IOException e) {
            logger.error("", e);
        }

        if (readOnly) {
            // The window opens before the exception so the user sees which file was refused.
            createWindow(input.getOriginalFile());
            throw new OperationFailedException("exception.general.unknown_problem", new Exception("File is read only"));
        }
    }

    private boolean pdfPreview() {
        // An IOException from the preview yields false and leaves sigPoint, page and appearance
        // unchanged.
        boolean ok = false;
        logger.info("pdfPreview open");
        try {
            PdfView pdfView = new PdfView(input.getOriginalFile());
            sigPoint = pdfView.getSigPoint();
            page = pdfView.getFinalPage();
            // The preview can turn the visible appearance off, which makes signPdf use the stamp
            // call without image or text.
            appearance = pdfView.getAppearance();
            ok = pdfView.getSuccess();
        } catch (IOException ex) {
            logger.error("", ex);
            return ok;
        }

        logger.info("pdfPreview done ok={}", ok);
        return ok;
    }

    @Override
    public SignPdfResponseModel call() throws OperationFailedException, InvalidPinException {
        logger.info("SignPDFWorker call()");
        if (null == input.getOriginalFile() || null == input.getSignedFile()) {
            throw new OperationFailedException("exception.signatures.null_file", new Exception("file can not be null"));
        }
        // Compared after trimming, so "a.pdf " and "a.pdf" count as the same file and are refused.
        if (input.getOriginalFile().trim().equals(input.getSignedFile().trim())) {
            throw new OperationFailedException("exception.signatures.both_files_match", new Exception("The origin and destination file can not be the same"));
        }
        checkPdfReadOnly();

        // If the preview reports failure, call returns null before any file is written.
        if (usePdfPreview && appearance) {
            boolean ok = pdfPreview();
            if (!ok) {
                return null;
            }
        }
        logger.info("filename1: {}", input.getOriginalFile());
        logger.info("filename2: {}", input.getSignedFile());
        logger.info("certificate: {}", input.getCertificate());

        // Example: original "doc.pdf" gives the stage-0 file "doc.pdf_1.pdf". A leftover from an
        // earlier run is deleted first, and a failed delete is only logged.
        String stage0FilePath = input.getOriginalFile() + "_1.pdf";
        try {
            Files.deleteIfExists(Paths.get(stage0FilePath));
        } catch (IOException ex) {
            logger.error("", ex);
        }

        // converted also governs cleanup: stage 0 is deleted only when this method created it,
        // never when it is the original.
        boolean converted = PdfACompliance.stripCompliance(input.getOriginalFile(), stage0FilePath);
        if (!converted) { // just use the input as-is
            stage0FilePath = input.getOriginalFile();
        }

        // For signed file "out.pdf", stamping writes "out.pdf_2.pdf" and LTV writes
        // "out.pdf_3.pdf", which is finally moved to "out.pdf".
        String stage1FilePath = input.getSignedFile() + "_2.pdf";
        String stage2FilePath = input.getSignedFile() + "_3.pdf";
        String finalFilePath = input.getSignedFile();

        boolean ok = false;
        try {
            ok = signPdf(stage0FilePath, stage1FilePath, stage2FilePath);
        } finally {
            if (converted) {
                try {
                    Files.deleteIfExists(Paths.get(stage0FilePath));
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }

            try {
                Files.deleteIfExists(Paths.get(stage1FilePath));
            } catch (IOException ex) {
                logger.error("", ex);
            }

            Path source = Paths.get(stage2FilePath);
            if (ok) {
                try {
                    // A failed move is the one cleanup error that is rethrown, since without the
                    // move no signed file reaches the requested path.
                    Files.move(source, Paths.get(finalFilePath), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    logger.error("", ex);
                    throw new OperationFailedException("exception.general.io_exception", ex);
                }
                logger.info("File successfully signed.");
            } else {
                try {
                    Files.deleteIfExists(source);
                } catch (IOException ex) {
                    logger.error("", ex);
                }
                logger.info("File not signed.");
            }
        }
        // Reached only after signPdf returned, and true is its only return value.
        return new SignPdfResponseModel(finalFilePath);

    }

    private boolean signPdf(String stage0FilePath, String stage1FilePath, String stage2FilePath) throws OperationFailedException {
        logger.info("Signing PDF file operation started...");

        // Validation comes first, so an invalid certificate fails before a login manager is
        // installed or a key is fetched.
        GlobalCertificateProvider.get().validateCertificate(input.getCertificate(), 1);
        logger.info("Certificate validated.");

        char[] pin = null;
        if (null != input.getPin()) {
            pin = input.getPin().toCharArray();
        }

        Provider provider = secProvider.getProvider();
        logger.info("providerName: {}", provider.getName());

        if (provider instanceof IAIKPkcs11 iaikProvider) {
            PKCS11PinProvider loginManager = new PKCS11PinProvider(pin, getSessionId(), input.getRequester());
            iaikProvider.setLoginManager(loginManager);
        }

        try {
            List<CertificateModel> chainModels = GlobalCertificateProvider.get().getCertificateChain(input.getCertificate());

            // The chain keeps the order of the list returned by getCertificateChain.
            X509Certificate[] chain = new X509Certificate[chainModels.size()];
            for (int i = 0; i < chainModels.size(); i++) {
                chain[i] = chainModels.get(i).getCertificate();
            }
            for (X509Certificate cert : chain) {
                logger.info("chainCert {}", cert.getSubjectX500Principal());
            }

            logger.info("getLabel= {}", input.getCertificate().getLabel());
            logger.info("algo: {}", input.getAlgorithm());

            // Always SHA-256; input.getAlgorithm() is only logged above.
            String digestAlgorithm = "SHA-256"; // default digest algorithm

            // A null key is thrown as OperationFailedException, which the catch below wraps again
            // under the same message key.
            PrivateKey key = secProvider.getPrivateKey(input.getCertificate().getLabel());

            if (key == null) {
                throw new OperationFailedException("exception.general.unknown_problem", new Exception("PrivateKey not found"));
            }

            if (appearance) {
                // Default position when there is no preview; with a preview, the chosen point
                // replaces both values.
                int x = 22;
                int y = 72;
                if (usePdfPreview) {
                    x = sigPoint.x;
                    y = sigPoint.y;
                }

                Image img = Resource.getImage("/pdfSignatureImage.png");
                String text = PdfSigner.buildAppearanceText(input.getCertificate().getCertificate(), Calendar.getInstance());

                PdfSigner.stamp(stage0FilePath, stage1FilePath, key, chain, provider.getName(), page, x, y, img, text, digestAlgorithm);
            } else {
                // Without appearance, image and text are null, but the page and default position
                // are still passed.
                PdfSigner.stamp(stage0FilePath, stage1FilePath, key, chain, provider.getName(), page, 22, 72, null, null, digestAlgorithm);
            }

            PdfSigner.stampLtv(stage1FilePath, stage2FilePath);

        } catch (Exception ex) {
            logger.error("", ex);
            // Wraps every failure, including those from PdfSigner, so call only ever sees
            // OperationFailedException from here.
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } finally {
            // Sessions are closed on both success and failure; an error while closing is only
            // logged and does not replace the result or the original exception.
            try {
                if (provider instanceof IAIKPkcs11 iaikProvider) {
                    logger.info("drop session");
                    iaikProvider.getTokenManager().closeSessions();
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
            logger.info("Signing operation finished.");
        }

        return true;
    }
}
