package org.zenrofen.utilities;

import java.io.InputStream;

/**
 * A convenience class providing convenient file utility methods.
 * 
 */
public class FileUtils {

    protected FileUtils() {
        //uninstantiable class
    }

    /**
     * Load a file as a stream.
     */
    public static InputStream loadStream(final String filename) {
        // The name is resolved as a classpath resource, not a filesystem path; the result is null
        // when no resource matches.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
    }

}
