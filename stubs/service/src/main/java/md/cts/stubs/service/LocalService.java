// Stand-in for the local service that the client calls: starts the service stand-in on 127.0.0.1:18480.
package md.cts.stubs.service;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import md.cts.cryptography.providers.SecurityOperationsProviderManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the service stand-in, in its own process or inside a test.
 */
public final class LocalService {

    private static final Logger logger = LoggerFactory.getLogger(LocalService.class);
    private static HttpServer server;
    private static ExecutorService executor;

    private LocalService() {
    }

    /**
     * Starts the service and waits for ever.
     *
     * @param args not used
     * @throws InterruptedException when interrupted
     */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts the service on 127.0.0.1:18480 unless it runs already.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Security.addProvider(new BouncyCastleProvider());
        SecurityOperationsProviderManager.getDefault();
        ResourceConfig config = new ResourceConfig(ServiceResource.class, CmsResource.class, TimeStampResource.class)
                .register(JacksonFeature.class).property(ServerProperties.WADL_FEATURE_DISABLE, true);
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:18480/"), config, false);
        // Jobs call this service again (CRL, time-stamp), so requests need threads of their own.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        logger.info("Service stand-in listening on 127.0.0.1:18480");
    }

    /**
     * Stops the service if it runs.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
            logger.info("Service stand-in stopped");
        }
    }
}
