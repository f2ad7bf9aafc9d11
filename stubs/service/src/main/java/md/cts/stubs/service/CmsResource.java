// Stand-in for the local service that the client calls: encryption, decryption and the encrypted file's certificate (CMS).
package md.cts.stubs.service;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import md.cts.cryptography.providers.GlobalCertificateProvider;
import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.cryptography.providers.SecurityOperationsProviderManager;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.moldsign.transferobjects.models.DecryptFileAsymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileResponseModel;
import md.cts.moldsign.transferobjects.models.EncryptDecryptFileSymmetricInputModel;
import md.cts.moldsign.transferobjects.models.EncryptFileAsymmetricInputModel;
import md.cts.pkcs11.providers.pin_providers.PKCS11PinProvider;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.PasswordRecipientId;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcePasswordRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files encrypted as CMS enveloped data (AES-256-CBC) for a password or for a certificate.
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public final class CmsResource {

    private static final Logger logger = LoggerFactory.getLogger(CmsResource.class);
    private static final String SUFFIX = ".msce";

    @Context
    private UriInfo uriInfo;

    /**
     * The certificate here whose key opens the file: 415 not CMS, 400 unreadable, 401 none.
     */
    @POST
    @Path("certificates/fileChecker")
    public Response fileChecker(String path) {
        byte[] content;
        try {
            content = Files.readAllBytes(Paths.get(path));
        } catch (Exception ex) {
            logger.warn("Cannot read {}", path, ex);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        CMSEnvelopedData enveloped;
        try {
            enveloped = new CMSEnvelopedData(content);
        } catch (Exception ex) {
            logger.info("Not an encrypted file: {}", path);
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE).build();
        }
        for (CertificateModel model : GlobalCertificateProvider.get().getCertificates(true)) {
            if (enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(model.getCertificate())) != null) {
                return Response.ok(model).build();
            }
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    @POST
    @Path("encrypt/symmetric")
    public Response encryptSymmetric(EncryptDecryptFileSymmetricInputModel input) {
        return ServiceResource.created(uriInfo, null, () -> encrypt(input.getFilePath(), input.getSaveFileTo(),
                new JcePasswordRecipientInfoGenerator(CMSAlgorithm.AES256_CBC, input.getPassword().toCharArray()).setProvider("BC")));
    }

    @POST
    @Path("decrypt/symmetric")
    public Response decryptSymmetric(EncryptDecryptFileSymmetricInputModel input) {
        return ServiceResource.created(uriInfo, null, () -> decrypt(input.getFilePath(), input.getSaveFileTo(),
                new PasswordRecipientId(), new JcePasswordEnvelopedRecipient(input.getPassword().toCharArray()).setProvider("BC")));
    }

    @POST
    @Path("encrypt/asymmetric")
    public Response encryptAsymmetric(EncryptFileAsymmetricInputModel input) {
        return ServiceResource.created(uriInfo, null, () -> encrypt(input.getFilePath(), input.getSaveFileTo(),
                new JceKeyTransRecipientInfoGenerator(input.getCertificate().getCertificate())));
    }

    /**
     * Opens the file with the card's key, logging in to the card with the request's PIN.
     */
    @POST
    @Path("decrypt/asymmetric")
    public Response decryptAsymmetric(DecryptFileAsymmetricInputModel input) {
        return ServiceResource.created(uriInfo, null, () -> {
            CertificateModel certificate = input.getCertificate();
            SecurityOperationProvider card = SecurityOperationsProviderManager.getProvider(certificate.getProviderId());
            IAIKPkcs11 pkcs11 = card.getProvider() instanceof IAIKPkcs11 provider ? provider : null;
            if (pkcs11 != null) {
                pkcs11.setLoginManager(new PKCS11PinProvider(input.getPin() == null ? null : input.getPin().toCharArray(), null, null));
            }
            try {
                return decrypt(input.getFilePath(), input.getSaveFileTo(), new JceKeyTransRecipientId(certificate.getCertificate()),
                        new JceKeyTransEnvelopedRecipient(card.getPrivateKey(certificate.getLabel())));
            } finally {
                if (pkcs11 != null) {
                    pkcs11.getTokenManager().closeSessions();
                }
            }
        });
    }

    private static EncryptDecryptFileResponseModel encrypt(String file, String saveTo, RecipientInfoGenerator recipient) throws Exception {
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(recipient);
        CMSEnvelopedData enveloped = generator.generate(new CMSProcessableFile(new File(file)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
        return write(saveTo, file + SUFFIX, enveloped.getEncoded());
    }

    private static EncryptDecryptFileResponseModel decrypt(String file, String saveTo, RecipientId id, Recipient recipient) throws Exception {
        RecipientInformation info = new CMSEnvelopedData(Files.readAllBytes(Paths.get(file))).getRecipientInfos().get(id);
        byte[] content = Objects.requireNonNull(info, "No recipient for this key").getContent(recipient);
        return write(saveTo, file.endsWith(SUFFIX) ? file.substring(0, file.length() - SUFFIX.length()) : file + ".decrypted", content);
    }

    private static EncryptDecryptFileResponseModel write(String saveTo, String defaultOutput, byte[] content) throws IOException {
        String output = saveTo == null || saveTo.isBlank() ? defaultOutput : saveTo;
        Files.write(Paths.get(output), content);
        logger.info("Wrote {}", output);
        return new EncryptDecryptFileResponseModel(output);
    }
}
