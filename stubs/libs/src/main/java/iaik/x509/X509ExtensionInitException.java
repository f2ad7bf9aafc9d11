// Stand-in for the IAIK class iaik.x509.X509ExtensionInitException: an extension could not be parsed.
package iaik.x509;

/** A certificate extension could not be parsed. */
public class X509ExtensionInitException extends Exception {

    public X509ExtensionInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
