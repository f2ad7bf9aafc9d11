package md.cts.cryptography.providers;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the security providers once, from the settings {@code moldsign.card} (the card's module; for
 * the stand-in, its PKCS#12 file) and {@code moldsign.trusted} (PEM file of the trusted CA certificates),
 * and registers their certificates with {@link GlobalCertificateProvider}.
 */
public final class SecurityOperationsProviderManager {

    private static final Logger logger = LoggerFactory.getLogger(SecurityOperationsProviderManager.class);
    private static SmartCardProvider card;

    private SecurityOperationsProviderManager() {
    }

    /**
     * @param providerId the provider id of a certificate model
     * @return the provider of that id, or null for an unknown id
     */
    public static SecurityOperationProvider getProvider(String providerId) {
        getDefault();
        return card.getId().equals(providerId) ? card : null;
    }

    /**
     * Creates and registers the providers on first call.
     *
     * @return the card's provider
     */
    public static synchronized SecurityOperationProvider getDefault() {
        if (card == null) {
            card = new SmartCardProvider(System.getProperty("moldsign.card", "stubs/token/card.p12"));
            Security.addProvider(card.getProvider());
            String trusted = System.getProperty("moldsign.trusted", "stubs/token/ca.crt");
            logger.info("card provider {}, trusted certificates {}", card.getId(), trusted);
            GlobalCertificateProvider.get().registerProvider(card, false);
            GlobalCertificateProvider.get().registerProvider(new TrustedCertificateProvider(trusted), true);
        }
        return card;
    }
}
