// Stand-in for the IAIK class iaik.pkcs.pkcs11.provider.IAIKPkcs11: the smart card, kept in a PKCS#12 file.
// Property PKCS11_NATIVE_MODULE: path of the PKCS#12 file holding the card's keys and certificates
// (certificates stored unencrypted, as a card's public objects; keys protected by the PIN).
package iaik.pkcs.pkcs11.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

/** The card as a provider: its key store, its keys after login, and the signatures they make. */
public final class IAIKPkcs11 extends Provider {

    public static final String MODULE = "PKCS11_NATIVE_MODULE";
    private final String module;
    private final TokenManager tokenManager = new TokenManager();
    private transient LoginManager loginManager;
    private transient KeyStore session;
    private transient char[] sessionPin;

    public IAIKPkcs11(Properties properties) {
        super("IAIK PKCS#11", "1.0", "Smart card stand-in over a PKCS#12 file");
        module = properties.getProperty(MODULE);
        put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
        put("Signature.SHA1withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA1");
    }

    public synchronized void setLoginManager(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /** The card's public objects (certificates, aliases of keys), read without login. */
    public KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        return open(null);
    }

    /**
     * The private key under that alias, or null. Logs in with the login manager's PIN when no
     * session is open; a wrong or missing PIN throws {@link FailedLoginException}.
     */
    public synchronized PrivateKey getPrivateKey(String alias) throws IOException, GeneralSecurityException {
        if (session == null) {
            char[] pin = loginManager == null ? null : loginManager.getPin();
            if (pin == null) {
                throw new FailedLoginException("No PIN given");
            }
            try {
                session = open(pin);
            } catch (IOException ex) {
                if (ex.getCause() instanceof UnrecoverableKeyException) {
                    throw new FailedLoginException("PIN incorrect");
                }
                throw ex;
            }
            sessionPin = pin.clone();
        }
        return (PrivateKey) session.getKey(alias, sessionPin);
    }

    private synchronized void logout() {
        session = null;
        sessionPin = null;
    }

    private KeyStore open(char[] pin) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(module)) {
            store.load(in, pin);
        }
        return store;
    }

    /** The card's sessions; closing them forgets the login. */
    public final class TokenManager {

        public void closeSessions() {
            logout();
        }

        public void clearSessionPool(boolean closeSessions) {
            logout();
        }
    }
}
