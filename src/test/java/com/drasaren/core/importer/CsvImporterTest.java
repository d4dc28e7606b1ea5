/*
 * Checks CsvImporter as ImporterRegistry picks it from a file's content. The tests cover mapping
 * two column layouts onto Contact fields, and the warnings and reason fields left by columns and
 * rows that cannot be imported. They also cover charset detection with and without a byte-order
 * mark, and files the registry declines because they hold no contacts. Each load writes bytes to a
 * temporary file, asserts the registry chose CsvImporter, and imports the file.
 */
package com.drasaren.core.importer;

import com.drasaren.core.i18n.Messages;
import com.drasaren.core.model.Contact;
import com.drasaren.core.model.PersonName;
import com.drasaren.core.model.PostalAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CsvImporterTest {

    @TempDir
    Path dir;

    /**
     * The byte form lets a test write text in a charset other than UTF-8; the string form below is
     * its UTF-8 shortcut.
     */
    private ImportResult load(String name, byte[] bytes) throws Exception {
        Path path = Files.write(dir.resolve(name), bytes);
        ImportFormat importer = new ImporterRegistry().findImporter(path);
        assertInstanceOf(CsvImporter.class, importer);
        return importer.importFile(path, null);
    }

    private ImportResult load(String name, String text) throws Exception {
        return load(name, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsGoogleAndOutlookTablesIntoTheirFields() throws Exception {
        // Cells holding " ::: " carry several values of one kind, and these become set members.
        // The address type cell "Home" becomes the type "home".
        ImportResult google = load("google.csv", """
                Name,Given Name,Additional Name,Family Name,Name Prefix,Name Suffix,E-mail 1 - Value,\
                Phone 1 - Value,Address 1 - Type,Address 1 - Street,Address 1 - City,Address 1 - Postal Code,\
                Organization 1 - Name,Organization 1 - Title,Website 1 - Value,Notes
                Ann Lee,Ann,Marie,Lee,Dr.,PhD,ann@x.org ::: ann@y.com,555-0100-1 ::: 555-0199-2,Home,\
                1 Main St,Springfield,62701,Acme,Engineer,https://ann.example,Likes tea
                Bo Ek,,,,,,bo@x.org,,,,,,,,,
                """);
        assertTrue(google.isClean());
        // The second row has only a name and an e-mail, so it must equal a contact built with the
        // six-argument constructor.
        assertEquals(List.of(new Contact("Ann Lee", Set.of("ann@x.org", "ann@y.com"),
                Set.of("555-0100-1", "555-0199-2"), "", "Acme", "Engineer",
                new PersonName("Lee", "Ann", "Marie", "Dr.", "PhD"),
                List.of(new PostalAddress(Set.of("home"), "", "", "1 Main St", "Springfield", "", "62701", "")),
                "Likes tea", Set.of("https://ann.example"), null),
                new Contact("Bo Ek", Set.of("bo@x.org"), Set.of(), "", "", "")), google.getContacts());

        // A layout with separate name parts, where the display name joins first, middle and last
        // names and leaves out title and suffix. Business address columns give an address typed
        // "work".
        ImportResult outlook = load("outlook.csv", """
                First Name,Middle Name,Last Name,Title,Suffix,Company,Job Title,E-mail Address,\
                Mobile Phone,Business Street,Business City,Business State,Business Country/Region,Web Page,Notes
                Bob,J,Stone,Mr.,Jr.,Initech,Manager,bob@i.com ::: bob@h.net,555-123-4567 ::: 555-987-6543,\
                1 Loop Rd,Austin,TX,US,initech.com/bob,
                Cy,,,,,,,cy@i.com,,,,,,,
                """);
        assertTrue(outlook.isClean());
        assertEquals(List.of(new Contact("Bob J Stone", Set.of("bob@i.com", "bob@h.net"),
                Set.of("555-123-4567", "555-987-6543"), "", "Initech", "Manager",
                new PersonName("Stone", "Bob", "J", "Mr.", "Jr."),
                List.of(new PostalAddress(Set.of("work"), "", "", "1 Loop Rd", "Austin", "TX", "", "US")),
                "", Set.of("initech.com/bob"), null),
                new Contact("Cy", Set.of("cy@i.com"), Set.of(), "", "", "")), outlook.getContacts());
    }

    @Test
    void reportsUnknownColumnAndSkippedNamelessRow() throws Exception {
        // Only one row has a Shoe Size value, so the column warning counts 1. The row with no name
        // and only a note is skipped and counted.
        ImportResult result = load("shoes.csv", """
                Name,E-mail 1 - Value,Notes,Shoe Size
                Ann,a@x.org,,42
                Bea,b@x.org,,
                ,,only a note,
                """);
        assertFalse(result.isClean());
        // Two contacts remain from the three data rows.
        assertEquals(2, result.getContacts().size());
        // The column warning comes before the skipped-row warning, and the skipped message is
        // formatted with a null value.
        assertEquals(List.of(Messages.format("free.keep.column", "Shoe Size", 1),
                Messages.format("free.keep.skipped", null, 1)), result.getWarnings());
        // The reason fields hold the first warning's key, value and count.
        assertEquals(List.of("free.keep.column", "Shoe Size", 1),
                List.of(result.getReasonKey(), result.getReasonValue(), result.getReasonCount()));
    }

    @Test
    void readsWindows1252AndReportsTheGuess() throws Exception {
        // In windows-1252, é, ü and ë are single bytes that are not valid UTF-8, so the importer
        // has to guess the charset.
        ImportResult result = load("old.csv", "Name,Email\nJosé Müller,j@x.org\nZoë,z@x.org\n"
                .getBytes(Charset.forName("windows-1252")));
        // A guessed charset makes the import unclean even though every row reads correctly.
        assertFalse(result.isClean());
        assertEquals("José Müller", result.getContacts().get(0).displayName());
        assertEquals("free.keep.charset", result.getReasonKey());
        assertEquals("windows-1252", result.getReasonValue());
    }

    @Test
    void readsByteOrderMarkedText() throws Exception {
        String csv = "Name,Email\nZoë,z@x.org\nBo,b@x.org\n";
        // Three encodings are tried: UTF-8 with a byte-order mark, UTF-16LE with one, and Java's
        // UTF-16 charset, which writes its own big-endian byte-order mark.
        byte[][] files = {("\uFEFF" + csv).getBytes(StandardCharsets.UTF_8),
                ("\uFEFF" + csv).getBytes(StandardCharsets.UTF_16LE), csv.getBytes(StandardCharsets.UTF_16)};
        for (byte[] bytes : files) {
            // Each pass overwrites the same file name.
            ImportResult result = load("bom.csv", bytes);
            // A charset named by its byte-order mark is not a guess, so each result is clean.
            assertTrue(result.isClean());
            assertEquals("Zoë", result.getContacts().get(0).displayName());
        }
    }

    @Test
    void declinesFilesThatAreNoContacts() throws Exception {
        // One CSV without contact columns and one .vcf without vCard content. The registry returns
        // null for both, so a file's extension alone does not choose an importer.
        Path table = Files.writeString(dir.resolve("sales.csv"), "Year,Revenue\n2020,5\n");
        Path notes = Files.writeString(dir.resolve("notes.vcf"), "just some notes\n");
        assertNull(new ImporterRegistry().findImporter(table));
        assertNull(new ImporterRegistry().findImporter(notes));
    }
}
