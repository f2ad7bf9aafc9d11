/*
 * Checks that DNParser reads a distinguished name built by X500Principal: a quoted value loses its
 * quotes and an escaped comma is unescaped.
 */
package ghesar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class DNParserTest {

    @Test
    void readsQuotedAndEscapedValuesAsSigInfoGivesThem() {
        // The string comes from X500Principal.toString, so the parser gets the quoting and
        // escaping that class writes.
        String dn = new X500Principal("CN=\"Doe, John\", O=Acme\\, Inc., SERIALNUMBER=123").toString();
        DNParser parser = new DNParser(dn);
        assertEquals("Doe, John", parser.get("CN"));
        assertEquals("Acme, Inc.", parser.get("O"));
        assertEquals("123", parser.get("SERIALNUMBER"));
        // An attribute that is absent from the name comes back as null.
        assertNull(parser.get("C"));
    }
}
