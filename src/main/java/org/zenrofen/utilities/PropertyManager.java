package org.zenrofen.utilities;

import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a simple singleton wrapper around a java ResourceBundle.
 * 
 */
public class PropertyManager {

    /** logging variable. */
    private static final Log log = LogFactory.getLog(PropertyManager.class);

    /**
     * Private variable that is also the name of the default properties file that
     * will be accessed.
     */
    private static String kConfigFileName = "JSOAPUnitProps";

    /** PropertyManager Singleton instance. */
    private static PropertyManager propertyManager;

    /**
     * Name of the configuration property file that is being used. It can be
     * overridden via the <code>propfile.name</code> system property.
     */
    private static String propFileName;

    /** The java ResourceBundle containing the config parameters. */
    private static ResourceBundle properties;

    /**
     * Private constructor to enforce singleton pattern.
     */
    private PropertyManager() {
        // A file set through setPropertyFile before the first getPropertyManager call is replaced
        // here by the default name.
        setPropertyFile(kConfigFileName);
    }

    /**
     * Create new property manager. Or, retrieve existing property manager
     * instance.
     * 
     * @return new property manager
     */
    public static synchronized PropertyManager getPropertyManager() {
        if (propertyManager == null) {
            propertyManager = new PropertyManager();
        }
        return propertyManager;

    }

    /**
     * Set PropertyFile as well as populate <code>properties</code>.
     * 
     * @param configFile
     *            property file name
     */
    public static synchronized void setPropertyFile(String configFile) {
        // Set the file name from the given name
        propFileName = configFile;

        // Get the property file system property (if any).
        // If not null, then set propFileName to this
        Properties props = System.getProperties();
        // When propfile.name is set, it overrides the argument on every call.
        String propFileNameFromSystemProperty = props.getProperty("propfile.name");
        if (propFileNameFromSystemProperty != null) {
            propFileName = propFileNameFromSystemProperty;
        }

        // A missing bundle is only logged. The previous bundle stays loaded, or stays null if none
        // loaded, and then the getters throw NullPointerException.
        try {
            properties = ResourceBundle.getBundle(propFileName);
        } catch (MissingResourceException e) {
            log.warn(new StringBuilder("Can't find:  ").append(propFileName).append("  file.  Is it in the classpath? \n")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Get property value.
     * 
     * @param key
     *            property name you want to get
     * @return property value as String
     */
    public String getProperty(String key) {
        // An unknown key throws MissingResourceException rather than returning null.
        return properties.getString(key);
    }

    /**
     * Get property value as String array.
     * 
     * @param key
     *            property name you want to get
     * @return property value as String array
     */
    public String[] getPropertyStringArray(String key) {
        String clString = properties.getString(key);
        // Entries are not trimmed and trailing empty ones are dropped, so "a, b," gives ["a", "
        // b"].
        return clString.split(",");
    }

    /** Destroy property manager. */
    protected static void resetPropertyManager() {
        // The loaded bundle is kept until the next getPropertyManager call reloads it.
        propertyManager = null;
    }

    /**
     * @return property file name
     */
    public String getPropFileName() {
        return propFileName;
    }

}
