/*
 * Signs PDFs with a CMS detached signature and can later append revocation data for that
 * signature. stamp loads the source and, when an image and text are given, has appearance build a
 * one-page template PDF that PDFBox reads as the visual signature. During saveIncremental, PDFBox
 * calls back with the signed byte ranges, which stamp wraps in CMS together with the certificate
 * chain. stampLtv works on a file that is already signed: it takes the certificates from the last
 * signature's CMS, downloads their CRLs and appends a DSS dictionary in a further incremental
 * update. buildAppearanceText can supply the text for the stamp.
 */
package cargo.iso;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CRLDistributionPoints;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF signatures: a CMS (adbe.pkcs7.detached) signature, visible or not, and its validation data.
 */
public final class PdfSigner {

    private static final Logger logger = LoggerFactory.getLogger(PdfSigner.class);
    /**
     * Size of the visible stamp in PDF points; used both for the widget rectangle on the page and
     * for the appearance's own bounding box, and the image and text offsets in appearance are
     * derived from HEIGHT.
     */
    private static final float WIDTH = 200;
    private static final float HEIGHT = 50;

    private PdfSigner() {
    }

    /** The visible signature's text: the signer's name (CN, else the whole subject), date and time. */
    public static String buildAppearanceText(X509Certificate certificate, Calendar calendar) {
        // The group captures the value after the last "CN=" up to the next comma, e.g.
        // "CN=Signer,O=Example,C=MD" gives "Signer"; without any CN= the pattern does not match
        // and replaceAll returns the whole subject unchanged.
        String name = certificate.getSubjectX500Principal().getName().replaceAll("^(?:.*,)?CN=([^,]*).*$", "$1");
        // Z prints the numeric zone offset (such as +0200) after the local date and time; the
        // text's "\n" is later split into separate lines by appearance.
        return "Digitally signed by " + name + "\nDate: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(calendar.getTime());
    }

