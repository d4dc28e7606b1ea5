/*
 * Drives ArchiveImporter end to end in a temporary folder. Each test writes source files under
 * "in", runs an import into "out", and reads "out/contacts.vcf" back through VCardImporter to
 * compare people by name, e-mails and phones. The tests cover mixed sources (vCard, CSV, a zip
 * holding a vCard, a broken zip and a plain text file), and cards that share an e-mail or phone
 * with someone already in the archive. They also cover a second run, which must leave the archive
 * unchanged byte for byte, and a write-and-read round trip of VCardWriter.
 */
package com.drasaren.core.archive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drasaren.core.importer.ImportResult;
import com.drasaren.core.importer.VCardImporter;
import com.drasaren.core.model.Contact;
import com.drasaren.core.model.PersonName;
import com.drasaren.core.model.Photo;
import com.drasaren.core.model.PostalAddress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveImporterTest {

    @TempDir
    Path dir;

    /**
     * Collects each status line the importer reports, in order, for one test.
     */
    private final List<String> status = new ArrayList<>();

    /**
     * One vCard 3.0 text with \n line ends; line is one extra property line, such as EMAIL or TEL.
     */
    private static String card(String fn, String line) {
        return "BEGIN:VCARD\nVERSION:3.0\nFN:%s\n%s\nEND:VCARD\n".formatted(fn, line);
    }

    private void source(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve("in"));
        Files.writeString(dir.resolve("in").resolve(name), text);
    }

    private ArchiveImporter.ImportSummary run() throws Exception {
        // Always reads "in" and writes "out", so a second call in the same test imports the same
        // sources into the archive the first call left.
        return new ArchiveImporter().importArchive(List.of(dir.resolve("in")), dir.resolve("out"), status::add);
    }

    private List<String> people() throws Exception {
        // Each person is rendered as the display name followed by the e-mail set and the phone
        // set, so a card with only a phone ends in "[]" and then the phone in brackets.
        return new VCardImporter().importFile(dir.resolve("out/contacts.vcf"), null).getContacts().stream()
                .map(c -> c.displayName() + c.emails() + c.phones()).toList();
    }

    @Test
    void importsEveryReadableSourceKeepsUncleanFilesAndAddsNothingOnASecondRun() throws Exception {
        source("a.vcf", card("Ann Lee", "EMAIL:ann@example.com") + card("Bob Ray", "TEL:+1 555 123 4567"));
        // The first row's upper-case e-mail must match the vCard person with the same address. The
        // "Pet" column maps to no contact field, so this file is not clean.
        source("b.csv", """
                Name,E-mail 1 - Value,Pet
                Ann Lee,ANN@example.com,
                Cara Diaz,cara@example.com,cat
                """);
        // Neither of these two files can be imported; the card inside c.zip, written below, can.
        source("broken.zip", "not a zip");
        source("notes.txt", "not a contact export");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("in/c.zip")))) {
            zip.putNextEntry(new ZipEntry("d.vcf"));
            zip.write(card("Dan Fox", "EMAIL:dan@example.com").getBytes(UTF_8));
        }

        // The counts are compared as one record. They fit five cards from three readable sources
        // giving four people, with one card joined to an existing person and one file kept.
        assertEquals(new ArchiveImporter.ImportSummary(5, 3, 4, 4, 1, 1), run());
        // The joined person keeps the lower-case address, so matching ignores case.
        assertEquals(List.of("Ann Lee[ann@example.com][]", "Bob Ray[][+1 555 123 4567]",
                "Cara Diaz[cara@example.com][]", "Dan Fox[dan@example.com][]"), people());
        // The status line is indented four spaces and counts the one row where Pet has a value.
        assertTrue(status.contains("    Column \"Pet\" holds values that could not be imported (1 card(s))."));
        // A source that did not import cleanly is copied under out/kept.
        assertTrue(Files.exists(dir.resolve("out/kept/b.csv")));
        String archive = Files.readString(dir.resolve("out/contacts.vcf"));

        // On the second run every card matches someone already archived. The fourth count falls to
        // 0 and the fifth rises to 5, and the archive text must stay the same.
        assertEquals(new ArchiveImporter.ImportSummary(5, 3, 4, 0, 5, 1), run());
        assertEquals(archive, Files.readString(dir.resolve("out/contacts.vcf")));
        // A second kept copy with the same name gets a "-2" suffix instead of overwriting the
        // first.
        assertTrue(Files.exists(dir.resolve("out/kept/b-2.csv")));
    }

    @Test
    void aSharedEmailOrPhoneJoinsThePersonInTheArchiveAndNoneAdds() throws Exception {
        // Seeds an archive before the import, so the new cards are matched against it.
        Files.createDirectories(dir.resolve("out"));
        Files.writeString(dir.resolve("out/contacts.vcf"),
                card("Ann", "EMAIL:ann@example.com") + card("Bob", "TEL:+1 555 123 4567"));
        // An upper-case e-mail, and a phone written without country code and with punctuation,
        // must match the seeded cards. Only the third card is new.
        source("new.vcf", card("Ann Lee", "EMAIL:ANN@example.com") + card("Bobby", "TEL:(555) 123-4567")
                + card("Eve", "EMAIL:eve@example.com"));

        assertEquals(new ArchiveImporter.ImportSummary(3, 1, 3, 1, 2, 0), run());
        // Joined people take the new card's name but keep the phone as the archive wrote it.
        assertEquals(List.of("Ann Lee[ann@example.com][]", "Bobby[][+1 555 123 4567]", "Eve[eve@example.com][]"),
                people());
    }

    @Test
    void contactsVcfReadsBackIntoEqualContacts() throws Exception {
        // These values stress escaping and folding. They include semicolons, commas, a backslash
        // and newlines in text fields, non-ASCII letters, an emoji, a note long enough to fold
        // several times, and a 120-byte photo.
        Contact full = new Contact("Zoë Ünal", Set.of("zoe@example.com"), Set.of("+46 70 123 45 67"), "uid-1",
                "Acme; Research, Inc.", "Chief \\ Tester", new PersonName("Ünal", "Zoë", "A,B", "Dr.", "PhD"),
                List.of(new PostalAddress(Set.of("home", "work"), "", "c/o Lee", "1 Main St\nApt 2", "Malmö", "",
                        "211 20", "Sweden")),
                "Line one; with, marks\nLine two " + "ünïcödé ".repeat(20) + "😀", Set.of("https://example.com/a,b"),
                Photo.fromBase64("image/png", Base64.getEncoder().encodeToString(new byte[120])));
        // A second contact with empty fields, a null name and null address types, and a photo
        // given by URL.
        Contact linked = new Contact("Li Wei", Set.of(), Set.of("5551234"), "", "", "", null,
                List.of(new PostalAddress(null, "", "", "Ring 1", "Beijing", "", "", "")), "", Set.of(),
                Photo.fromUrl("JPEG", "https://example.com/li.jpg"));
        Path file = dir.resolve("contacts.vcf");

        VCardWriter.write(List.of(full, linked), file);

        ImportResult read = new VCardImporter().importFile(file, null);
        assertTrue(read.isClean());
        assertEquals(List.of(full, linked), read.getContacts());
        String text = Files.readString(file);
        // Every line ends in CRLF and no bare LF remains.
        assertTrue(text.endsWith("\r\n") && !text.replace("\r\n", "").contains("\n"));
        for (String line : text.split("\r\n")) {
            // Line length is checked in UTF-8 bytes, so multi-byte characters count by their
            // encoded size.
            assertTrue(line.getBytes(UTF_8).length <= 75, line);
        }
    }
}
