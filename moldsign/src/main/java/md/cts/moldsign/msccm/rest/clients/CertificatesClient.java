/*
 * Queries a certificate service over HTTP through a JAX-RS client created once per instance and
 * bound to a fixed base target. Listing sends a GET to certificates with a private_only flag and
 * never returns null; when the reply can't be read as a list, the same request is sent again and
 * read as a single certificate, which is wrapped into a one-element list. The other calls post a
 * file path to find the certificate of an encrypted file, mapping error statuses to exceptions, or
 * post an empty body to trigger a refresh.
 */
package md.cts.moldsign.msccm.rest.clients;

import iaik.asn1.DerInputException;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.CertificateListModel;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.SingleCertificatesModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificatesClient {
    
    private static final Logger logger = LoggerFactory.getLogger(CertificatesClient.class);
    
    private final Client client;
    private final WebTarget baseTarget;
    
    public CertificatesClient() {
        client = ClientBuilder.newClient();
        baseTarget = client.target("http://service.example:18480");
    }
    
    public CertificateListModel getListOfCertificatesAll() {
        return getListOfCertificates(false);
    }
    
    public CertificateListModel getListOfCertificatesPrivateOnly() {
        return getListOfCertificates(true);
    }
    
    /**
     * privateOnly is sent as the literal query value "true" or "false", for example
     * certificates?private_only=true.
     */
    private CertificateListModel getListOfCertificates(boolean privateOnly) {
        logger.info("getListOfCertificates(privateOnly:{})", privateOnly);
        CertificateListModel responseModel = null;
        WebTarget webTarget = baseTarget.path("certificates")
                .queryParam("private_only", (privateOnly)?"true":"false");
        // The moldSign header is set on every listing request, including the retry below.
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
            .header("moldSign", "DesktopSuiteClient").get()) {
            // A non-2xx status is only logged; responseModel stays null and the empty list is
            // returned at the end.
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                responseModel = response.readEntity(CertificateListModel.class);
            } else {
                logger.warn("Failed to get certificates (privateOnly: {}), status: {}", privateOnly, response.getStatus());
            }
        } catch (Exception ex) {
            // Fall back to a response holding a single certificate
            logger.warn("getting response as CertificateListModel", ex);
            // Any exception from sending or from readEntity lands here; the request is repeated
            // rather than the first response read again, because try-with-resources has already
            // closed it.
            try {
                Response singleResponse = webTarget.request(MediaType.APPLICATION_JSON)
                    .header("moldSign", "DesktopSuiteClient").get();
                if (singleResponse.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                    SingleCertificatesModel model = singleResponse.readEntity(SingleCertificatesModel.class);
                    responseModel = new CertificateListModel();
                    // Wraps the one certificate so callers always get the list type.
                    responseModel.getCertificateModel().add(model.getCertificateModel());
                } else {
                    logger.error("Failed to get single certificate model (privateOnly: {}), status: {}", privateOnly, singleResponse.getStatus());
                }
            } catch ( Exception singleEx ) {
                logger.error("getting response as SingleCertificatesModel", singleEx);
            }
        }
        // Every failure path yields an empty CertificateListModel instead of null.
        return ((responseModel != null)?responseModel:new CertificateListModel());
    }
    
    /**
     * Posts the path string as a JSON entity. A 2xx status returns the parsed model, 415 throws
     * DerInputException, 400 throws IOException, 401 throws ServerException, and any other status
     * is logged and yields null. The response is closed before any of these exceptions leaves the
     * method.
     */
    public CertificateModel findEncryptedFileCertificate(String filePath) throws IOException, ServerException {
        logger.info("findEncryptedFileCertificate(filePath:{})", filePath);
        CertificateModel modelResult = null;
        WebTarget webTarget = baseTarget.path("certificates/fileChecker");
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
            .post(Entity.entity(filePath, MediaType.APPLICATION_JSON))) {
            Response.StatusType status = response.getStatusInfo();
            if (status.getFamily() == Response.Status.Family.SUCCESSFUL) {
                modelResult = response.readEntity(CertificateModel.class);
            } else if (status.getStatusCode() == Response.Status.UNSUPPORTED_MEDIA_TYPE.getStatusCode()) {
                throw new DerInputException("File not encrypted");
            } else if (status.getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                throw new IOException("IO problems");
            } else if (status.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new ServerException("No suitable certificate");
            } else {
                logger.warn("Failed to find encrypted file certificate for path: {}, status: {}", filePath, response.getStatus());
            }
        }
        return modelResult;
    }
    
    /**
     * Posts an empty JSON body and returns true only for a 2xx status; failures to send the
     * request are not caught here and reach the caller.
     */
    public boolean refreshCertificates() {
        logger.info("refreshCertificates()");
        boolean result = false;
        WebTarget webTarget = baseTarget.path("certificates/refresh");
        try (Response response = webTarget.request(MediaType.APPLICATION_JSON)
            .post(Entity.entity("", MediaType.APPLICATION_JSON))) {
            if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
                result = true;
            }
        }
        return result;
    }
}
