package com.drasaren.core.importer;

import com.drasaren.core.i18n.Messages;
import com.drasaren.core.model.Contact;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The concerns raised while one file is read: values in columns (or vCard properties) that
 * could not be imported, labels that could not be kept, and skipped cards.
 */
final class ImportState {

    /** Whether anything in the file could not be imported as it stands. */
    boolean hasIssue;
    /** Cards left out because they had no name, e-mail or phone but other values. */
    int skippedCards;
    /** Cards per column name; insertion order makes the first-seen column the file's reason. */
    private final Map<String, Integer> columns = new LinkedHashMap<>();
    private final Map<String, Integer> labels = new LinkedHashMap<>();

    void countColumn(String header) {
        hasIssue = true;
        columns.merge(header, 1, Integer::sum);
    }

    void countLabel(String label) {
        hasIssue = true;
        labels.merge(label, 1, Integer::sum);
    }

    /**
     * The result of a file whose {@code contacts} were read with this state, {@code charset} being
     * the guessed charset or null: both importers judge their files this way.
     */
    ImportResult toResult(List<Contact> contacts, String charset) {
        ImportResult result = new ImportResult();
        contacts.forEach(result::addContact);

        // Clean only when everything was recognised and nothing guesswork-y occurred.
        result.setClean(!hasIssue && !contacts.isEmpty() && charset == null);
        // A file whose charset had to be determined is kept, with the reason noted.
        if (charset != null && !contacts.isEmpty()) {
            result.recordReason("free.keep.charset", charset);
        }
        // ImportResult keeps only the first reason recorded, so the charset reason above takes
        // precedence over any reason recorded here.
        if (hasIssue) {
            reportTo(result);
        } else if (contacts.isEmpty()) {
            result.recordReason("free.keep.empty", null);
        }
        return result;
    }

    /** Adds a warning per concern, and records the file's reason: its first column, label, or the skipped cards. */
    private void reportTo(ImportResult result) {
        columns.forEach((column, count) -> result.addWarning(Messages.format("free.keep.column", column, count)));
        labels.forEach((label, count) -> result.addWarning(Messages.format("free.keep.label", label, count)));
        if (skippedCards > 0) {
            result.addWarning(Messages.format("free.keep.skipped", null, skippedCards));
        }
        if (!columns.isEmpty()) {
            Map.Entry<String, Integer> first = columns.entrySet().iterator().next();
            result.recordReasonOnce("free.keep.column", first.getKey(), first.getValue());
        } else if (!labels.isEmpty()) {
            Map.Entry<String, Integer> first = labels.entrySet().iterator().next();
            result.recordReasonOnce("free.keep.label", first.getKey(), first.getValue());
        } else {
            result.recordReasonOnce("free.keep.skipped", null, skippedCards);
        }
    }
}
