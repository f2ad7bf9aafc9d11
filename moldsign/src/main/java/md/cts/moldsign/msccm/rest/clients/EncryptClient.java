/*
 * Drives file encryption on a remote service in two steps: a POST of the input model to the
 * symmetric or asymmetric encrypt path, answered with 201 Created and a Location URI, then a GET
 * of that URI to fetch the result model. The posting methods use the client built in the
 * constructor with its fixed base target; the GET opens its own client for the returned absolute
 * URI. The symmetric input type is the same one the decryption client posts, while asymmetric
 * encryption has its own input model.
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
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EncryptClient {
    
    private static final Logger logger = LoggerFactory.getLogger(EncryptClient.class);
    
    private final Client client;
    private final WebTarget baseTarget;
    
    public EncryptClient() {
        client = ClientBuilder.newClient();
        baseTarget = client.target("http://service.example:18480");
    }
    
    /**
     * Only a 201 status yields a URI; anything else, other 2xx codes included, is logged and
     * returns null, so callers must check for null before the GET.
     */
    public URI encryptSymetricPost(EncryptDecryptFileSymmetricInputModel input) {
        logger.info("encryptSymetricPost(input:{})", input.getFilePath());
        URI uriResult = null;
        WebTarget webTarget = baseTarget.path("/encrypt/symmetric");
        Response response = webTarget.request(MediaType.APPLICATION_JSON).
                post(Entity.entity(input,MediaType.APPLICATION_JSON));
        if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
            uriResult = response.getLocation();   
        } else {
            logger.warn("Symmetric encryption (post) failed with status: {}", response.getStatus());
        }
        return uriResult;
    }
    
    public URI encryptAsymetricPost(EncryptFileAsymmetricInputModel input) {
        logger.info("encryptAsymetricPost(input:{})", input.getFilePath());
        URI uriResult = null;
        WebTarget webTarget = baseTarget.path("/encrypt/asymmetric");
        Response response = webTarget.request(MediaType.APPLICATION_JSON).
                post(Entity.entity(input,MediaType.APPLICATION_JSON));
        if (response.getStatusInfo().getStatusCode() == Response.Status.CREATED.getStatusCode()) {
            // Null if the 201 reply carries no Location header.
            uriResult = response.getLocation();
        } else {
            logger.warn("Asymmetric encryption (post) failed with status: {}", response.getStatus());
        }
        return uriResult;
    }
    
    /**
     * Accepts the URI from either post method. 200 returns the parsed model; 400 throws
     * ServerException whose message is the "error" header value, possibly null; any other status
     * is logged and null is returned.
     */
    public EncryptDecryptFileResponseModel encryptAsymetricSymetricGet(URI uri) throws ServerException {
        logger.info("encryptAsymetricSymetricGet(uri:{})", uri);
        EncryptDecryptFileResponseModel responseModel = null;
        // A client made just for this call, closed with the response on every exit, including when
        // ServerException is thrown.
        try (Client directClient = ClientBuilder.newClient()) {
            WebTarget webTarget = directClient.target(uri);
            try (Response response = webTarget.request(MediaType.APPLICATION_JSON).
                    accept(MediaType.APPLICATION_JSON).get()) {
                if (response.getStatusInfo().getStatusCode() == Response.Status.OK.getStatusCode()) {
                    responseModel =  response.readEntity(EncryptDecryptFileResponseModel.class);
                } else if (response.getStatusInfo().getStatusCode() == Response.Status.BAD_REQUEST.getStatusCode()) {
                    String errorMessage = response.getHeaderString("error");
                    logger.warn("Asymmetric/symmetric encryption (get) failed with status: {} and error: {}", response.getStatus(), errorMessage);
                    throw new ServerException(errorMessage);
                } else {
                    logger.warn("Asymmetric/symmetric encryption (get) failed with status: {}", response.getStatus());
                }
            }
        }
        return responseModel;
    }
}
