/*
 * Holds the three inputs for password-based file encryption or decryption; a single model serves
 * both directions, so nothing in it says which one is meant.
 */
package md.cts.moldsign.transferobjects.models;

/**
 * Encrypts or decrypts a file with a password.
 */
public final class EncryptDecryptFileSymmetricInputModel {

    private String filePath;
    /**
     * The password is kept as a plain String and is not checked here.
     */
    private String password;
    private String saveFileTo;

    public EncryptDecryptFileSymmetricInputModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSaveFileTo() {
        return saveFileTo;
    }

    public void setSaveFileTo(String saveFileTo) {
        this.saveFileTo = saveFileTo;
    }
}
