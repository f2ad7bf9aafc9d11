/*
 * Waits for the service to come up by polling its hello endpoint, returning true on the first 2xx
 * reply or false once a 40-second window has passed.
 */
package md.cts.moldsign.msccm.rest.clients;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectionChecker {
    
    private static final Logger logger = LoggerFactory.getLogger(ConnectionChecker.class);
    
    public static boolean canConnectToServer() {
        logger.info("checkConnection()");
        // If each attempt fails at once, the 512 ms pause between tries allows about 78 attempts
        // in the window (40000 / 512 ≈ 78.1); slow requests lower that count.
        long end = System.currentTimeMillis() + 40000L;
        boolean connected = false;
        while (System.currentTimeMillis() <= end) {
            connected = checkConnection();
            if (connected) {
                break;
            }
            try {
                Thread.sleep(512);
            } catch (InterruptedException ex) {
                // An interrupt is only logged, and polling goes on until the deadline.
                logger.error("", ex);
            }
        }
        return connected;
    }
    
    private static boolean checkConnection() {
        // A new client per attempt, closed by try-with-resources; any exception, such as a refused
        // connection, counts as not connected.
        try (Client client = ClientBuilder.newClient()) {
            WebTarget webTarget = client.target("http://service.example:18480/hello");
            Response response = webTarget.request("text/plain").get();
            return response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
        } catch (Exception ex) {
            logger.error("{}", ex.getMessage());
            return false;
        }
    }
}
