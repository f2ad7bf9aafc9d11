/*
 * Sends file and PDF signing jobs to a signing service over the Jakarta REST client and then
 * fetches their results, in two steps per job. A post method sends the input model as JSON to a
 * path under the shared base target. On 201 Created it returns a PostResult holding the Location
 * header and a "sessionId" header. The caller passes that location to the matching get method. The
 * get method requests it with a new client per call and maps 200 to a deserialized model, 400 to a
 * ServerException and any other status to null.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

import md.cts.moldsign.msccm.exceptions.ServerException;
import md.cts.moldsign.transferobjects.models.SignFileInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfInputModel;
import md.cts.moldsign.transferobjects.models.SignPdfResponseModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignFileClient {

    private static final Logger logger = LoggerFactory.getLogger(SignFileClient.class);

    private final Client client;
    /**
     * Used only by the two post methods; the get methods target the absolute URI they are given,
     * so they never use it.
     */
    private final WebTarget baseTarget;

    public SignFileClient() {
        this.client = ClientBuilder.newClient();
        this.baseTarget = client.target("http://localhost.signing-service.example:18480");
    }

    /**
     * Returns null for any status other than 201. The try-with-resources closes the response only
     * after the Location and sessionId headers have been read into the result.
     */
    public PostResult signFilePost(SignFileInputModel sfim, String pinSessionId) {
        logger.info("signFilePost(sfim:{},pinSessionId:{})", sfim.getFilesToSign(), pinSessionId);
        var webTarget = baseTarget.path("/sign/file");
        // WebTarget is immutable, so queryParam returns a new target; the reassignment is what
        // actually attaches use_pin_session, and a null pinSessionId simply sends no such
        // parameter.
        if (pinSessionId != null) {
            webTarget = webTarget.queryParam("use_pin_session", pinSessionId);
        }
        try (var response = webTarget
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(sfim, MediaType.APPLICATION_JSON))) {
            if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                // If the server sends no sessionId header, getFirst yields null and the PostResult
                // carries a null sessionId alongside a valid location.
                return new PostResult(response.getLocation(), (String) response.getHeaders().getFirst("sessionId"));
            } else {
                logger.warn("Sign file (post) failed with status: {}", response.getStatusInfo());
            }
        }
        return null;
    }

    /**
     * Same request flow as signFilePost, but it posts to /sign/pdf and logs the original file
     * instead of the file list.
     */
    public PostResult signPdfPost(SignPdfInputModel spdf, String pinSessionId) {
        logger.info("signPdfPost(spdf:{},pinSessionId:{})", spdf.getOriginalFile(), pinSessionId);
        var webTarget = baseTarget.path("/sign/pdf");
        if (pinSessionId != null) {
            webTarget = webTarget.queryParam("use_pin_session", pinSessionId);
        }
        try (var response = webTarget
                .request(MediaType.APPLICATION_JSON)
                .post(Entity.entity(spdf, MediaType.APPLICATION_JSON))) {
            if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
                return new PostResult(response.getLocation(), (String) response.getHeaders().getFirst("sessionId"));
            } else {
                logger.warn("Sign PDF (post) failed with status: {}", response.getStatusInfo());
            }
        }
        return null;
    }

    /**
     * Takes the location returned by signFilePost. keepPin asks the server to keep the PIN session
     * open, so a later post can reuse it through use_pin_session.
     */
    public XadesSignatureModelContainer signFileGet(URI uri, boolean keepPin) throws ServerException {
        logger.info("signFileGet(uri:{},keepPin:{})", uri, keepPin);
        // A separate client is needed because the location is an absolute URI rather than a path
        // under baseTarget; try-with-resources closes it when the call ends.
        try (var client = ClientBuilder.newClient()) {
            var ub = UriBuilder.fromUri(uri);
            if (keepPin) {
                // UriBuilder chooses the separator: a location with no query gains
                // "?keep_pin_session=1", while one that already has a query gains
                // "&keep_pin_session=1".
                ub.queryParam("keep_pin_session", "1");
            }
            var target = client.target(ub.build());
            try (var response = target
                    .request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(XadesSignatureModelContainer.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    // The failure reason is read from the "error" response header, not from the
                    // body, so the exception message is null when that header is absent.
                    var errorMessage = response.getHeaderString("error");
                    logger.warn("Sign file (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Sign file (get) failed with status: {}", response.getStatus());
                }
            }
        }
        // Reached only when the status is neither 200 nor 400, so callers must treat null as a
        // failure that carries no message.
        return null;
    }

    /**
     * Mirrors signFileGet for a location returned by signPdfPost, but deserializes a
     * SignPdfResponseModel.
     */
    public SignPdfResponseModel signPdfGet(URI uri, boolean keepPin) throws ServerException {
        logger.info("signPdfGet(uri:{},keepPin:{})", uri, keepPin);
        try (var client = ClientBuilder.newClient()) {
            var ub = UriBuilder.fromUri(uri);
            if (keepPin) {
                ub.queryParam("keep_pin_session", "1");
            }
            var target = client.target(ub.build());
            try (var response = target
                    .request(MediaType.APPLICATION_JSON)
                    .accept(MediaType.APPLICATION_JSON)
                    .get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    return response.readEntity(SignPdfResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    var errorMessage = response.getHeaderString("error");
                    logger.warn("Sign PDF (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Sign PDF (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return null;
    }

    /**
     * location is the URI to pass to the matching get method; sessionId is the raw "sessionId"
     * header value.
     */
    public record PostResult(URI location, String sessionId) {
    }

}
