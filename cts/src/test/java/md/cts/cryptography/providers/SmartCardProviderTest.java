/*
 * Runs the card provider end to end. One test lists the card's certificate without a PIN. The
 * other swaps PIN login managers on the IAIK provider and signs on the card. Its steps must stay
 * in order, because each login manager replaces the one before it, and the named PIN session lasts
 * past closed token sessions until it is ended.
 */
package md.cts.cryptography.providers;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Signature;
import java.util.List;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class SmartCardProviderTest {

    @Test
    void listsTheCardCertificateWithoutPin() {
        // The returned value is unused; the call only has to run before the global certificate
        // list is read.
        SecurityOperationsProviderManager.getDefault();
        List<CertificateModel> listed = GlobalCertificateProvider.get().getCertificates(true);
        // Mapping the list to subject names checks both that exactly one certificate is listed and
        // which one it is; each name is parsed lazily from the model's DER bytes.
        assertEquals(List.of("CN=Demo Signer,O=Demo Org"), listed.stream().map(CertificateModel::getSubjectDN).toList());
        assertEquals("1.2.498.3.3.1", listed.get(0).getPolicyOid());
        assertTrue(listed.get(0).isTrusted());
    }

    @Test
    void signsOnlyAfterTheRightPin() throws Exception {
        SecurityOperationProvider card = SecurityOperationsProviderManager.getProvider("PKCS11");
        IAIKPkcs11 provider = (IAIKPkcs11) card.getProvider();
        // Takes the first listed certificate; an empty list would end the test with
        // NoSuchElementException before any login is tried.
        CertificateModel model = ((CertificateProvider) card).getCertificates(true).iterator().next();
        provider.setLoginManager(new PKCS11PinProvider("0000".toCharArray(), null, "test"));
        // With the wrong PIN and no session name, the key lookup itself must throw.
        assertThrows(InvalidPinException.class, () -> card.getPrivateKey(model.getLabel()));

        provider.setLoginManager(new PKCS11PinProvider("1234".toCharArray(), "session", "test"));
        Signature signature = Signature.getInstance("SHA256withRSA", provider);
        signature.initSign(card.getPrivateKey(model.getLabel()));
        signature.update(new byte[] {1, 2, 3});
        byte[] signed = signature.sign();
        // No provider is named, so a software provider checks the card's signature against the
        // certificate's public key, with the same three bytes fed in.
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(model.getCertificate().getPublicKey());
        check.update(new byte[] {1, 2, 3});
        assertTrue(check.verify(signed));

        // a later request of the same PIN session logs in with the session's PIN, until the session ends
        provider.getTokenManager().closeSessions();
        // A null PIN with the same session name must still yield the key, because the session
        // holds the PIN given at the earlier login.
        provider.setLoginManager(new PKCS11PinProvider(null, "session", "test"));
        assertNotNull(card.getPrivateKey(model.getLabel()));
        provider.getTokenManager().closeSessions();
        // Ending the named session is what makes the next null-PIN login fail.
        PKCS11PinProvider.endSession("session");
        provider.setLoginManager(new PKCS11PinProvider(null, "session", "test"));
        assertThrows(InvalidPinException.class, () -> card.getPrivateKey(model.getLabel()));
    }
}
