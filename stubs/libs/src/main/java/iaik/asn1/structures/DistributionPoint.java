// Stand-in for the IAIK class iaik.asn1.structures.DistributionPoint: a CRL distribution point.
package iaik.asn1.structures;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/** A distribution point of the CRL distribution points extension. */
public final class DistributionPoint {

    private final String[] uris;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        DistributionPointName name = point.getDistributionPoint();
        uris = name == null || name.getType() != DistributionPointName.FULL_NAME ? new String[0]
                : Arrays.stream(GeneralNames.getInstance(name.getName()).getNames())
                        .filter(n -> n.getTagNo() == GeneralName.uniformResourceIdentifier)
                        .map(n -> ((ASN1String) n.getName()).getString()).toArray(String[]::new);
    }

    /** True if the point names a URI. */
    public boolean containsUriDpName() {
        return uris.length > 0;
    }

    public String[] getDistributionPointNameURIs() {
        return uris.clone();
    }

    /** Fetches the CRL from the first URI. */
    public X509CRL loadCrl() throws IOException, CRLException {
        if (uris.length == 0) {
            throw new IOException("No URI in distribution point");
        }
        try (InputStream in = new URL(uris[0]).openStream()) {
            return new X509CRL(in);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(uris);
    }
}
