package com.drasaren.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A structured postal address (vCard {@code ADR}).
 *
 * <p>All parts may be empty; the {@code types} (HOME, WORK, ...) describe how
 * the address is filed. {@code key()} is a normalized identity used to merge
 * identical addresses when folding duplicates.
 */
public record PostalAddress(
        Set<String> types,
        String poBox,
        String extended,
        String street,
        String locality,
        String region,
        String postalCode,
        String country) {

    /**
     * Every part is normalized here, so key() and equals() see the same form for any input. Null
     * parts become "".
     */
    public PostalAddress {
        poBox = normalize(poBox);
        extended = normalize(extended);
        street = normalize(street);
        locality = normalize(locality);
        region = normalize(region);
        postalCode = normalize(postalCode);
        country = normalize(country);

        Set<String> normalized = new LinkedHashSet<>();
        if (types != null) {
            for (String t : types) {
                String type = t == null ? "" : t.strip().toLowerCase(Locale.ROOT);
                // PREF is a preference marker, not a category; drop it from the type set.
                if (!type.isEmpty() && !type.equals("pref")) {
                    normalized.add(type);
                }
            }
        }
        // Types keep their first-seen order and cannot be changed after construction.
        types = Collections.unmodifiableSet(normalized);
    }

    private static String normalize(String s) {
        // Line endings are unified, so "a\r\nb", "a\rb" and "a\nb" all store as "a\nb" and fold
        // together.
        return s == null ? ""
                : s.strip().replace("\r\n", "\n").replace('\r', '\n');
    }

    /** The seven components in fixed ADR order: po-box, extended, street, locality, region, code, country. */
    public List<String> toList() {
        return List.of(poBox, extended, street, locality, region, postalCode, country);
    }

    public boolean isBlank() {
        return toList().stream().allMatch(String::isEmpty);
    }

    /** Stable identity for de-duplication / folding, ignoring type labels and case. */
    public String key() {
        List<String> parts = new ArrayList<>();
        for (String p : toList()) {
            // Any whitespace run, newlines included, becomes one space. For example, "Main  St"
            // and "main\nst" both give "main st".
            parts.add(p.toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
        }
        // Empty parts keep their slot, so there are always six separators. A street-only address
        // and a locality-only address with the same text cannot collide.
        return String.join(";", parts);
    }

    /** Returns this address with {@code extra} added to its type set (for folding duplicates). */
    public PostalAddress withTypes(Set<String> extra) {
        Set<String> merged = new LinkedHashSet<>(types);
        merged.addAll(extra);
        // The merged set goes back through the constructor, so types from extra are lower-cased
        // and "pref" is dropped again.
        return new PostalAddress(merged, poBox, extended, street, locality, region, postalCode, country);
    }
}
