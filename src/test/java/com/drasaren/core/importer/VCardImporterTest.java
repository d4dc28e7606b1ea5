/*
 * Checks VCardImporter on vCard 2.1, 3.0 and 4.0 text as ImporterRegistry picks it. The tests
 * cover quoted-printable values with charsets and soft line breaks, escapes and folded lines,
 * grouped and unknown properties, and address types. They also cover photos given inline, by URI
 * or as a data URI. The last test checks that TextDecoder.readHead does not split a UTF-8
 * character.
 */
package com.drasaren.core.importer;

import com.drasaren.core.model.Contact;
import com.drasaren.core.model.PersonName;
import com.drasaren.core.model.Photo;
import com.drasaren.core.model.PostalAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class VCardImporterTest {

    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 and asserts the registry chose the vCard importer from the content
     * before importing.
     */
    private ImportResult load(String text) throws Exception {
        Path path = Files.writeString(dir.resolve("cards.vcf"), text);
        ImportFormat importer = new ImporterRegistry().findImporter(path);
        assertInstanceOf(VCardImporter.class, importer);
        return importer.importFile(path, null);
    }

    @Test
    void readsVersion21QuotedPrintable() throws Exception {
        // The N value is UTF-8 bytes in quoted-printable. The FN value is ISO-8859-1, uses a bare
        // QUOTED-PRINTABLE parameter, and continues onto the next line after a trailing "=". The
        // second card is written in lower case and has no FN, so its display name comes from N,
        // given name then family name.
        ImportResult result = load("""
                BEGIN:VCARD
                VERSION:2.1
                N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen;;;
                FN;CHARSET=ISO-8859-1;QUOTED-PRINTABLE:J=FCrgen =
                M=FCller
                TEL;HOME;VOICE:555-0100
                ADR;HOME:;;Hauptstr. 1;Berlin;;10115;DE
                END:VCARD
                begin:vcard
                N:Ek;Eva
                END:VCARD
                """);
        assertTrue(result.isClean());
        assertEquals(List.of(new Contact("Jürgen Müller", Set.of(), Set.of("555-0100"), "", "", "", null,
                List.of(new PostalAddress(Set.of("home"), "", "", "Hauptstr. 1", "Berlin", "", "10115", "DE")),
                "", Set.of(), null), new Contact("Eva Ek", Set.of(), Set.of(), "", "", "")), result.getContacts());
    }

    @Test
    void readsVersion30AsWrittenAndReportsUnknownProperty() throws Exception {
        // The photo data as it must read once the folded PHOTO line below is joined.
        String jpeg = "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAMCAgMCAgMDAwMEAwMEBQgFBQQEBQoHBwYIDAoMDAsKCwsNDhIQDQ4RDgsLEBYQ";
        // The item1. group prefix is dropped, and the \, \; and \n escapes are decoded. A folded
        // line continues after a leading space that is removed, so "oc" and "tets" join into one
        // word. The text is given CRLF line ends.
        ImportResult result = load("""
                BEGIN:VCARD
                VERSION:3.0
                FN:Ann Lee
                N:Lee;Ann;Marie\\, M.;;
                item1.EMAIL;TYPE=INTERNET:ann@x.org
                TEL:+1 555 0100
                UID:u-1
                ORG:A\\;B
                TITLE:Boss
                ADR;TYPE=home,work:;;1 Main St\\nApt 2;Springfield;IL;62701;USA
                ADR;TYPE=OTHER:PO 9;;;Shelbyville;;;
                NOTE:Tea\\, not coffee\\; a note long enough to be folded at seventy-five oc
                 tets
                URL:https://ann.example
                PHOTO;ENCODING=b;TYPE=JPEG:/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAAMCAgMCAgMDAwM
                 EAwMEBQgFBQQEBQoHBwYIDAoMDAsKCwsNDhIQDQ4RDgsLEBYQ
                X-SKYPE:ann.lee
                END:VCARD
                BEGIN:VCARD
                VERSION:3.0
                FN:Bo
                PHOTO;VALUE=uri:https://x.org/bo.jpg
                END:VCARD
                """.replace("\n", "\r\n"));
        // The X- property maps to no field, so the import is unclean and that property's name
        // becomes the reason value.
        assertFalse(result.isClean());
        assertEquals("free.keep.column", result.getReasonKey());
        assertEquals("X-SKYPE", result.getReasonValue());
        // TYPE=home,work gives two types, and TYPE=OTHER becomes "other". The photo given by URI
        // has no type, so Photo.fromUrl gets null.
        assertEquals(List.of(new Contact("Ann Lee", Set.of("ann@x.org"), Set.of("+1 555 0100"), "u-1", "A;B", "Boss",
                new PersonName("Lee", "Ann", "Marie, M.", "", ""),
                List.of(new PostalAddress(Set.of("home", "work"), "", "", "1 Main St\nApt 2", "Springfield", "IL",
                        "62701", "USA"), new PostalAddress(Set.of("other"), "PO 9", "", "", "Shelbyville", "", "", "")),
                "Tea, not coffee; a note long enough to be folded at seventy-five octets",
                Set.of("https://ann.example"), Photo.fromBase64("JPEG", jpeg)),
                new Contact("Bo", Set.of(), Set.of(), "", "", "", null, null, null, null,
                        Photo.fromUrl(null, "https://x.org/bo.jpg"))), result.getContacts());
    }

    @Test
    void readsVersion40DataUriPhoto() throws Exception {
        // The TEL value is a tel: URI with a quoted TYPE that holds a comma, and only the number
        // after "tel:" is kept. The media type of the PHOTO data URI becomes the photo type, in
        // upper case.
        ImportResult result = load("""
                BEGIN:VCARD
                VERSION:4.0
                FN:Cy Park
                TEL;VALUE=uri;TYPE="voice,cell":tel:+1-555-555-0100
                PHOTO:data:image/png;base64,iVBORw0KGgo=
                END:VCARD
                BEGIN:VCARD
                VERSION:4.0
                FN:Di Ng
                END:VCARD
                """);
        assertTrue(result.isClean());
        assertEquals(List.of(new Contact("Cy Park", Set.of(), Set.of("+1-555-555-0100"), "", "", "", null, null,
                null, null, Photo.fromBase64("PNG", "iVBORw0KGgo=")), new Contact("Di Ng", Set.of(), Set.of(), "", "",
                "")), result.getContacts());
    }

    @Test
    void headCutInsideACharacterStaysUtf8() throws Exception {
        // "FN:Zoë" is seven UTF-8 bytes, since ë takes two. Reading six bytes cuts into ë, and the
        // partial byte must be dropped rather than decoded.
        Path path = Files.writeString(dir.resolve("head.vcf"), "FN:Zoë");
        assertEquals("FN:Zo", TextDecoder.readHead(path, 6));
    }
}
