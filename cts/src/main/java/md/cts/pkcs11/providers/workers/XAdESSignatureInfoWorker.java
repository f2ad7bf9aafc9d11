/*
 * Collects descriptive information about every top-level signature in a XAdES file. It configures
 * the XSec provider, parses the file through SignatureFile, and turns each top-level
 * SignatureInstance into an XAdESSignatureModel in document order. The models are gathered into
 * one container. The first signature that reports a signed-file object Id supplies that Id, and
 * the text of the element carrying it is attached to the container as encoded data.
 */
package md.cts.pkcs11.providers.workers;

import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import md.cts.cryptography.providers.SecurityOperationProvider;
import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;
import md.cts.moldsign.transferobjects.models.XAdES.XadesSignatureModelContainer;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;
import md.cts.pkcs11.providers.workers.signatures.SignatureFile;
import md.cts.pkcs11.providers.workers.signatures.SignatureInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker responsible for getting all the signature information.
 */
public final class XAdESSignatureInfoWorker extends AbstractWork<XadesSignatureModelContainer> {

  private static final Logger logger = LoggerFactory.getLogger(XAdESSignatureInfoWorker.class);

  private final String signatureFile;

  private final SecurityOperationProvider secProvider;

  /**
   * Constructor of {@code XAdESSignatureInfoWorker}.
   *
   * @param secProvider   the pkcs #11 provider.
   * @param signatureFile the signature file name.
   */
  public XAdESSignatureInfoWorker(final SecurityOperationProvider secProvider,
                                  final String signatureFile) {
    this.secProvider = secProvider;
    this.signatureFile = signatureFile;
  }

  /**
   * Calling the operation of XADESSignatureInfo.
   *
   * @return the model container of XAdES signature information's.
   * @throws OperationFailedException in case of operation failure.
   */
  @Override
  public XadesSignatureModelContainer call() throws OperationFailedException,
          InvalidPinException {
    logger.info("Get file info operation started.");
    XSecProvider xSecProvider=secProvider.configureXsecProvider(null);
    SignatureFile sf = new SignatureFile(new File(signatureFile));
    List<SignatureInstance> signatureInstances = sf.getTopLevelSignatures(xSecProvider);
    // Presized to the signature count since one model is added per signature; an empty list yields
    // an empty container with no encoded data.
    final List<XAdESSignatureModel> signatureInfos = new ArrayList<XAdESSignatureModel>(signatureInstances.size());
    String fileObjectId = null;


    for (SignatureInstance sigInstance : signatureInstances) {
      XAdESSignatureModel signatureInfo = sigInstance.getSignatureInformation();
      signatureInfos.add(signatureInfo);

      // Only the first non-null object Id is kept; later signatures still add their models but
      // cannot change it.
      if (fileObjectId == null) {
        fileObjectId = sigInstance.getObjectIDFromSignedFile();
      }
    }
    final XadesSignatureModelContainer xsmc = new XadesSignatureModelContainer(signatureInfos);
    if (fileObjectId != null) {
      // getDataForId resolves the Id through the DOM Id attributes registered while parsing, and
      // may return null when the element is missing or has no child.
      xsmc.setEncodedData(sf.getDataForId(fileObjectId));
    }
    logger.info("Getting file info operation finished.");


    return xsmc;
  }
}
