package md.ghesar;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images from the class path.
 */
public final class Resource {

    private static final Logger logger = LoggerFactory.getLogger(Resource.class);

    private Resource() {
    }

    /**
     * The image at the class path location, or null when it is missing.
     *
     * @param path absolute resource path, such as "/applogo.png"
     * @return the image
     */
    public static Image getImage(String path) {
        URL url = Resource.class.getResource(path);
        if (url == null) {
            logger.error("missing resource {}", path);
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException ex) {
            logger.error("", ex);
            return null;
        }
    }
}
