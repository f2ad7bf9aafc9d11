/*
 * Returns the path of the file that was written, and implements the WorkResult marker so it can be
 * handled as a work result.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * The file that an encryption or decryption wrote.
 */
public final class EncryptDecryptFileResponseModel implements WorkResult {

    private String filePath;

    public EncryptDecryptFileResponseModel() {
    }

    public EncryptDecryptFileResponseModel(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
