/*
 * Requests deletion of a file from a remote service in two steps: safeDeletePost sends the input
 * model to the delete path and, on 201 Created, returns the Location URI; safeDeleteGet then
 * fetches that URI to read the result model. The post uses the client built in the constructor,
 * and the get opens a separate client for the absolute URI.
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
import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SafeDeleteClient {
    
    private static final Logger logger = LoggerFactory.getLogger(SafeDeleteClient.class);
    
    private final Client client;
    private final WebTarget baseTarget;
    
    public SafeDeleteClient() {
        client = ClientBuilder.newClient();
        baseTarget = client.target("http://service.example:18480");
    }
    
    /**
     * Only 201 returns a URI; any other status is logged and null is returned, meaning the
     * deletion request was not accepted.
     */
    public URI safeDeletePost(SafeDeleteInputModel sdim) {
        logger.info("safeDeletePost(sdim:{})", sdim.getFile());
        URI uriResult = null;
        WebTarget webTarget = baseTarget.path("/delete");
        Response response = webTarget.request(MediaType.APPLICATION_JSON).
                post(Entity.entity(sdim,MediaType.APPLICATION_JSON));
        if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
            uriResult = response.getLocation();
        } else {
            logger.warn("Safe delete (post) failed with status: {}", response.getStatus());
        }
        return uriResult;
    }
    
    /**
     * 200 returns the parsed result; 400 throws ServerException with the "error" header as its
     * message, which may be null; any other status is logged and null is returned.
     */
    public SafeDeleteResponseModel safeDeleteGet(URI uri) throws ServerException {
        logger.info("safeDeleteGet(uri:{})", uri);
        SafeDeleteResponseModel responseModel = null;
        // Both this client and the response are closed on every exit, the thrown ServerException
        // included.
        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);
            try (Response response = webTarget.request(MediaType.APPLICATION_JSON).
                    accept(MediaType.APPLICATION_JSON).get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    responseModel = response.readEntity(SafeDeleteResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Safe delete (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Safe delete (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return responseModel;
    }
}
