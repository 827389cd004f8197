/*
 * Tests property loading from a classpath bundle: plain and list values, a system property that
 * switches to another bundle, and loading resource streams.
 */
package org.zenrofen.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

public class PropertyManagerTest {

    /**
     * Clears the system property and resets the bundle name, so later tests read the default
     * bundle again.
     */
    @After
    public void restoreDefaultBundle() {
        System.clearProperty("propfile.name");
        PropertyManager.setPropertyFile("JSOAPUnitProps");
    }

    @Test
    public void readsDefaultBundle() {
        PropertyManager manager = PropertyManager.getPropertyManager();
        assertEquals("http://localhost/service", manager.getProperty("endpoint"));
        assertArrayEquals(new String[] { "a", "b", "c" }, manager.getPropertyStringArray("names"));
    }

    @Test
    public void systemPropertyNamesAnotherBundle() {
        // The system property wins over the name passed in, so the manager reports OtherProps and
        // reads its endpoint.
        System.setProperty("propfile.name", "OtherProps");
        PropertyManager.setPropertyFile("JSOAPUnitProps");
        assertEquals("OtherProps", PropertyManager.getPropertyManager().getPropFileName());
        assertEquals("http://localhost/other", PropertyManager.getPropertyManager().getProperty("endpoint"));
    }

    @Test
    public void loadsClasspathResource() throws Exception {
        try (InputStream in = FileUtils.loadStream("JSOAPUnitProps.properties")) {
            assertNotNull(in);
        }
        // A missing resource gives null rather than an exception.
        assertNull(FileUtils.loadStream("missing.properties"));
    }
}
