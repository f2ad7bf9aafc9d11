package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.provider.LoginManager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The card's login manager: gives the card the PIN of the request or, when the request has none, the PIN
 * kept for its PIN session.
 */
public final class PKCS11PinProvider extends LoginManager {

    private static final Logger logger = LoggerFactory.getLogger(PKCS11PinProvider.class);
    private static final Map<String, char[]> sessionPins = new ConcurrentHashMap<>();
    private final char[] pin;

    /**
     * @param pin       the PIN given with the request, or null to use that of the PIN session
     * @param sessionId the PIN session, may be null; a PIN given with a session id is kept for that session
     * @param requester who asks, for the log
     */
    public PKCS11PinProvider(char[] pin, String sessionId, String requester) {
        logger.info("login for {} in PIN session {}", requester, sessionId);
        if (pin != null && sessionId != null) {
            sessionPins.put(sessionId, pin.clone());
        }
        char[] sessionPin = sessionId == null ? null : sessionPins.get(sessionId);
        this.pin = pin != null ? pin.clone() : sessionPin == null ? null : sessionPin.clone();
    }

    /**
     * Ends a PIN session: its PIN is forgotten.
     *
     * @param sessionId the PIN session
     */
    public static void endSession(String sessionId) {
        char[] pin = sessionId == null ? null : sessionPins.remove(sessionId);
        if (pin != null) {
            Arrays.fill(pin, '\0');
        }
    }

    @Override
    public char[] getPin() {
        return pin == null ? null : pin.clone();
    }
}
