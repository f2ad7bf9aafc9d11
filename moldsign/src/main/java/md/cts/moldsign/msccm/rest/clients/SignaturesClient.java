/*
 * Wraps two request pairs against the signing service: reading signature information from a
 * signature file, and deleting a signature. Each post method sends its input model as JSON to a
 * path under the shared base target and returns the response's Location header without checking
 * the status. The caller passes that URI to the matching result method. That method requests it
 * with a new client and maps 200 to an XadesSignatureModelContainer, 400 to a ServerException and
 * any other status to null. Both result methods deserialize the same container type.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.DeleteSignatureInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.GetSignatureFileInputModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignaturesClient {

    private static final Logger logger = LoggerFactory.getLogger(SignaturesClient.class);

    private final Client client;
    private final WebTarget baseTarget;

    public SignaturesClient() {
        this.client = ClientBuilder.newClient();
        this.baseTarget = client.target("http://localhost.signing-service.example:18480");
    }

    /**
     * No status check happens here, so the location is returned whatever the server answered, and
     * it is null when no Location header was sent.
     */
    public URI getSignatureInfo(GetSignatureFileInputModel gsfim) {
        logger.info("getSignatureInfo(gsfim:{})", gsfim.getSignatureFile());
        var webTarget = baseTarget.path("/sign/file/info");
        try (var response = webTarget
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(gsfim, MediaType.APPLICATION_JSON))) {
            return response.getLocation();
        }
    }

    public XadesSignatureModelContainer signatureFileResult(URI uri) throws ServerException {
        logger.info("signatureFileResult(uri:{})", uri);
        // A new client per call is needed because the URI is absolute; it is closed when the block
        // exits.
        try (var client = ClientBuilder.newClient()) {
            var target = client.target(uri);
            var response = target
                    .request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get();
            if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                return response.readEntity(XadesSignatureModelContainer.class);
            } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                // The exception message comes from the "error" header and is null if the server
                // omits it.
                var errorMessage = response.getHeaderString("error");
                logger.warn("Get signature file result failed with status: {} and error: {}", response.getStatus(), errorMessage);
                throw new ServerException(errorMessage);
            } else {
                logger.warn("Get signature file result failed with status: {}", response.getStatus());
            }
        }
        // Null means any status other than 200 or 400.
        return null;
    }

    /**
     * Like getSignatureInfo, it returns the Location header unchecked, so callers must handle a
     * null result before calling deleteSignatureResult.
     */
    public URI deleteSignature(DeleteSignatureInputModel dsim) {
        logger.info("deleteSignature(dsim:{})", dsim.getSignatureFile());
        var webTarget = baseTarget.path("/sign/file/delete");
        try (var response = webTarget
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(dsim, MediaType.APPLICATION_JSON))) {
            return response.getLocation();
        }
    }

    /**
     * Expects the URI returned by deleteSignature. Its status mapping is identical to
     * signatureFileResult, including returning an XadesSignatureModelContainer.
     */
    public XadesSignatureModelContainer deleteSignatureResult(URI uri) throws ServerException {
        logger.info("deleteSignatureResult(uri:{})", uri);
        try (var client = ClientBuilder.newClient()) {
            var target = client.target(uri);
            var response = target
                    .request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get();
            if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                return response.readEntity(XadesSignatureModelContainer.class);
            } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                var errorMessage = response.getHeaderString("error");
                logger.warn("Delete signature result failed with status: {} and error: {}", response.getStatus(), errorMessage);
                throw new ServerException(errorMessage);
            } else {
                logger.warn("Delete signature result failed with status: {}", response.getStatus());
            }
        }
        return null;
    }

}
