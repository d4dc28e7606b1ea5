package com.drasaren.core.license;

import java.util.Map;

/**
 * The names shown for the module codes of a license's entitlements.
 */
public final class LicenseLabels {

    private static final Map<String, String> LABELS = Map.of("CON", "Contacts", "EML", "E-mail");

    private LicenseLabels() {
    }

    /** The label of {@code code}, or the code itself when it has none. */
    public static String label(String code) {
        return LABELS.getOrDefault(code, code);
    }
}
