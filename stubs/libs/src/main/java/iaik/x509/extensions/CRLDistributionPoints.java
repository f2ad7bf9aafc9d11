// Stand-in for the IAIK class iaik.x509.extensions.CRLDistributionPoints: parsed with BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x509.CRLDistPoint;

/** The CRL distribution points extension. */
public final class CRLDistributionPoints {

    public static final ObjectID oid = new ObjectID("2.5.29.31");
    private final List<DistributionPoint> points;

    /** Parses the extension's value (DER of the CRLDistributionPoints sequence). */
    public CRLDistributionPoints(byte[] value) {
        points = Stream.of(CRLDistPoint.getInstance(value).getDistributionPoints()).map(DistributionPoint::new).toList();
    }

    public Enumeration<DistributionPoint> getDistributionPoints() {
        return Collections.enumeration(points);
    }
}
