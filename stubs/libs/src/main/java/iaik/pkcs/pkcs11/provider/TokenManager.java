// Stand-in for the IAIK class iaik.pkcs.pkcs11.provider.TokenManager: the card's sessions.
package iaik.pkcs.pkcs11.provider;

/** The sessions of a card; closing them forgets the login. */
public final class TokenManager {

    private final IAIKPkcs11 card;

    TokenManager(IAIKPkcs11 card) {
        this.card = card;
    }

    /** Closes the open sessions: the next use of a private key logs in again. */
    public void closeSessions() {
        card.logout();
    }

    /** Empties the session pool: the next use of a private key logs in again. */
    public void clearSessionPool(boolean closeSessions) {
        card.logout();
    }
}
