package com.drasaren.core.archive;

import com.drasaren.core.model.Contact;
import com.drasaren.core.model.Photo;
import com.drasaren.core.model.PostalAddress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Writes contacts as vCard 3.0, in the form VCardImporter reads back into equal contacts.
 */
final class VCardWriter {

    private static final int MAX_LINE_OCTETS = 75;

    private VCardWriter() {
    }

    /** Writes {@code contacts} to {@code file} in UTF-8, replacing it. */
    static void write(List<Contact> contacts, Path file) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Contact contact : contacts) {
            line(out, "BEGIN:VCARD");
            line(out, "VERSION:3.0");
            text(out, "FN", contact.displayName());
            // The resolved name is written so other programs see an N; read back, a name that
            // equals the display name's split is stored as EMPTY again.
            if (!contact.resolvedName().isEmpty()) {
                line(out, "N:" + components(contact.resolvedName().toList()));
            }
            contact.emails().forEach(email -> text(out, "EMAIL", email));
            contact.phones().forEach(phone -> text(out, "TEL", phone));
            text(out, "UID", contact.uid());
            text(out, "ORG", contact.organization());
            text(out, "TITLE", contact.title());
            for (PostalAddress address : contact.addresses()) {
                String types = address.types().isEmpty() ? "" : ";TYPE=" + String.join(",", address.types());
                line(out, "ADR" + types + ":" + components(address.toList()));
            }
            text(out, "NOTE", contact.note());
            contact.urls().forEach(url -> text(out, "URL", url));
            Photo photo = contact.photo();
            if (photo != null) {
                // A linked photo keeps its media type too, so it reads back equal.
                String type = photo.mediaType().isEmpty() ? "" : ";TYPE=" + photo.mediaType();
                if (photo.hasData()) {
                    line(out, "PHOTO;ENCODING=b" + type + ":" + photo.data());
                } else if (!photo.url().isEmpty()) {
                    line(out, "PHOTO;VALUE=uri" + type + ":" + photo.url());
                }
            }
            line(out, "END:VCARD");
        }
        Files.writeString(file, out, StandardCharsets.UTF_8);
    }

    private static void text(StringBuilder out, String property, String value) {
        if (!value.isEmpty()) {
            line(out, property + ":" + escape(value));
        }
    }

    private static String components(List<String> parts) {
        return parts.stream().map(VCardWriter::escape).collect(Collectors.joining(";"));
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;")
                .replace("\r\n", "\\n").replace("\r", "\\n").replace("\n", "\\n");
    }

    /**
     * Appends one content line, folded so no physical line passes 75 octets; a fold never falls
     * inside a character's UTF-8 bytes, since a split one would not decode.
     */
    private static void line(StringBuilder out, String content) {
        int octets = 0;
        for (int codePoint : content.codePoints().toArray()) {
            int size = codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
            if (octets + size > MAX_LINE_OCTETS) {
                // The continuation line's leading space counts toward its 75 octets.
                out.append("\r\n ");
                octets = 1;
            }
            out.appendCodePoint(codePoint);
            octets += size;
        }
        out.append("\r\n");
    }
}
