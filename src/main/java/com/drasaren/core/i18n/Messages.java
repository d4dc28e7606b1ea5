package com.drasaren.core.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The program's user-facing texts, read from the {@code messages} bundle beside this class.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.drasaren.core.i18n.messages");

    private Messages() {
    }

    /**
     * The text for {@code key} with {@code args} filled into its {@code {0}}, {@code {1}}, ...
     * placeholders. Every text goes through MessageFormat, so a literal apostrophe in the bundle
     * is written twice.
     */
    public static String format(String key, Object... args) {
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
