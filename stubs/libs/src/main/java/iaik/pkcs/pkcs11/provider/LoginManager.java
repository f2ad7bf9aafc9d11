// Stand-in for the IAIK class iaik.pkcs.pkcs11.provider.LoginManager: gives the card its PIN.
package iaik.pkcs.pkcs11.provider;

/** Gives the PIN when the card asks to log in. */
public abstract class LoginManager {

    /** The PIN for the card; null if there is none. */
    public abstract char[] getPin();
}
