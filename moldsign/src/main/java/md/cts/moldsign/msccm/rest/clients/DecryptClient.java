/*
 * Drives file decryption on a remote service in two steps: a POST of the input model to the
 * symmetric or asymmetric decrypt path, whose 201 Created reply carries a Location URI, then a GET
 * of that URI that returns the result model. The posting methods share one client bound to a fixed
 * base target, while the GET uses a short-lived client aimed at the returned absolute URI. A null
 * URI from a POST means the request was not accepted, so only a non-null URI should be passed on
 * to the GET.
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
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DecryptClient {
    
    private static final Logger logger = LoggerFactory.getLogger(DecryptClient.class);
    
    private final Client client;
    private final WebTarget baseTarget;
    
    public DecryptClient() {
        client = ClientBuilder.newClient();
        baseTarget = client.target("http://service.example:18480");
    }
    
    /**
     * Only 201 counts as success; any other status, other 2xx codes included, is logged and null
     * is returned. The asymmetric variant below follows the same rule.
     */
    public URI decryptSymetricPost(EncryptDecryptFileSymmetricInputModel input) {
        logger.info("decryptSymetricPost(input:{})", input.getFilePath());
        URI uriResult = null;
        WebTarget webTarget = baseTarget.path("/decrypt/symmetric");
        Response response = webTarget.request(MediaType.APPLICATION_JSON).
                post(Entity.entity(input,MediaType.APPLICATION_JSON));
        if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
            // Taken from the Location header; null if the server sent 201 without one.
            uriResult = response.getLocation();   
        } else {
            logger.warn("Symmetric decryption failed with status: {}", response.getStatus());
        }
        return uriResult;
    }
    
    public URI decryptAsymetricPost(DecryptFileAsymmetricInputModel input) {
        logger.info("decryptAsymetricPost(input:{})", input.getFilePath());
        URI uriResult = null;
        WebTarget webTarget = baseTarget.path("/decrypt/asymmetric");
        Response response = webTarget.request(MediaType.APPLICATION_JSON).
                post(Entity.entity(input,MediaType.APPLICATION_JSON));
        if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
            uriResult = response.getLocation();   
        } else {
            logger.warn("Asymmetric decryption (post) failed with status: {}", response.getStatus());
        }
        return uriResult;
    }
    
    /**
     * Serves URIs from either post method. 200 returns the parsed model; 400 throws
     * ServerException carrying the response's "error" header, which is null if that header is
     * absent; any other status is logged and null is returned.
     */
    public EncryptDecryptFileResponseModel decryptAsymetricSymetricGet(URI uri) throws ServerException {
        logger.info("decryptAsymetricSymetricGet(uri:{})", uri);
        EncryptDecryptFileResponseModel responseModel = null;
        // A separate client targets the absolute URI; it and the response are both closed on every
        // exit, the thrown ServerException included.
        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);
            try (Response response = webTarget.request(MediaType.APPLICATION_JSON).
                    accept(MediaType.APPLICATION_JSON).get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    responseModel = response.readEntity(EncryptDecryptFileResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Asymmetric/symmetric decryption (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Asymmetric/symmetric decryption (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return responseModel;
    }
}
