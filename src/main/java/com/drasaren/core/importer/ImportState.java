package com.drasaren.core.importer;

import com.drasaren.core.i18n.Messages;

import java.util.LinkedHashMap;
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

    /** Adds a warning per concern, and records the file's reason: its first column, label, or the skipped cards. */
    void reportTo(ImportResult result) {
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
