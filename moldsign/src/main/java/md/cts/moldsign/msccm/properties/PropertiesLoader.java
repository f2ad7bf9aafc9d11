/*
 * Supplies java.util.Properties by category name, loading each from "<category>.properties" in the
 * application data directory or, if that file can't be used, from a bundled default on the
 * classpath. A static instance, created on first use, holds the folder and a per-category cache,
 * so getProperties reads a category once and afterwards returns that same mutable Properties
 * object. The private setProperty reads the category again into its cached object, sets one key
 * and writes the whole set back to the user file.
 */
package md.cts.moldsign.msccm.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertiesLoader {
    
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);
    
    /**
     * Shared instance, created on first use by getProperties or setProperty; reloadProps reads
     * this field directly, so it must be set before that call.
     */
    private static PropertiesLoader instance;
    
    // Loaded properties, cached by category
    private final Map<String, Properties> propertiesMap = new HashMap<>();
    
    /**
     * Stays null when the application data directory is absent, unreadable or not a directory;
     * both stream methods then skip the file system.
     */
    private File propertiesFolder = null;
    
    public PropertiesLoader() {
        File folder = new File(Single.appDataDirectory);
        if (folder.exists() && folder.canRead() && folder.isDirectory()) {
            this.propertiesFolder = folder;
        }
    }
    
    /**
     * Returns an empty Properties when no stream is found; if loading fails midway, the error is
     * logged and keys read before the failure stay in the result.
     */
    private static Properties reloadProps(String propsCategory) {
        Properties props = new Properties();
        InputStream propsStream = instance.getPropertiesStream(propsCategory);
        if (propsStream != null) {
            try {
                props.load(propsStream);
            } catch (IOException ex) {
                logger.error("", ex);
            }
            // Closed after the load attempt whether or not it succeeded, since the stream was
            // opened here.
            try {
                propsStream.close();
            } catch (IOException ex) {
                logger.error("", ex);
            }
        }
        return props;
    }
    
    public static Properties getProperties(String propsCategory) {
        if (instance == null) { instance = new PropertiesLoader(); }
        
        // An empty Properties is cached like any other result, so a category missing at first
        // lookup stays empty for the life of the instance.
        if (instance.getPropertiesMap().containsKey(propsCategory)) {
            return instance.getPropertiesMap().get(propsCategory);
        } else {
            Properties props = reloadProps(propsCategory);
            instance.getPropertiesMap().put(propsCategory, props);
            return props;
        }
    }
    
    private static void setProperty(String propsCategory,
                                    String propsName,
                                    String propsValue) {
        if (instance == null) { instance = new PropertiesLoader(); }
        Properties props = instance.getPropertiesMap().get(propsCategory);
        OutputStream propsStream = null;
        // The category is read from its source again before the change, so keys from the file are
        // merged into the cached object and store then rewrites the file with the merged set.
        try {
            InputStream propsInStream = instance.getPropertiesStream(propsCategory);
            props.load(propsInStream);
            propsInStream.close();
            propsStream = instance.getPropertiesOutputStream(propsCategory);
            props.setProperty(propsName, propsValue);
            props.store(propsStream, null);
        } catch(IOException ex) {
            logger.error("", ex);
        } finally {
            try {
                if (propsStream != null) {
                    propsStream.close();
                }
            } catch (IOException ex) {
                logger.error("", ex);
            }
            
        }
    }
    
    /**
     * Example: for category "app" it tries <appData>/app.properties first and otherwise
     * md/cts/moldsign/default_properties/app.properties through the system class loader, returning
     * null if neither exists; the caller must close the stream.
     */
    public InputStream getPropertiesStream(String propsCategory){
        InputStream stream = null;
        if (this.propertiesFolder != null) {
            File propsFile = new File(this.propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileInputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    logger.error("", ex);
                }
            }
        }
        if (stream == null) {
            stream = ClassLoader.getSystemResourceAsStream(
                    "md/cts/moldsign/default_properties/" + propsCategory + ".properties");
        }
        return stream;
    }
    
    /**
     * Opens only a file that already exists in the user folder, and FileOutputStream truncates it;
     * when the folder or file is missing it throws an IOException with no message instead of
     * falling back to the classpath, so bundled defaults are never written.
     */
    public OutputStream getPropertiesOutputStream(String propsCategory) throws IOException{
        OutputStream stream = null;
        if (this.propertiesFolder != null) {
            File propsFile = new File(this.propertiesFolder, propsCategory + ".properties");
            if (propsFile.exists() && propsFile.canRead() && propsFile.isFile()) {
                try {
                    stream = new FileOutputStream(propsFile);
                } catch (FileNotFoundException ex) {
                    logger.error("", ex);
                }
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }
    
    /**
     * @return the propertiesMap
     */
    public Map<String, Properties> getPropertiesMap() {
        return propertiesMap;
    }
}
