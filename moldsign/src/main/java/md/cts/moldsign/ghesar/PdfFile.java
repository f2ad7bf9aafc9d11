package md.cts.moldsign.ghesar;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfIndirectReference;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfObject;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to PDF file stuff, using iText library
 */
public final class PdfFile {

    private static final Logger logger = LoggerFactory.getLogger(PdfFile.class);
    /**
     * Details for signatures
     */
    public final List<SigInfo> signList = new ArrayList<>();
    private String fileName;
    private List<String> signatureNames;
    private PdfReader reader;
    private PdfDocument pdfDoc;
    private SignatureUtil signUtil;

    /**
     * Extracts the revision covered by the given signature
     *
     * @param signatureName name of signature
     * @return input stream
     */
    public InputStream extractRevision(String signatureName) {
        // Throws NullPointerException if open() has not been called, or after close(), because
        // signUtil is only set by open().
        return signUtil.extractRevision(signatureName);
    }

    /**
     * True if last signature covers all the document, false otherwise
     *
     * @return true if whole
     */
    public boolean getLastSigWhole() {
        boolean whole = false;
        // With no signatures the index is -1, so the result stays false.
        int last = this.signList.size() - 1;
        if (last >= 0) {
            SigInfo sig = this.signList.get(last);
            whole = sig.whole;
        }
        return whole;
    }

    /**
     * Do we have signature?
     *
     * @return true if yes, false otherwise
     */
    public boolean hasSignature() {
        // signatureNames is null before open() and after close(); both cases count as "no
        // signature".
        return ((this.signatureNames != null) && (!this.signatureNames.isEmpty()));
    }

    /**
     * File name
     *
     * @return name of opened file
     */
    public String getFileName() {
        // Only the last path component is returned. fileName is null outside open()/close(), and
        // new File(null) throws.
        File f = new File(this.fileName);
        return f.getName();
    }

    /**
     * Open PDF file, for verify or signed
     *
     * @param fileName name of PDF file (signed?)
     * @return true if all was done, false otherwise
     * @throws IOException if smth go wrong ;)
     */
    public boolean open(String fileName) throws IOException {
        // signList is only emptied by close(), so call close() before opening another file or the
        // old entries stay in the list.
        this.fileName = fileName;
        this.reader = new PdfReader(fileName);
        this.pdfDoc = new PdfDocument(this.reader);
        this.signUtil = new SignatureUtil(this.pdfDoc);
        this.signatureNames = this.signUtil.getSignatureNames();
        if (!this.signatureNames.isEmpty()) {
            for (String signatureName : this.signatureNames) {
                // signList keeps the order of signatureNames, so "last" means the same signature
                // in getLastSigWhole() and checkAux().
                PdfPKCS7 pkcs7 = this.signUtil.readSignatureData(signatureName);
                boolean whole = this.signUtil.signatureCoversWholeDocument(signatureName);
                SigInfo sig = new SigInfo(signatureName, pkcs7, whole);
                // parse() fills the certificate, date and validity fields before the entry becomes
                // visible in signList.
                sig.parse();
                this.signList.add(sig);
            }
        }
        // Always true; failures surface as IOException or runtime exceptions instead.
        return true;
    }

    /**
     * Close all resources used for PDF file
     */
    public void close() {
        // The document is closed before the reader. An IOException from the reader is only logged,
        // so the fields below are still reset and the object can be opened again.
        if (this.pdfDoc != null) {
            this.pdfDoc.close();
        }
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
        this.fileName = null;
        this.signUtil = null;
        this.pdfDoc = null;
        this.reader = null;
        this.signatureNames = null;
        this.signList.clear();
    }

    /**
     * This is just for not to show warning on transparent signature --
     * Transparent mode is allowed, if it POSSIBLE to identify what has been
     * added :)
     *
     * @return true if additional information may be deleted, false otherwise
     */
    public boolean checkAux() {
        // An empty list gives false. This still needs a prior open(), since signatureNames is null
        // otherwise.
        if (this.signatureNames.isEmpty()) {
            return false; //impossible...
        }
        List<Integer> full = new ArrayList<>();
        List<PdfIndirectReference> listIndirectReferences = pdfDoc.listIndirectReferences();
        for (PdfIndirectReference x : listIndirectReferences) {
            full.add(x.getObjNumber());
        }

        // Object numbers present in the revision covered by the last signature.
        List<Integer> last = new ArrayList<>();
        String lastSigName = this.signatureNames.get(this.signatureNames.size() - 1);
        InputStream lastInput = this.signUtil.extractRevision(lastSigName);
        try (PdfReader lastReader = new PdfReader(lastInput);
                PdfDocument lastDoc = new PdfDocument(lastReader);) {
            List<PdfIndirectReference> lastReferences = lastDoc.listIndirectReferences();
            for (PdfIndirectReference x : lastReferences) {
                last.add(x.getObjNumber());
            }
        } catch (IOException ex) {
            logger.error("", ex);
            return false;
        }

        // What remains are objects added after the last signed revision. E.g. full {1..12} minus
        // last {1..10} leaves {11, 12}.
        full.removeAll(last);

        // Stays true only if every added object is of an accepted kind. With no added objects the
        // result is true.
        boolean result = true;
        for (int objNumber : full) {
            PdfObject pdfObj = this.pdfDoc.getPdfObject(objNumber);
            // Arrays are accepted without looking at their content.
            if (pdfObj.isArray()) {
                continue;
            }
            if (pdfObj.isStream()) {
                if (pdfObj instanceof PdfDictionary dict) {
                    PdfObject v = dict.get(PdfName.Type);
                    // Cross-reference and object streams are structural and accepted whatever
                    // their keys.
                    if (!(PdfName.XRef.equals(v) || PdfName.ObjStm.equals(v))) {
                        for (PdfName k : dict.keySet()) {
                            // Any other stream may carry only Filter and Length. The break leaves
                            // only the key loop; result stays false for good.
                            if (!(PdfName.Filter.equals(k) || PdfName.Length.equals(k))) {
                                result = false;
                                break;
                            }
                        }
                    }
                } else {
                    result = false;
                }
                continue;
            }
            if (pdfObj.isDictionary()) {
                if (pdfObj instanceof PdfDictionary dict) {
                    for (PdfName k : dict.keySet()) {
                        // Dictionaries may hold only CRL, CRLs or VRI keys, or keys of exactly 40
                        // characters.
                        if (!(PdfName.CRL.equals(k) || PdfName.CRLs.equals(k) || PdfName.VRI.equals(k) || k.getValue().length() == 40)) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    result = false;
                }
                continue;
            }
            // Any other object kind rejects the whole set.
            result = false;
        }
        return result;
    }
}
