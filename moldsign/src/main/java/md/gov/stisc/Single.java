package md.gov.stisc;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's data folder.
 */
public final class Single {

    private static final Logger logger = LoggerFactory.getLogger(Single.class);

    /**
     * The folder where the settings ({@code <category>.properties}) are kept.
     */
    public static String appDataDirectory;

    private Single() {
    }

    /**
     * Sets and creates the data folder: {@code moldsign.appdata} if given, else ~/.moldsign.
     */
    public static void init() {
        appDataDirectory = System.getProperty("moldsign.appdata", System.getProperty("user.home") + File.separator + ".moldsign");
        if (!new File(appDataDirectory).mkdirs()) {
            logger.info("data folder {}", appDataDirectory);
        }
    }
}
