/*
 * Wraps a locale's resource bundle to give display texts. Every constructor resolves a locale
 * through ResourcesUtil, by call, by user or directly, and loads that bundle once into the final
 * field. A lookup of a missing key never throws: it logs a warning and hands back the key itself.
 * The formatted variant turns each value into its String form before MessageFormat runs, so no
 * number or date formatting is applied.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The texts in the language of a call, a user or a locale; a key without a text reads as the key.
 */
public class SDResourceBundle {

    private static Logger logger = Logger.getLogger(SDResourceBundle.class.getName());
    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this(ResourcesUtil.getInstance().getLocale(request));
    }

    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public SDResourceBundle(Locale locale) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(ResourcesUtil.DEFAULT_LOCALE);
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            logger.log(Level.WARNING, "No text for the key {0}", key);
            return key;
        }
    }

    /** The text with {0}, {1}, ... replaced by the values, each written as plain text. */
    public String getString(String key, Object[] values) {
        // Null values give an empty argument array, and MessageFormat then leaves placeholders
        // such as {0} as written; for example, the Integer 1234 is passed as "1234" and not the
        // grouped "1,234".
        Object[] texts = new Object[values == null ? 0 : values.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(values[i]);
        }
        return MessageFormat.format(getString(key), texts);
    }
}
