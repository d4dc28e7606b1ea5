package com.drasaren.core.importer;

import com.drasaren.core.model.Contact;
import com.drasaren.core.model.PersonName;
import com.drasaren.core.model.Photo;
import com.drasaren.core.model.PostalAddress;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads vCard 2.1, 3.0 and 4.0 files, one contact per {@code BEGIN:VCARD} ... {@code END:VCARD}.
 *
 * <p>A property the contact has no field for, if it holds a value, raises a concern under its
 * name, as an unrecognised column does for {@link CsvImporter}.</p>
 */
public final class VCardImporter implements ImportFormat {

    /** Properties that describe the card itself rather than the person, so nothing is lost by dropping them. */
    private static final Set<String> NOTHING_TO_KEEP = Set.of("BEGIN", "END", "VERSION", "PRODID", "REV");

    @Override
    public String getDisplayName() {
        return "vCard";
    }

    @Override
    public boolean canHandle(Path path) {
        // Locale.ROOT keeps the extension check independent of the default locale.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".vcf") && !name.endsWith(".vcard")) {
            return false;
        }
        try {
            return TextDecoder.readHead(path, 8192).toUpperCase(Locale.ROOT).contains("BEGIN:VCARD");
        } catch (Exception e) {
            // A file that cannot be read is declined rather than failing detection.
            return false;
        }
    }

    @Override
    public ImportResult importFile(Path path, Consumer<String> status) throws Exception {
        ImportState state = new ImportState();
        TextDecoder.DecodedText decoded = TextDecoder.readFile(path);
        List<Contact> contacts = parseCards(decoded.getText(), state);
        ImportResult result = state.toResult(contacts, decoded.getCharset());

        if (status != null) {
            status.accept("vCard: " + path.getFileName() + " — " + contacts.size() + " contact(s)");
        }
        return result;
    }

    // ---------------------------------------------------------------------

    /** The fields of the card being read. */
    private static final class Card {
        String displayName = "";
        final Set<String> emails = new LinkedHashSet<>();
        final Set<String> phones = new LinkedHashSet<>();
        String uid = "";
        String organization = "";
        String title = "";
        PersonName name;
        final List<PostalAddress> addresses = new ArrayList<>();
        String note = "";
        final Set<String> urls = new LinkedHashSet<>();
        Photo photo;

        Contact toContact() {
            // FN is optional in 2.1: as in CsvImporter, the name assembled from its parts stands in.
            String shown = displayName.isEmpty() && name != null ? name.displayName() : displayName;
            return new Contact(shown, emails, phones, uid, organization, title, name, addresses, note, urls,
                    photo);
        }
    }

    private static List<Contact> parseCards(String text, ImportState state) {
        List<Contact> contacts = new ArrayList<>();
        Card card = null;
        for (String line : unfold(text)) {
            int colon = indexOutsideQuotes(line, ':', 0);
            if (colon < 0) {
                continue;
            }
            List<String> head = splitOutsideQuotes(line.substring(0, colon));
            // A group prefix (item1.EMAIL) only ties properties together for the exporting app.
            String name = head.get(0).substring(head.get(0).lastIndexOf('.') + 1).strip().toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN") && value.strip().equalsIgnoreCase("VCARD")) {
                card = new Card();
            } else if (name.equals("END") && value.strip().equalsIgnoreCase("VCARD") && card != null) {
                Contact contact = card.toContact();
                if (!contact.isEmpty()) {
                    contacts.add(contact);
                } else if (contact.hasData() || !contact.name().isEmpty()) {
                    // As in CsvImporter: a card without name, e-mail or phone is not kept, but the
                    // values it held are counted as lost.
                    state.hasIssue = true;
                    state.skippedCards++;
                }
                card = null;
            } else if (card != null) {
                readProperty(card, name, parameters(head), value, state);
            }
        }
        return contacts;
    }

    /**
     * Joins folded lines (a line starting with a space or tab continues the previous one) and
     * 2.1's quoted-printable soft line breaks (a quoted-printable line ending in {@code =}).
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r\n|\r|\n")) {
            int last = lines.size() - 1;
            String previous = last < 0 ? null : lines.get(last);
            // The soft break is tested first: after it, a leading space is part of the value.
            if (previous != null && previous.endsWith("=") && isQuotedPrintable(previous)) {
                lines.set(last, previous.substring(0, previous.length() - 1) + line);
            } else if (previous != null && (line.startsWith(" ") || line.startsWith("\t"))) {
                lines.set(last, previous + line.substring(1));
            } else if (!line.isBlank()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean isQuotedPrintable(String line) {
        int colon = indexOutsideQuotes(line, ':', 0);
        return colon > 0 && line.substring(0, colon).toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
    }

    /**
     * The parameters after the property name, upper-case keys to their values. A bare 2.1
     * parameter is an encoding if it names one, and a type otherwise.
     */
    private static Map<String, List<String>> parameters(List<String> head) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String param : head.subList(1, head.size())) {
            int eq = param.indexOf('=');
            String key;
            String value;
            if (eq < 0) {
                value = param.strip();
                String upper = value.toUpperCase(Locale.ROOT);
                key = upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64") ? "ENCODING" : "TYPE";
            } else {
                key = param.substring(0, eq).strip().toUpperCase(Locale.ROOT);
                value = param.substring(eq + 1).strip();
            }
            // TYPE=home,work, TYPE="home,work" and TYPE=home;TYPE=work all list the same types.
            for (String part : value.replace("\"", "").split(",")) {
                params.computeIfAbsent(key, k -> new ArrayList<>()).add(part.strip());
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static void readProperty(Card card, String name, Map<String, List<String>> params, String value,
            ImportState state) {
        String encoding = first(params, "ENCODING");
        boolean base64 = encoding != null && (encoding.equalsIgnoreCase("b") || encoding.equalsIgnoreCase("BASE64"));
        if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
            value = decodeQuotedPrintable(value, first(params, "CHARSET"));
        }
        switch (name) {
            case "FN" -> card.displayName = unescape(value, false).get(0);
            case "N" -> {
                List<String> n = components(value, 5);
                card.name = new PersonName(n.get(0), n.get(1), n.get(2), n.get(3), n.get(4));
            }
            case "EMAIL" -> card.emails.add(unescape(value, false).get(0));
            // A 4.0 phone may be written as a tel: URI; the number is what is kept.
            case "TEL" -> card.phones.add(unescape(value, false).get(0).replaceFirst("(?i)^tel:", ""));
            case "UID" -> card.uid = unescape(value, false).get(0);
            // ORG's units are kept together as one text.
            case "ORG" -> card.organization = unescape(value, false).get(0);
            case "TITLE" -> card.title = unescape(value, false).get(0);
            case "ADR" -> {
                List<String> a = components(value, 7);
                card.addresses.add(new PostalAddress(new LinkedHashSet<>(params.getOrDefault("TYPE", List.of())),
                        a.get(0), a.get(1), a.get(2), a.get(3), a.get(4), a.get(5), a.get(6)));
            }
            case "NOTE" -> card.note = unescape(value, false).get(0);
            case "URL" -> card.urls.add(unescape(value, false).get(0));
            case "PHOTO" -> card.photo = Photo.pick(card.photo, photo(params, value, base64));
            default -> {
                if (!NOTHING_TO_KEEP.contains(name) && !value.isBlank()) {
                    state.countColumn(name);
                }
            }
        }
    }

    /** An embedded photo (base64 value or {@code data:} URI), else a linked one. */
    private static Photo photo(Map<String, List<String>> params, String value, boolean base64) {
        String type = first(params, "TYPE");
        if (base64) {
            return Photo.fromBase64(type, value);
        }
        String v = value.strip();
        int comma = v.indexOf(',');
        if (v.regionMatches(true, 0, "data:", 0, 5) && comma > 0) {
            // data:image/png;base64,<data> - the media type ends at the first ';' or ','.
            return Photo.fromBase64(v.substring(5, comma).split(";")[0], v.substring(comma + 1));
        }
        return Photo.fromUrl(type, v);
    }

    /** The value's {@code ;}-separated components, padded with "" to at least {@code count}. */
    private static List<String> components(String value, int count) {
        List<String> parts = unescape(value, true);
        while (parts.size() < count) {
            parts.add("");
        }
        return parts;
    }

    /**
     * Unescapes {@code \n \N \, \; \\}; with {@code split}, an unescaped {@code ;} separates
     * components. Any other backslash is kept as written.
     */
    private static List<String> unescape(String value, boolean split) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 'N')) {
                sb.append('\n');
                i++;
            } else if (c == '\\' && (next == ',' || next == ';' || next == '\\')) {
                sb.append(next);
                i++;
            } else if (c == ';' && split) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts;
    }

    /** Decodes {@code =XX} octets in the given charset (UTF-8 when none is named). */
    private static String decodeQuotedPrintable(String value, String charset) {
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && HexFormat.isHexDigit(value.charAt(i + 1))
                    && HexFormat.isHexDigit(value.charAt(i + 2))) {
                bytes.write(HexFormat.fromHexDigits(value, i + 1, i + 3));
                i += 2;
            } else {
                bytes.writeBytes(String.valueOf(c).getBytes(cs));
            }
        }
        return bytes.toString(cs);
    }

    /** The index of {@code ch} at or after {@code from} outside double quotes, or -1. */
    private static int indexOutsideQuotes(String s, char ch, int from) {
        boolean quoted = false;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ch && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** Splits the property name and parameters at the {@code ;} outside quoted values. */
    private static List<String> splitOutsideQuotes(String head) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int semi; (semi = indexOutsideQuotes(head, ';', start)) >= 0; start = semi + 1) {
            parts.add(head.substring(start, semi));
        }
        parts.add(head.substring(start));
        return parts;
    }
}
