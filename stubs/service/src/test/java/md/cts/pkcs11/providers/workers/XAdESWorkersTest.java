/*
 * Drives the XAdES signing, verifying and info workers against the local service, with signatures
 * written into and read back from one file per test in a temporary folder. sign makes the
 * signature file its own destination, so repeated calls on the same file add to it, which the
 * parallel and counter-signature tests rely on.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.stubs.service.LocalService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XAdESWorkersTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startService() {
        LocalService.start();
    }

    private String file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    private static List<XAdESSignatureModel> sign(String toSign, String signatureFile, String type, String format, String reference)
            throws Exception {
        SignFileInputModel input = new SignFileInputModel();
        input.setFilesToSign(List.of(toSign));
        input.setSignatureFile(signatureFile);
        input.setDestinationFile(signatureFile);
        input.setType(type);
        input.setSignFormat(format);
        input.setSignatureReference(reference);
        input.setSignAlgorithm("SHA-256");
        input.setCertificate(GlobalCertificateProvider.get().getCertificates(true).get(0));
        input.setPin("1234");
        SignXAdESWorker worker = new SignXAdESWorker(input);
        worker.setSessionId("test");
        return worker.call().getSignatures();
    }

    private static boolean verify(String signatureFile, String id, String... files) throws Exception {
        return new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(), signatureFile, List.of(files), id).call().isValid();
    }

    private static XadesSignatureModelContainer info(String signatureFile) throws Exception {
        return new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), signatureFile).call();
    }

    @Test
    void detachedSignatureVerifiesUntilTheFileChanges() throws Exception {
        String data = file("a b.txt", "detached data");
        String signatureFile = dir + "/a.xml";
        XAdESSignatureModel signature = sign(data, signatureFile, "Detached", "XAdES-BES", null).get(0);
        assertEquals("Demo Signer", signature.getSigner());
        assertEquals(List.of("a b.txt"), signature.getSignedFiles());
        assertTrue(verify(signatureFile, signature.getId(), data));
        assertFalse(verify(signatureFile, signature.getId()), "signed file missing");
        Files.writeString(Path.of(data), "detached dats");
        assertFalse(verify(signatureFile, signature.getId(), data));
    }

    @Test
    void envelopingFileSignedAgainInParallel() throws Exception {
        String signatureFile = dir + "/b.xml";
        sign(file("b.txt", "enveloped data"), signatureFile, "Enveloping", "XAdES-BES", null);
        List<XAdESSignatureModel> signatures = sign(signatureFile, signatureFile, "Enveloping", "XAdES-BES", null);
        XadesSignatureModelContainer container = info(signatureFile);
        assertEquals(2, signatures.size());
        assertEquals(2, container.getSignatures().size());
        assertEquals("enveloped data", new String(Base64.getDecoder().decode(container.getEncodedData())));
        for (XAdESSignatureModel signature : container.getSignatures()) {
            assertTrue(verify(signatureFile, signature.getId()));
        }
    }

    @Test
    void counterSignatureIsNestedVerifiedAndDeleted() throws Exception {
        String data = file("c.txt", "countersigned data");
        String signatureFile = dir + "/c.xml";
        String first = sign(data, signatureFile, "Detached", "XAdES-BES", null).get(0).getId();
        XAdESSignatureModel parent = sign(data, signatureFile, "Detached", "XAdES-BES", first).get(0);
        String counter = parent.getCounterSignatures().get(0).getId();
        // Index 1 because the file already holds the first signature, with its counter-signature
        // nested inside it, so this new top-level signature comes second.
        String second = sign(data, signatureFile, "Detached", "XAdES-BES", null).get(1).getId();
        assertEquals(first, parent.getId());
        assertEquals(2, info(signatureFile).getSignatures().size());
        assertTrue(verify(signatureFile, counter, data));
        assertEquals("exception.signatures.not_valid",
                assertThrows(OperationFailedException.class, () -> sign(data, signatureFile, "Detached", "XAdES-BES", "nothing")).getMessage());
        assertThrows(OperationFailedException.class, () -> verify(signatureFile, "nothing", data));

        for (String deleted : List.of(counter, second)) {
            SignatureFile file = new SignatureFile(new File(signatureFile));
            file.deleteSignature(deleted);
            file.writeToFile(new File(signatureFile));
        }
        List<XAdESSignatureModel> left = info(signatureFile).getSignatures();
        assertEquals(1, left.size());
        assertTrue(left.get(0).getCounterSignatures().isEmpty());
        assertFalse(Files.readString(Path.of(signatureFile)).contains(counter));
        assertTrue(verify(signatureFile, first, data));
    }

    @Test
    void timeStampAndCompleteReferences() throws Exception {
        String data = file("d.txt", "time-stamped data");
        String signatureFile = dir + "/d.xml";
        String id = sign(data, signatureFile, "Detached", "XAdES-C", null).get(0).getId();
        String xml = Files.readString(Path.of(signatureFile));
        for (String element : List.of("SignatureTimeStamp", "EncapsulatedTimeStamp", "CompleteCertificateRefs", "CRLRef")) {
            assertTrue(xml.contains(element), element);
        }
        assertTrue(verify(signatureFile, id, data));
    }
}
