package md.cts.cryptography.providers;

/**
 * Shell: filled by the issue "Card, certificates and revocation".
 */
public final class SecurityOperationsProviderManager {

    private SecurityOperationsProviderManager() {
    }

    public static SecurityOperationProvider getProvider(String providerId) {
        return null;
    }

    public static SecurityOperationProvider getDefault() {
        return null;
    }
}
