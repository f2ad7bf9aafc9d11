package md.cts.cryptography.providers;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CRLException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import md.cts.cryptography.certificates.OCSPChecker;
import md.cts.cryptography.certificates.wrappers.CRLWrapper;
import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class that unifies all kind of certificate providers and identifies
 * revoked certificates\chains etc. CertificateProviders specified as trusted
 * certificate provider must give valid certificates only
 *
 */
public final class GlobalCertificateProvider {

    private static final Logger logger = LoggerFactory.getLogger(GlobalCertificateProvider.class);
    private static final List<String> validPolicyOidList = List.of(
	    "1.2.498.3.14.1.1",
	    "1.2.498.3.14.1.2",
	    "1.2.498.3.14.2.1",
	    "1.2.498.3.14.2.2",
	    "1.2.498.3.3.1",
	    "1.2.498.3.3.2",
	    "1.2.498.3.3.3",
	    "1.2.498.3.3.4",
	    "1.2.498.3.3.5",
	    "1.2.498.3.14.4.1",
	    "1.2.498.3.14.5.1",
	    "1.2.498.3.14.4.2",
	    "1.2.498.3.14.5.2",
	    "1.2.498.3.15.1.1",
	    "1.2.498.3.14.3.1",
	    "1.2.498.3.10.2",
	    "1.2.498.3.32.1.1"
    );
    private static GlobalCertificateProvider instance = null;
    private final Map<String, CertificateProvider> providers;
    private final Map<String, CertificateProvider> trustedProviders;

