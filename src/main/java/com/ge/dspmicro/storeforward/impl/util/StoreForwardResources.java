package com.ge.dspmicro.storeforward.impl.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of the store-and-forward service, read from the messages resource bundle beside this class.
 */
public class StoreForwardResources {

    private static final StoreForwardResources _instance = new StoreForwardResources();

    /**
     * Loaded once, when the class initializes, for the JVM default locale; if the bundle cannot be
     * found, getBundle throws MissingResourceException and the class fails to initialize.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.storeforward.impl.util.messages",
            Locale.getDefault(), StoreForwardResources.class.getClassLoader());

    /**
     * @return the shared instance
     */
    public static StoreForwardResources getInstance() {
        return _instance;
    }

    /**
     * Formats the message of a key with its arguments.
     *
     * @param key the message key
     * @param args the arguments of the message
     * @return the formatted message
     */
    public String getString(String key, Object... args) {
        // An unknown key throws MissingResourceException. In a MessageFormat pattern a single
        // quote starts a quoted section, so a literal quote must be written twice.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
