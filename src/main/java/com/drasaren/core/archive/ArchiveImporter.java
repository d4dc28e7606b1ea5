package com.drasaren.core.archive;

import com.drasaren.core.i18n.Messages;
import com.drasaren.core.importer.ImportFormat;
import com.drasaren.core.importer.ImportResult;
import com.drasaren.core.importer.ImporterRegistry;
import com.drasaren.core.importer.VCardImporter;
import com.drasaren.core.model.Contact;
import com.drasaren.core.scan.ArchiveScanner;

import java.io.Console;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Merges contact exports (files, folders and archives of them) into one de-duplicated address
 * book, {@code <output-dir>/contacts.vcf}.
 */
public final class ArchiveImporter {

    /**
     * The figures of one import: contacts and files read, people written, and how the contacts
     * read were placed (new person or merged into one), plus the sources that could not be read.
     */
    public record ImportSummary(int contactsRead, int sourcesRead, int people, int added, int merged,
                                int errors) {
    }

    /**
     * Scans {@code sources}, reads every file an importer takes, merges the contacts into the
     * people already in {@code outputDir/contacts.vcf} and writes that file again. Progress and
     * problems go to {@code status}; files that need review are copied to {@code outputDir/kept}.
     */
    public ImportSummary importArchive(List<Path> sources, Path outputDir, Consumer<String> status)
            throws Exception {
        Path archiveFile = outputDir.resolve("contacts.vcf");
        List<Contact> people = new ArrayList<>();
        if (Files.isRegularFile(archiveFile)) {
            people.addAll(new VCardImporter().importFile(archiveFile, null).getContacts());
        }
        // Each identity key points at the first person holding it, so a contact joins the
        // earliest match even when a later person gained the key first.
        Map<String, Integer> index = new HashMap<>();
        for (int i = 0; i < people.size(); i++) {
            indexPerson(index, people.get(i), i);
        }

        ArchiveScanner.cleanupStaleTempDirs();
        ImporterRegistry registry = new ImporterRegistry();
        ArchiveScanner scanner = new ArchiveScanner(file -> registry.findImporter(file) != null, status)
                .setPasswordProvider(ArchiveImporter::askPassword);
        int contactsRead = 0;
        int sourcesRead = 0;
        int added = 0;
        int merged = 0;
        int errors = 0;
        ArchiveScanner.ScanResult scan = scanner.scan(sources);
        try {
            for (Path file : scan.files()) {
                ImportFormat importer = registry.findImporter(file);
                if (importer == null) {
                    continue;
                }
                ImportResult result;
                try {
                    result = importer.importFile(file, status);
                } catch (Exception error) {
                    status.accept("  Could not read " + file.getFileName() + ": " + error.getMessage());
                    errors++;
                    continue;
                }
                sourcesRead++;
                result.getWarnings().forEach(warning -> status.accept("  " + warning));
                if (!result.isClean()) {
                    // The copy is taken now because files unpacked from archives vanish with the
                    // scan's temp folder.
                    Path kept = keep(file, outputDir.resolve("kept"));
                    status.accept("  Kept " + file.getFileName() + " for review as " + kept);
                    if (result.getReasonKey() != null) {
                        status.accept("    " + Messages.format(result.getReasonKey(),
                                result.getReasonValue(), result.getReasonCount()));
                    }
                }
                for (Contact contact : result.getContacts()) {
                    contactsRead++;
                    Integer match = contact.indexKeys().stream().map(index::get)
                            .filter(i -> i != null).min(Integer::compare).orElse(null);
                    if (match == null) {
                        people.add(contact);
                        indexPerson(index, contact, people.size() - 1);
                        added++;
                    } else {
                        Contact person = people.get(match).merge(contact);
                        people.set(match, person);
                        indexPerson(index, person, match);
                        merged++;
                    }
                }
            }
            for (Map.Entry<Path, String> archive : scanner.getStatuses().entrySet()) {
                status.accept("  " + archive.getKey() + ": "
                        + (ArchiveScanner.LOCKED_STATUS.equals(archive.getValue())
                        ? "locked, not read" : "could not be read in full"));
                errors++;
            }
        } finally {
            scan.cleanup();
        }
        if (!scanner.summary().isEmpty()) {
            status.accept(scanner.summary());
        }

        Files.createDirectories(outputDir);
        VCardWriter.write(people, archiveFile);
        return new ImportSummary(contactsRead, sourcesRead, people.size(), added, merged, errors);
    }

    private static void indexPerson(Map<String, Integer> index, Contact person, int position) {
        for (String key : person.indexKeys()) {
            index.merge(key, position, Math::min);
        }
    }

    /** Copies {@code file} into {@code keptDir}, numbering the copy when its name is taken. */
    private static Path keep(Path file, Path keptDir) throws IOException {
        Files.createDirectories(keptDir);
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        Path target = keptDir.resolve(name);
        for (int n = 2; Files.exists(target); n++) {
            target = keptDir.resolve(base + "-" + n + extension);
        }
        return Files.copy(file, target);
    }

    /** Asks on the console; without one (a pipe, a test) the archive stays locked. */
    private static char[] askPassword(Path archive, boolean wrong) {
        Console console = System.console();
        if (console == null) {
            return null;
        }
        return console.readPassword("%sPassword for %s (Enter to skip): ",
                wrong ? "Wrong password. " : "", archive.getFileName());
    }
}
