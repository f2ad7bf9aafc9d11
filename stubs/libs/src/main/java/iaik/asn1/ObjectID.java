// Stand-in for the IAIK class iaik.asn1.ObjectID: an object identifier in dotted form.
package iaik.asn1;

/** An ASN.1 object identifier. */
public final class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");
    public static final ObjectID organizationIdentifier = new ObjectID("2.5.4.97");
    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    /** The dotted form, e.g. "2.5.4.3". */
    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectID other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
