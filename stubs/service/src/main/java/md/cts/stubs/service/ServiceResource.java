// Stand-in for the local service that the client calls: certificates, safe delete, signing jobs and their results.
package md.cts.stubs.service;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateListModel;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifyPdfInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;
import md.cts.pkcs11.providers.workers.SignPDFWorker;
import md.cts.pkcs11.providers.workers.SignXAdESWorker;
import md.cts.pkcs11.providers.workers.VerifyPDFWorker;
import md.cts.pkcs11.providers.workers.VerifySignedFileWorker;
import md.cts.pkcs11.providers.workers.XAdESSignatureInfoWorker;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service's calls other than encryption and time-stamps. A long operation is kept as a job
 * that the GET on its Location runs.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public final class ServiceResource {

    private static final Logger logger = LoggerFactory.getLogger(ServiceResource.class);
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    @Context
    private UriInfo uriInfo;

    private record Job(Callable<?> work, String pinSession) {
    }

    /**
     * Keeps a job and answers 201 with its Location and the PIN session, if any, in "sessionId".
     */
    static Response created(UriInfo uriInfo, String pinSession, Callable<?> work) {
        String id = UUID.randomUUID().toString();
        JOBS.put(id, new Job(work, pinSession));
        return Response.created(uriInfo.getBaseUriBuilder().path("jobs/{id}").build(id))
                .header("sessionId", pinSession).build();
    }

    /**
     * Runs the job: 200 with its result, or 400 with the failure's key in "error". The job's PIN
     * session ends when the job fails, or else unless keep_pin_session is 1.
     */
    @GET
    @Path("jobs/{id}")
    public Response result(@PathParam("id") String id, @QueryParam("keep_pin_session") String keep) {
        Job job = JOBS.remove(id);
        if (job == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        try {
            return Response.ok(job.work().call()).build();
        } catch (Exception ex) {
            logger.warn("Job {} failed", id, ex);
            keep = null;
            String key = ex instanceof OperationFailedException ? ex.getMessage() : "exception.general.unknown_problem";
            return Response.status(Response.Status.BAD_REQUEST).header("error", key).build();
        } finally {
            if (job.pinSession() != null && !"1".equals(keep)) {
                PKCS11PinProvider.endSession(job.pinSession());
            }
        }
    }

    @GET
    @Path("hello")
    @Produces(MediaType.TEXT_PLAIN)
    public String hello() {
        return "hello";
    }

    @GET
    @Path("certificates")
    public CertificateListModel certificates(@QueryParam("private_only") boolean privateOnly) {
        CertificateListModel list = new CertificateListModel();
        list.setCertificateModel(GlobalCertificateProvider.get().getCertificates(privateOnly));
        return list;
    }

    @POST
    @Path("certificates/refresh")
    public void refresh() {
        GlobalCertificateProvider.get().refreshProviderCertificates();
    }

    @GET
    @Path("crl/ca.crl")
    @Produces("application/pkix-crl")
    public byte[] crl() throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("moldsign.crl", "stubs/token/ca.crl")));
    }

    /**
     * Overwrites the file's content with zeros, then removes the file.
     */
    @POST
    @Path("delete")
    public Response delete(SafeDeleteInputModel input) {
        return created(uriInfo, null, () -> {
            var file = Paths.get(input.getFile());
            Files.write(file, new byte[Math.toIntExact(Files.size(file))], StandardOpenOption.WRITE, StandardOpenOption.SYNC);
            Files.delete(file);
            return new SafeDeleteResponseModel(true);
        });
    }

    @POST
    @Path("sign/file")
    public Response signFile(SignFileInputModel input, @QueryParam("use_pin_session") String usePinSession) {
        String pinSession = pinSession(usePinSession, input.getPin());
        return created(uriInfo, pinSession, () -> {
            SignXAdESWorker worker = new SignXAdESWorker(input);
            worker.setSessionId(pinSession);
            return worker.call();
        });
    }

    @POST
    @Path("sign/pdf")
    public Response signPdf(SignPdfInputModel input, @QueryParam("use_pin_session") String usePinSession) {
        String pinSession = pinSession(usePinSession, input.getPin());
        return created(uriInfo, pinSession, () -> {
            SignPDFWorker worker = new SignPDFWorker(input, Boolean.getBoolean("moldsign.pdf.preview"),
                    Boolean.parseBoolean(System.getProperty("moldsign.pdf.appearance", "true")));
            worker.setSessionId(pinSession);
            return worker.call();
        });
    }

    @POST
    @Path("sign/file/info")
    public Response signatureInfo(GetSignatureFileInputModel input) {
        return created(uriInfo, null, () -> new XAdESSignatureInfoWorker(
                SecurityOperationsProviderManager.getDefault(), input.getSignatureFile()).call());
    }

    @POST
    @Path("sign/file/delete")
    public Response deleteSignature(DeleteSignatureInputModel input) {
        return created(uriInfo, null, () -> {
            SignatureFile signatureFile = new SignatureFile(new File(input.getSignatureFile()));
            signatureFile.deleteSignature(input.getSignatureReference());
            signatureFile.writeToFile(new File(input.getSignatureFile()));
            // Without its only signature the file holds no element: no signature is left to read.
            return signatureFile.getDocument().getDocumentElement() == null ? new XadesSignatureModelContainer(List.of())
                    : new XAdESSignatureInfoWorker(SecurityOperationsProviderManager.getDefault(), input.getSignatureFile()).call();
        });
    }

    @POST
    @Path("sign/file/verify")
    public Response verifySignedFile(VerifySignedFileInputModel input) {
        return created(uriInfo, null, () -> new VerifySignedFileWorker(SecurityOperationsProviderManager.getDefault(),
                input.getSignatureFile(), input.getSignedFiles(), input.getSignatureId()).call());
    }

    @POST
    @Path("verify/pdf")
    public Response verifyPdf(VerifyPdfInputModel input) {
        return created(uriInfo, null, () -> new VerifyPDFWorker(input).call());
    }

    /**
     * A request carrying a PIN opens a new session, whose PIN the card's login manager keeps; one
     * without uses the session it names.
     */
    private static String pinSession(String usePinSession, String pin) {
        return pin == null || pin.isEmpty() ? usePinSession : UUID.randomUUID().toString();
    }
}
