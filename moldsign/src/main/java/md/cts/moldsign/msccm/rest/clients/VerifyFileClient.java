/*
 * Verifies signed files in two steps against the signing service. verifySignedFilePost sends the
 * input model as JSON to /sign/file/verify under the shared base target and returns the Location
 * header on 201, or null otherwise. verifySignedFileGet then requests that URI with a new client.
 * It returns the parsed VerifySignedFileResponseModel on 200, throws ServerException with the
 * "error" header text on 400, and returns null for any other status.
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
import md.cts.moldsign.transferobjects.models.VerifySignedFileInputModel;
import md.cts.moldsign.transferobjects.models.VerifySignedFileResponseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerifyFileClient {

    private static final Logger logger = LoggerFactory.getLogger(VerifyFileClient.class);

    private final Client client;
    private final WebTarget baseTarget;

    public VerifyFileClient() {
        this.client = ClientBuilder.newClient();
        this.baseTarget = client.target("http://localhost.signing-service.example:18480");
    }

    /**
     * A null return means the job was not created, so verifySignedFileGet must not be called with
     * it.
     */
    public URI verifySignedFilePost(VerifySignedFileInputModel vsfim) {
        logger.info("verifySignedFilePost(vsfim:{})", vsfim.getSignedFiles());
        var webTarget = baseTarget.path("/sign/file/verify");
        try (var response = webTarget
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(vsfim, MediaType.APPLICATION_JSON))) {
            if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return response.getLocation();
            } else {
                logger.warn("Verify signed file (post) failed with status: {}", response.getStatus());
            }
        }
        return null;
    }

    /**
     * The new client and the response are both closed by their try-with-resources blocks, after
     * the entity has been read.
     */
    public VerifySignedFileResponseModel verifySignedFileGet(URI uri) throws ServerException {
        logger.info("verifySignedFileGet(uri:{})", uri);
        try (var client = ClientBuilder.newClient()) {
            var target = client.target(uri);
            try (var response = target
                    .request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(VerifySignedFileResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    // The message is null when the server sends a 400 without an "error" header.
                    var errorMessage = response.getHeaderString("error");
                    logger.warn("Verify signed file (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Verify signed file (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return null;
    }

}
