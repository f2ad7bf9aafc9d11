/*
 * Signs a one-page PDF with SignPDFWorker and reads the signature back with PdfFile. It then
 * checks that checkAux holds for the file as the worker wrote it. After an incremental save that
 * adds an unrelated catalog entry on top of the signature, checkAux must turn false.
 */
package md.cts.moldsign.ghesar;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.stubs.service.LocalService;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfFileTest {

    @Test
    void readsSignatureAndRecognisesValidationData(@TempDir File dir) throws Exception {
        LocalService.start();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(new File(dir, "a.pdf"));
        }
        SignPdfInputModel input = new SignPdfInputModel();
        input.setOriginalFile(dir + "/a.pdf");
        input.setSignedFile(dir + "/signed.pdf");
        // Takes the first certificate the provider lists. The assertions below rely on it carrying
        // the asserted name and organisation and accepting PIN 1234.
        input.setCertificate(GlobalCertificateProvider.get().getCertificates(true).get(0));
        input.setPin("1234");
        // call() runs the worker on this thread, so signed.pdf exists when it is opened next.
        new SignPDFWorker(input, false, true).call();
        PdfFile pdf = new PdfFile();
        pdf.open(dir + "/signed.pdf");
        SigInfo sig = pdf.signList.get(0);
        assertEquals("Demo Signer/Demo Org", sig.personName + "/" + sig.organization);
        // For the freshly signed file: the date must be set, the signature valid and
        // getLastSigWhole false.
        assertTrue(sig.formattedDate != null && sig.isValid && !pdf.getLastSigWhole() && pdf.checkAux());
        pdf.close();
        try (PDDocument document = PDDocument.load(new File(dir, "signed.pdf")); FileOutputStream out = new FileOutputStream(new File(dir, "more.pdf"))) {
            COSDictionary other = new COSDictionary(), catalog = document.getDocumentCatalog().getCOSObject();
            other.setString(COSName.TITLE, "added");
            catalog.setItem(COSName.getPDFName("Other"), other);
            // PDFBox's saveIncremental writes only objects flagged for update, so without this
            // flag the appended section would not carry the new Other entry.
            catalog.setNeedToBeUpdated(true);
            document.saveIncremental(out);
        }
        // The same PdfFile is reopened after close; the extra catalog entry after the signature
        // must make checkAux false.
        pdf.open(dir + "/more.pdf");
        assertFalse(pdf.checkAux());
    }
}
