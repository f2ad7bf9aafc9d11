package md.cts.ghesar;

import java.awt.Point;
import java.io.IOException;

/**
 * Shell: filled by the issue "PDF signatures".
 */
public final class PdfView {

    public PdfView(String fileName) throws IOException {
        throw new IOException("not available");
    }

    public Point getSigPoint() {
        return null;
    }

    public int getFinalPage() {
        return 1;
    }

    public boolean getAppearance() {
        return false;
    }

    public boolean getSuccess() {
        return false;
    }
}
