package com.drasaren.core.importer;

import java.nio.file.Path;
import java.util.List;

/**
 * Holds the importers and decides which one can read a given file.
 *
 * <p>The importers are tried in order and the first one that accepts the file
 * wins, so their relative order matters: vCard first, then CSV.</p>
 */
public final class ImporterRegistry {

    private final List<ImportFormat> importers;

    public ImporterRegistry() {
        // The vCard importer is tried before CSV.
        this(List.of(new VCardImporter(), new CsvImporter()));
    }

    public ImporterRegistry(List<ImportFormat> importers) {
        // The given list is held as passed, and its order decides which importer wins.
        this.importers = importers;
    }

    /** The first importer that can read {@code path}, or {@code null} if none can. */
    public ImportFormat findImporter(Path path) {
        // An exception from canHandle counts as a decline.
        for (ImportFormat importer : importers) {
            try {
                if (importer.canHandle(path)) {
                    return importer;
                }
            } catch (Exception e) {
                // canHandle should not throw; if it does, try the next importer.
            }
        }
        // null means no importer accepted the file.
        return null;
    }

    public List<ImportFormat> getImporters() {
        return importers;
    }
}
