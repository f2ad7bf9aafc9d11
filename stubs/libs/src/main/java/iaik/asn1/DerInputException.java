// Stand-in for the IAIK class iaik.asn1.DerInputException: bad DER input.
package iaik.asn1;

import java.io.IOException;

/** DER decoding failed. */
public class DerInputException extends IOException {

    public DerInputException(String message) {
        super(message);
    }
}
