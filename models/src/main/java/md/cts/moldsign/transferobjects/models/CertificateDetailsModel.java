/*
 * Holds one name and value pair, such as a single field of a certificate shown in a details list;
 * both strings may be null and nothing here checks them.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * One key/value row of a certificate's details.
 */
public final class CertificateDetailsModel {

    private String keyName;
    private String value;

    public CertificateDetailsModel() {
    }

    public CertificateDetailsModel(String keyName, String value) {
        this.keyName = keyName;
        this.value = value;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
