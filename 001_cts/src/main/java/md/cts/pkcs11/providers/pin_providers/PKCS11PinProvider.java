package md.cts.pkcs11.providers.pin_providers;

import iaik.pkcs.pkcs11.provider.LoginManager;

/**
 * The card's login manager: gives the card the PIN of the request.
 */
public final class PKCS11PinProvider extends LoginManager {

    private final char[] pin;
    private final String sessionId;
    private final String requester;

    public PKCS11PinProvider(char[] pin, String sessionId, String requester) {
        this.pin = pin;
        this.sessionId = sessionId;
        this.requester = requester;
    }

    @Override
    public char[] getPin() {
        return pin;
    }
}
