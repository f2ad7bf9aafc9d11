// Stand-in for the IAIK class iaik.xml.crypto.XSecProvider: records which provider signs for XML signatures.
package iaik.xml.crypto;

import java.security.Provider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The XML security provider; the signing itself is delegated to the provider recorded per service. */
public class XSecProvider extends Provider {

    private static final Map<String, String> delegations = new ConcurrentHashMap<>();

    public XSecProvider() {
        super("XSECT", "1.0", "XML security stand-in over the JDK's XML signature");
    }

    /** Records that {@code service} (e.g. "Signature.SHA256withRSA") is done by the named provider. */
    public static void setDelegationProvider(String service, String providerName) {
        delegations.put(service, providerName);
    }

    /** The provider name recorded for {@code service}, or null. */
    public static String getDelegationProvider(String service) {
        return delegations.get(service);
    }
}
