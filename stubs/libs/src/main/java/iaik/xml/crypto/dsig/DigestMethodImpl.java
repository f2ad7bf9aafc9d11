// Stand-in for the IAIK class iaik.xml.crypto.dsig.DigestMethodImpl: an XML signature digest method.
package iaik.xml.crypto.dsig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.xml.crypto.dsig.DigestMethod;

/** A digest method named by its URI. */
public class DigestMethodImpl implements DigestMethod {

    private static final Map<String, String> names = Map.of(DigestMethod.SHA1, "SHA-1", DigestMethod.SHA256, "SHA-256",
            DigestMethod.SHA384, "SHA-384", DigestMethod.SHA512, "SHA-512");
    private final String algorithm;

    public DigestMethodImpl(String algorithm) {
        this.algorithm = algorithm;
    }

    /** A fresh JCA digest for this method. */
    public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        String name = names.get(algorithm);
        if (name == null) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        return MessageDigest.getInstance(name);
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return false;
    }
}
