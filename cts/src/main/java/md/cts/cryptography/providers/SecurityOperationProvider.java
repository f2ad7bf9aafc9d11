package md.cts.cryptography.providers;

import iaik.xml.crypto.XSecProvider;

import java.security.PrivateKey;
import java.security.Provider;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Keys and digests of one security device.
 */
public interface SecurityOperationProvider {

    /**
     * @return the JCA provider of the device
     */
    Provider getProvider();

    /**
     * @param label the key's label
     * @return the private key, or null when there is none
     * @throws OperationFailedException when the device fails
     * @throws InvalidPinException      when the device refuses the PIN
     */
    PrivateKey getPrivateKey(String label) throws OperationFailedException, InvalidPinException;

    /**
     * @param signAlgorithm digest name ("SHA-256", "SHA-1") or null for the default
     * @return the XML security provider that signs with this device
     * @throws OperationFailedException when it cannot be set up
     */
    XSecProvider configureXsecProvider(String signAlgorithm) throws OperationFailedException;

    /**
     * @param fileName  the file
     * @param algorithm the digest name or its URI
     * @return the digest of the file's content
     * @throws OperationFailedException when the file cannot be read
     */
    byte[] calculateDigest(String fileName, String algorithm) throws OperationFailedException;

    /**
     * @param data      the bytes
     * @param algorithm the digest name or its URI
     * @return the digest of the bytes
     * @throws OperationFailedException for an unknown algorithm
     */
    byte[] calculateDigest(byte[] data, String algorithm) throws OperationFailedException;
}
