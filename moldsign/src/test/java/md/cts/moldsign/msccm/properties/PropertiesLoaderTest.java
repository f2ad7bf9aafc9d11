/*
 * Checks that, once Single.init() has run, the properties PropertiesLoader loads for Defaults give
 * Greeting the value hello.
 */
package md.cts.moldsign.msccm.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import md.gov.stisc.Single;

import org.junit.jupiter.api.Test;

class PropertiesLoaderTest {

    @Test
    void takesTheClassPathDefaultWhenTheAppDataFolderHasNoFile() {
        Single.init();
        assertEquals("hello", PropertiesLoader.getProperties("Defaults").getProperty("Greeting"));
    }
}
