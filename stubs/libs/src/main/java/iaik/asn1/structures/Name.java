// Stand-in for the IAIK class iaik.asn1.structures.Name: a distinguished name on the JDK's X500Principal.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParser;

import java.security.Principal;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/** A distinguished name. */
public final class Name implements Principal {

    private final X500Principal principal;
    private final X500Name name;

    /** Parses an RFC 2253 name. */
    public Name(String dn) {
        this(new X500Principal(dn, RFC2253NameParser.getOids()));
    }

    public Name(X500Principal principal) {
        this.principal = principal;
        name = X500Name.getInstance(principal.getEncoded());
    }

    /** The value of the first attribute of that type, or null. */
    public String getRDN(ObjectID type) {
        for (RDN rdn : name.getRDNs(new ASN1ObjectIdentifier(type.getID()))) {
            ASN1Encodable value = rdn.getFirst().getValue();
            return value instanceof ASN1String s ? s.getString() : value.toString();
        }
        return null;
    }

    /** RFC 2253 text, with registered keywords. */
    @Override
    public String getName() {
        return principal.getName(X500Principal.RFC2253, RFC2253NameParser.getKeywords());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name n && name.equals(n.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
