package com.drasaren.core.importer;

import com.drasaren.core.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of importing one file: the contacts it yielded, its warnings,
 * whether the file is clean, and a coded reason for any concern.
 */
public final class ImportResult {

    private final List<Contact> contacts = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    /**
     * A result is not clean until setClean is called.
     */
    private boolean clean;
    /** The reason the review needs for this file (its first concern), or {@code null}. */
    private String reasonKey;
    private String reasonValue;
    private int reasonCount;

    /** Adds a contact, skipping empty ones. */
    public void addContact(Contact contact) {
        // Empty contacts are dropped without a warning.
        if (!contact.isEmpty()) {
            contacts.add(contact);
        }
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<Contact> getContacts() {
        // This returns the live list, so changes made by a caller show up in this result.
        return contacts;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /** True when the file imported with nothing to correct - its whole content was read unambiguously. */
    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    /** Records why this file needs review. Only the first reason for a file is kept. */
    public void recordReason(String key, String value) {
        recordReasonOnce(key, value, 0);
    }

    /** Records the first review reason plus a numeric count needed to localize it. */
    public void recordReasonOnce(String key, String value, int count) {
        // The first reason wins. Later calls are ignored even when they carry a different key or
        // count.
        if (reasonKey == null) {
            reasonKey = key;
            reasonValue = value;
            reasonCount = count;
        }
    }

    /** The count for a {@code free.keep.*} reason, or 0. */
    public int getReasonCount() {
        return reasonCount;
    }

    /** The coded reason for review, or {@code null} if none was recorded. */
    public String getReasonKey() {
        return reasonKey;
    }

    public String getReasonValue() {
        return reasonValue;
    }

    /** Merges another result's contacts and warnings into this one. */
    public void merge(ImportResult other) {
        // Only contacts and warnings are merged; this result keeps its own clean flag and reason.
        contacts.addAll(other.contacts);
        warnings.addAll(other.warnings);
    }
}