    /**
     * Signs the PDF (CMS signed by key through the named provider, chain included); visible on page
     * (1-based) when image and text are given, else invisible. digestAlgorithm: such as "SHA-256".
     */
    public static void stamp(String source, String destination, PrivateKey key, X509Certificate[] chain, String providerName,
            int page, int x, int y, Image image, String text, String digestAlgorithm) throws IOException {
        // Filter Adobe.PPKLite with subfilter adbe.pkcs7.detached: the Contents entry will hold a
        // CMS structure over the byte ranges around it, not the document itself; the sign date is
        // taken before the document is loaded.
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setSignDate(Calendar.getInstance());
        // The options hold the visual template stream and must stay open until saveIncremental has
        // run, which is why they share this try block with the document and the output stream.
        try (PDDocument document = PDDocument.load(new File(source)); SignatureOptions options = new SignatureOptions();
                OutputStream out = new FileOutputStream(destination)) {
            if (image != null && text != null) { // (x, y): lower-left corner of the stamp, PDF page coordinates (origin bottom-left)
                // page is 1-based while PDFBox indexes from 0, so page 1 maps to index 0; the
                // template gets that page's media box so (x, y) means the same position, and image
                // must actually be a BufferedImage or the cast throws ClassCastException.
                options.setVisualSignature(new ByteArrayInputStream(appearance(document.getPage(page - 1).getMediaBox(), x, y, (BufferedImage) image, text)));
                // The same 0-based index tells PDFBox which page of the real document receives the
                // widget.
                options.setPage(page - 1);
            }
            // PDFBox invokes this callback inside saveIncremental with a stream over the bytes
            // outside the Contents placeholder; the encoded CMS returned here is written into that
            // placeholder.
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder(digestAlgorithm.replace("-", "") + "withRSA").setProvider(providerName).build(key), chain[0]));
                    generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                    // false means detached: the CMS holds only the signature and certificates, not
                    // the content bytes.
                    return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception ex) {
                    // The callback may only throw IOException, so CMS and operator exceptions are
                    // wrapped.
                    throw new IOException(ex);
                }
            }, options);
            // An incremental save leaves the source bytes untouched and appends the changes, so
            // signatures already in the source still cover the same bytes.
            document.saveIncremental(out);
        }
    }

    /** A one-page document holding the signature field with its appearance, as PDFBox takes it. */
    private static byte[] appearance(PDRectangle mediaBox, float x, float y, BufferedImage image, String text) throws IOException {
        try (PDDocument template = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The template page takes the target's media box so the widget rectangle below uses
            // the same page coordinates.
            template.addPage(new PDPage(mediaBox));
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            // A new signature field comes with one widget; it receives the rectangle and the
            // appearance.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            form.getFields().add(field);
            // Page coordinates of the stamp: with x = 22, y = 72 it covers 22 to 222 horizontally
            // and 72 to 122 vertically.
            widget.setRectangle(new PDRectangle(x, y, WIDTH, HEIGHT));
            PDAppearanceStream stream = new PDAppearanceStream(template);
            stream.setResources(new PDResources());
            // The bounding box is in the appearance's own coordinates with origin at the stamp's
            // lower-left, so all drawing below uses 0..WIDTH by 0..HEIGHT.
            stream.setBBox(new PDRectangle(WIDTH, HEIGHT));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
                // The half-point inset keeps the default 1-point border stroke inside the 200 by
                // 50 bounding box.
                content.addRect(0.5f, 0.5f, WIDTH - 1, HEIGHT - 1);
                content.stroke();
                // The image is squeezed into a 42-point square (HEIGHT - 8) at (4, 4), leaving a
                // 4-point margin inside the 50-point height.
                content.drawImage(LosslessFactory.createFromImage(template, image), 4, 4, HEIGHT - 8, HEIGHT - 8);
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 7);
                // Text starts at x = 50, just right of the image area, with the first baseline at
                // 32 points.
                content.newLineAtOffset(HEIGHT, HEIGHT - 18);
                // showText cannot print a line break, hence the split; each line moves 10 points
                // down, so with 7-point Helvetica four lines fit (baselines 32, 22, 12, 2), and
                // the standard Helvetica font only encodes WinAnsi characters, others make
                // showText throw.
                for (String line : text.split("\n")) {
                    content.showText(line);
                    content.newLineAtOffset(0, -10);
                }
                content.endText();
            }
            template.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Appends (incremental update) a DSS dictionary with the CRLs of the last signature's
     * certificates, and a VRI entry for that signature.
     */
    public static void stampLtv(String source, String destination) throws IOException {
        // The source must already be signed: getLastSignatureDictionary returns null otherwise,
        // and the resulting exception reaches the caller wrapped in an IOException.
        try (PDDocument document = PDDocument.load(new File(source)); OutputStream out = new FileOutputStream(destination)) {
            // Contents holds the CMS bytes of the last signature; the same bytes are hashed
            // further down for the VRI key.
            byte[] contents = document.getLastSignatureDictionary().getContents();
            COSArray crls = new COSArray();
            // getMatches(null) selects every certificate carried in the CMS, which for files
            // signed by stamp is the embedded chain.
            for (X509CertificateHolder holder : new CMSSignedData(contents).getCertificates().getMatches(null)) {
                // Read as an IAIK certificate to get the CRL distribution points; a certificate
                // without that extension contributes no CRL.
                CRLDistributionPoints points = (CRLDistributionPoints) new X509Certificate(holder.getEncoded()).getExtension(CRLDistributionPoints.oid);
                for (DistributionPoint point : points == null ? List.<DistributionPoint>of() : Collections.list(points.getDistributionPoints())) {
                    COSStream stream = document.getDocument().createCOSStream();
                    // Each CRL is fetched by loadCrl and stored as its own Flate-compressed
                    // stream.
                    try (OutputStream crl = stream.createOutputStream(COSName.FLATE_DECODE)) {
                        crl.write(point.loadCrl().getEncoded());
                    }
                    // A single array object is placed under both the DSS CRLs entry and the VRI
                    // entry, so both refer to the same streams.
                    crls.add(stream);
                }
            }
            COSDictionary entry = new COSDictionary();
            entry.setItem(COSName.getPDFName("CRL"), crls);
            COSDictionary vri = new COSDictionary();
            // The VRI key is the upper-case hex SHA-1 of the signature's Contents bytes, 40
            // characters long.
            vri.setItem(COSName.getPDFName(HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(contents))), entry);
            COSDictionary dss = new COSDictionary();
            dss.setItem(COSName.getPDFName("CRLs"), crls);
            dss.setItem(COSName.getPDFName("VRI"), vri);
            COSDictionary catalog = document.getDocumentCatalog().getCOSObject();
            catalog.setItem(COSName.getPDFName("DSS"), dss);
            // An incremental save writes only objects flagged for update; without this flag the
            // catalog with its new DSS entry would be left out.
            catalog.setNeedToBeUpdated(true);
            logger.info("validation data: {} CRLs", crls.size());
            document.saveIncremental(out);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
}