    private GlobalCertificateProvider() {
	providers = Collections.synchronizedMap(new HashMap<>());
	trustedProviders = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Method finds is the list incorporates
     *
     * @param list holds the list of allowed Oids
     * @param value the Oid to verify
     *
     * @return Is allowed Oid or not
     */
    private static boolean incorporate(List<String> list, String value) {
	for (String item : list) {
	    if (value != null && value.equals(item)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Method checks whether an Oid from the list of allowed Oids may be used
     * for the operation (operations 1 and 2)
     *
     * @return Is allowed Oid or not
     */
    private static boolean isOidValidForOperation(String oid, int operation) {
	if (oid == null || oid.isEmpty()) {
	    return false;
	}

	if (!incorporate(validPolicyOidList, oid)) {
	    return false;
	}

	return operation == 1 || operation == 2;
    }

    /**
     * Method singleton implementation
     *
     * @return singleton
     */
    public static GlobalCertificateProvider get() {
	if (instance == null) {
	    instance = new GlobalCertificateProvider();
	}

	return instance;
    }

    public void refreshProviderCertificates() {
	for (String providerId : providers.keySet()) {
	    try {
		providers.get(providerId).refreshCertificates();
	    } catch (OperationFailedException ex) {
		logger.warn("The certificates from certificate provider with name {} could not be refreshed", providerId);
		logger.error("", ex);
	    }
	}
    }

    /**
     * Method turns certificates from provider into models
     *
     * @param onlyCertsWithPrivateKeys must select only certificates with
     * private key
     *
     * @return Collection of models
     */
    public Collection<CertificateModel> getCertificateModels(boolean onlyCertsWithPrivateKeys, String providerId) {
	logger.info("getCertificateModels(providerId:{})", providerId);

	final CertificateProvider provider = providers.get(providerId);
	if (provider == null) {
	    logger.info("provider == null");
	    return new HashSet<>();
	}
	return provider.getCertificates(onlyCertsWithPrivateKeys);
    }

    public CertificateModel getCertificate(String providerId, String certificateId) {
	final CertificateProvider provider = providers.get(providerId);
	for (CertificateModel cert : provider.getCertificates(false)) {
	    if (certificateId.equals(cert.getCertificateId())) {
		return cert;
	    }
	}
	return null;
    }

    /**
     * Method loads the CRL from the certificate's CRL distribution points
     *
     * @return CRLWrapper class holds the CRL list and the link to it (or null
     * if CRL missing, link missing, or not signed by the certificate's issuer
     * or out of date)
     */
    public CRLWrapper getCRLInfo(CertificateModel certificate) {
	CRLDistributionPoints distributions;

	try {
	    distributions = (CRLDistributionPoints) certificate.getCertificate().getExtension(CRLDistributionPoints.oid);
	} catch (X509ExtensionInitException ex) {
	    return null;
	}

	if (distributions != null) {
	    // we take only first CRL list on distribution list
	    final Enumeration<DistributionPoint> edp = distributions.getDistributionPoints();

	    while (edp.hasMoreElements()) {
		final DistributionPoint dp = edp.nextElement();

		if (dp.containsUriDpName()) {
		    try {
			final X509CRL crl = dp.loadCrl();
			final String[] uris = dp.getDistributionPointNameURIs();
			final CertificateModel issuer = findIssuer(certificate);
			if (issuer == null || (crl.getNextUpdate() != null && crl.getNextUpdate().before(new Date()))) {
			    throw new CRLException("The CRL's issuer is unknown or the CRL is out of date");
			}
			crl.verify(issuer.getCertificate().getPublicKey());

			if (uris != null && uris.length > 0) {
			    return new CRLWrapper(crl, uris[0]);
			}
		    } catch (IOException | GeneralSecurityException ex) {
			logger.warn("Cannot get CRL for entry: {}", dp);
			logger.error("", ex);
		    }
		}

		logger.warn("CRL distribution points list is empty");
	    }
	} else {
	    logger.warn("No CRL distribution points defined for this certificate");
	}

	return null;
    }

    /**
     * Method verifies the certificate on correct Oid (Policy Id)
     *
     * @return valid or not
     */
    private boolean isCertificateValidForOID(CertificateModel certificate) {
	final String policyId = certificate.getPolicyOid();
	logger.info("check for valid policyId={}", policyId);
	return incorporate(validPolicyOidList, policyId);
    }

    /**
     * Method verifies the certificate on validity period and revocation status
     *
     * @return status code: 0 normal, 1 not valid, 2 revoked, 3 unchecked
     *
     */
    private int verifyCertificate(CertificateModel certificate, Date verificationTime) {
	int result = 3;

	try {
	    //Check validity date
	    certificate.getCertificate().checkValidity(verificationTime);
	} catch (CertificateExpiredException | CertificateNotYetValidException ex) {
	    result = 1;
	    certificate.setVerified(result);
	    return result;
	}

	//We first have to check with OCSP and if OCSP returns inconclusive result we use fallback to CRL
	final OCSPChecker ocsp = new OCSPChecker(certificate);
	Boolean ocspRevoked = ocsp.isRevoked(verificationTime);

	if (ocspRevoked != null) {
	    result = ocspRevoked ? 2 : 0;
	    certificate.setVerified(result);
	    return result;
	}
	
	CRLWrapper crl = getCRLInfo(certificate);

	if (crl != null) {
	    result = 0;

	    boolean revoked = crl.getCrl().isRevoked(certificate.getCertificate());
	    if (revoked) {
		if (crl.getCrl().getRevokedCertificate(certificate.getCertificate()) != null) {
		    final Date revocationDate = crl.getCrl().getRevokedCertificate(certificate.getCertificate()).getRevocationDate();
		    if (revocationDate != null && revocationDate.before(verificationTime)) {
			result = 2;
		    }
		} else {
		    result = 2;
		}
	    }

	    certificate.setVerified(result);
	}
	return result;
    }

    /**
     * Validate certificate from global context
     *
     * @throws OperationFailedException
     */
    public void validateCertificate(CertificateModel certificate, int operation) throws OperationFailedException {
	validateCertificate(certificate, new Date(), operation);
    }

    /**
     * Validate certificate from global context
     *
     * @throws OperationFailedException
     */
    public void validateCertificate(CertificateModel certificate, Date signingTime, int operation) throws OperationFailedException {
	logger.info("validate for operation {}", operation);
	//Check the certificate policy for the operation; operation 3 has no restriction
	if (operation != 3) {
	    if (!isOidValidForOperation(certificate.getPolicyOid(), operation)) {
		throw new OperationFailedException("exception.certificate.not_valid_for_operation", new Exception("Certificate is not valid"));
	    }
	}

	//First check if the certificate is at all valid, and its chain trusted
	if (!validateCertificateChain(certificate)) {
	    throw new OperationFailedException("exception.certificate.not_trusted", new Exception("Certificate is not valid"));
	}

	final int certificateStatus = verifyCertificate(certificate, signingTime);
	if (certificateStatus == 1) {
	    throw new OperationFailedException("exception.certificate.not_valid", new Exception("Certificate is not valid"));
	} else if (certificateStatus == 2) {
	    throw new OperationFailedException("exception.certificate.revoked", new Exception("Certificate is not valid"));
	} else if (certificateStatus == 3) {
	    throw new OperationFailedException("exception.certificate.status_unavailable", new Exception("Certificate is not valid"));
	}
    }

    /**
     * Validate certificate chain till issuer
     */
    private boolean validateCertificateChain(CertificateModel certificate) {
	boolean trusted = false;

	final List<CertificateModel> certificateChain = getCertificateChain(certificate);
	for (CertificateModel chainCert : certificateChain) {
	    if (chainCert != certificate) {
		try {
		    chainCert.getCertificate().checkValidity();
		} catch (CertificateExpiredException | CertificateNotYetValidException ex) {
		    trusted = false;
		    break;
		}
	    }
	    if (chainCert.isTrusted()) {
		trusted = true;
	    }
	}

	if (!trusted) {
	    certificate.setVerified(4);
	}

	return trusted;
    }

    /**
     * Returns full certificate chain
     */
    public List<CertificateModel> getCertificateChain(CertificateModel certificate) {
	final List<CertificateModel> chain = new LinkedList<>();

	chain.add(certificate);

	CertificateModel issuer = findIssuer(certificate);

	while (issuer != null) {
	    if (checkIfIssuer(issuer.getCertificate(), issuer.getCertificate())) {
		break;
	    }

	    try {
		issuer.getCertificate().checkValidity();
	    } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
		issuer.setVerified(1);
	    }

	    chain.add(issuer);
	    issuer = findIssuer(issuer);
	}

	if (issuer != null && !issuer.equals(certificate)) {
	    chain.add(issuer);
	}

	return chain;
    }

    /**
     * Method registers certificate provider
     *
     * @param provider - {@link CertificateProvider}
     * @param trusted - is certificate chain trusted
     */
    public synchronized void registerProvider(CertificateProvider provider, boolean trusted) {
	if (provider == null) {
	    logger.error("registerProvider(null)");
	    return;
	}
	final String providerId = provider.getId();
	logger.info("registerProvider(providerId:{} trusted:{})", providerId, trusted);
	try {
	    provider.refreshCertificates();
	} catch (OperationFailedException ex) {
	    logger.error("", ex);
	}
	if (trusted) {
	    trustedProviders.put(providerId, provider);
	} else {
	    providers.put(providerId, provider);
	}
    }

    /**
     * Method removes certificate provider
     *
     * @param providerId - {@link CertificateProvider}
     */
    public synchronized void removeProvider(String providerId) {
	providers.remove(providerId);
	trustedProviders.remove(providerId);
	logger.info("removeProvider(providerId:{})  {} {}", providerId, providers.size(), trustedProviders.size());
    }

    /**
     * Method finds CA-issuer for certificate
     *
     * @return {@link CertificateModel}
     */
    public CertificateModel findIssuer(CertificateModel certificate) {
	final X509Certificate searchingCertificate = certificate.getCertificate();

	for (CertificateProvider provider : trustedProviders.values()) {
	    for (CertificateModel cert : provider.getCertificates(false)) {
		if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
		    cert.setTrusted(true);
		    return cert;
		}
	    }
	}

	for (CertificateProvider provider : providers.values()) {
	    for (CertificateModel cert : provider.getCertificates(false)) {
		if (checkIfIssuer(searchingCertificate, cert.getCertificate())) {
		    return cert;
		}
	    }
	}

	return null;
    }

    /**
     * Method checks certificates for is it parent-child registry
     *
     * @return parent-child status
     */
    private boolean checkIfIssuer(X509Certificate cert, X509Certificate father) {
	if (cert.getIssuerDN().equals(father.getSubjectDN())) {
	    try {
		cert.verify(father.getPublicKey());
		return true;
	    } catch (Exception ex) {
		logger.error("", ex);
	    }
	}

	return false;
    }

    /**
     * Method return all certificates from all providers
     *
     * @param onlyCertsWithPrivateKeys must select only certificates with
     * private key
     */
    public List<CertificateModel> getCertificates(boolean onlyCertsWithPrivateKeys) {
	List<CertificateModel> certificates = new ArrayList<>();
	logger.info("providers.size() = {}", providers.size());
	for (String providerId : providers.keySet()) {
	    logger.info("providerId = {}", providerId);
	    certificates.addAll(getCertificatesForProvider(providerId, onlyCertsWithPrivateKeys));
	}
	logger.info("certificates.size() = {}", certificates.size());
	return certificates;
    }

    /**
     * Method return certificates from provider
     *
     * @param onlyCertsWithPrivateKeys must select only certificates with
     * private key
     */
    public List<CertificateModel> getCertificatesForProvider(String providerId, boolean onlyCertsWithPrivateKeys) {
	List<CertificateModel> resultCerts = new ArrayList<>();

	final Collection<CertificateModel> certs = getCertificateModels(onlyCertsWithPrivateKeys, providerId);
	logger.info("CertificateModel.size={}", certs.size());
	for (CertificateModel cm : certs) {
	    logger.info("cm {} {}", cm.getProviderId(), cm.getCertificateId());
	    logger.info("cm subject= {}", cm.getSubjectDN());
	    boolean isValid = false;
	    boolean noFilter = false;
	    if (isCertificateValidForOID(cm) || noFilter) {
		logger.info("isCertificateValidForOID=true");
		if (cm.isTrusted() || noFilter) {
		    logger.info("cm.isTrusted()=true");
		    isValid = true;
		} else {
		    logger.info("cm.isTrusted()=false");
		    List<CertificateModel> chain = getCertificateChain(cm);
		    logger.info("getCertificateChain.size={}", chain.size());
		    for (CertificateModel model : chain) {
			if (model.isTrusted()) {
			    logger.info("model.isTrusted()=true {}", model.getSubjectDN());
			    verifyCertificate(cm, new Date());
			    cm.setTrusted(true);
			    isValid = true;
			} else {
			    logger.info("model.isTrusted()=false {}", model.getSubjectDN());
			}
		    }
		}
	    } else {
		logger.info("isCertificateValidForOID=false");
	    }
	    if (isValid) {
		resultCerts.add(cm);
	    }
	}

	return resultCerts;
    }
}
