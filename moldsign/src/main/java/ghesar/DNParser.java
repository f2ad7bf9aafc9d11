package ghesar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The attributes of a distinguished name, by their short names.
 */
public final class DNParser {

    private static final Logger logger = LoggerFactory.getLogger(DNParser.class);
    private final Map<String, String> values = new HashMap<>();

    /**
     * @param dn the name, such as {@code CN="Doe, John", O=Acme\, Inc.}
     */
    public DNParser(String dn) {
        try {
            List<Rdn> rdns = new LdapName(dn).getRdns();
            // LdapName lists the RDNs from the last to the first; the first occurrence wins.
            for (int i = rdns.size() - 1; i >= 0; i--) {
                values.putIfAbsent(rdns.get(i).getType().toUpperCase(), String.valueOf(rdns.get(i).getValue()));
            }
        } catch (InvalidNameException ex) {
            logger.error("", ex);
        }
    }

    /**
     * @param key attribute short name, such as "CN"
     * @return its unescaped value, or null
     */
    public String get(String key) {
        return values.get(key.toUpperCase());
    }
}
