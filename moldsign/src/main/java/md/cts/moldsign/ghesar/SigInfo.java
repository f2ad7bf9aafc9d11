/*
 * Holds the details of one PDF signature: the constructor stores its name, its PdfPKCS7 data and
 * whether it covers the whole document, and parse() then fills the remaining public fields from
 * that data. Until parse() runs, the certificate, name, date and validity fields keep their
 * defaults of null or false.
 */
package md.cts.moldsign.ghesar;

import com.itextpdf.signatures.PdfPKCS7;

import ghesar.DNParser;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signatures details
 */
public final class SigInfo {

    private static final Logger logger = LoggerFactory.getLogger(SigInfo.class);
    public final String signatureName;
    public final PdfPKCS7 pdfPk;
    public final boolean whole;
    public X509Certificate signCert;
    public String personName;
    public String organization;
    public String serialNumber;
    public String formattedDate;
    public boolean isValid;
    public boolean isTimestampValid;
    public Instant signInstant;

    public SigInfo(String signatureName, PdfPKCS7 pdfPk, boolean whole) {
        this.signatureName = signatureName;
        this.pdfPk = pdfPk;
        this.whole = whole;
    }

    public void parse() {
        this.signCert = this.pdfPk.getSigningCertificate();
        // The person, serial number and organization are looked up by the CN, SERIALNUMBER and O
        // keys in the X.500 string form of the signer certificate's subject.
        String certSubject = this.signCert.getSubjectX500Principal().toString();
        DNParser certSubjectEx = new DNParser(certSubject);
        this.personName = certSubjectEx.get("CN");
        this.serialNumber = certSubjectEx.get("SERIALNUMBER");
        this.organization = certSubjectEx.get("O");

        // Without a signing date, both signInstant and formattedDate stay null.
        Calendar c = this.pdfPk.getSignDate();
        if (c != null) {
            this.signInstant = c.toInstant();
        }

        DateTimeFormatter formatter = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneId.systemDefault());
        if (this.signInstant != null) {
            this.formattedDate = formatter.format(this.signInstant);
        }

        // A GeneralSecurityException is only logged, so isValid, and below isTimestampValid, keep
        // their previous value, which is false on a first call.
        try {
            this.isValid = this.pdfPk.verifySignatureIntegrityAndAuthenticity();
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
        }

        try {
            this.isTimestampValid = this.pdfPk.verifyTimestampImprint();
        } catch (GeneralSecurityException ex) {
            logger.error("", ex);
        }
    }
}
