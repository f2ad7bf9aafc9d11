// Stand-in for the IAIK class iaik.utils.RFC2253NameParser: the attribute keywords names use.
package iaik.utils;

import iaik.asn1.ObjectID;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keywords known for distinguished name attributes, beyond those the JDK knows. */
public final class RFC2253NameParser {

    private static final Map<String, String> oids = new ConcurrentHashMap<>();
    private static final Map<String, String> keywords = new ConcurrentHashMap<>();

    private RFC2253NameParser() {
    }

    /** Makes the keyword {@code name} stand for {@code oid} in names. */
    public static void register(String name, ObjectID oid) {
        oids.put(name.toUpperCase(Locale.ROOT), oid.getID());
        keywords.put(oid.getID(), name);
    }

    /** Registered dotted OIDs by upper-case keyword. */
    public static Map<String, String> getOids() {
        return oids;
    }

    /** Registered keywords by dotted OID. */
    public static Map<String, String> getKeywords() {
        return keywords;
    }
}
