package com.drasaren.core.importer;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * One kind of contact export that can be read into contacts.
 */
public interface ImportFormat {

    /** The format's name, as shown to the user. */
    String getDisplayName();

    /** Whether this format reads {@code path}; false for a file it cannot read. */
    boolean canHandle(Path path);

    /** Reads {@code path}, reporting a one-line summary to {@code status} when it is not null. */
    ImportResult importFile(Path path, Consumer<String> status) throws Exception;
}
