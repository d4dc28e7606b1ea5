package com.drasaren.core.importer;

import com.drasaren.core.model.Contact;
import com.drasaren.core.model.PersonName;
import com.drasaren.core.model.Photo;
import com.drasaren.core.model.PostalAddress;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads comma-separated contact tables (Google Contacts, Outlook, ...).
 *
 * <p>Walks the table with a quote-aware parser. A value left in an unrecognised
 * column, a photo cell that is not a URL, a formatted address not covered by its
 * parsed parts, or multi-value address cells whose counts do not line up raise a
 * concern. A card with no name, e-mail or phone but with other values is skipped
 * and counted rather than being imported as empty.</p>
 */
public final class CsvImporter implements ImportFormat {

    /**
     * Every split uses the stripped form ":::", and the parts are stripped afterwards, so "a:::b"
     * and "a ::: b" split the same way.
     */
    private static final String MULTI_VALUE_SEPARATOR = " ::: ";

    @Override
    public String getDisplayName() {
        return "CSV (Google / Outlook)";
    }

    @Override
    public boolean canHandle(Path path) {
        // Locale.ROOT keeps the extension check independent of the default locale.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".csv")) {
            return false;
        }
        // Header-sniff so a generic .csv that is not a contact table is declined.
        try {
            // Only the head of the file is read, because only the header line is needed.
            String firstLine = TextDecoder.readHead(path, 8192)
                    .lines().findFirst().orElse(null);
            if (firstLine == null) {
                return false;
            }
            String header = stripBom(firstLine).toLowerCase(Locale.ROOT);
            return header.contains("e-mail") || header.contains("email")
                    || header.contains("given name") || header.contains("first name");
        } catch (Exception e) {
            // A file that cannot be read is declined rather than failing detection.
            return false;
        }
    }

    @Override
    public ImportResult importFile(Path path, Consumer<String> status) throws Exception {
        ImportState state = new ImportState();
        TextDecoder.DecodedText decoded = TextDecoder.readFile(path);
        List<Contact> contacts = parseRows(decoded.getText(), state);
        ImportResult result = state.toResult(contacts, decoded.getCharset());

        if (status != null) {
            status.accept("CSV: " + path.getFileName() + " — " + contacts.size() + " contact(s)");
        }
        return result;
    }

    /** Convenience for callers that already have the CSV text in hand. */
    public List<Contact> parseCsv(String csvText) {
        // A fresh state is used here, so any concerns raised while parsing are discarded.
        return parseRows(csvText, new ImportState());
    }

    // ---------------------------------------------------------------------

    private static final Pattern ADDRESS_PATTERN = Pattern.compile(
            "address (\\d+) - (formatted|street|city|po box|region|postal code|country|extended address|label|type)");
    private static final Pattern TYPED_ADDRESS_PATTERN = Pattern.compile(
            "(home|business|other) (street|street 2|street 3|city|state|postal code|country/region|country|po box)");

    /**
     * One postal address assembled from column groups, either "Address N -" (Google)
     * or "Business/Home/Other ..." (Outlook).
     */
    private static final class AddressColumns {
        final String label; // fixed label for typed groups: "home", "work" or "other"
        /**
         * -1 marks an absent column; cellAt reads it as "".
         */
        int labelIndex = -1;
        int formattedIndex = -1;
        int poBoxIndex = -1;
        int extendedAddressIndex = -1;
        final List<Integer> streetIndexes = new ArrayList<>();
        int cityIndex = -1;
        int regionIndex = -1;
        int postalCodeIndex = -1;
        int countryIndex = -1;

        AddressColumns(String label) {
            this.label = label;
        }
    }

    /** A column carrying a value's label or type, e.g. {@code * Label} or {@code * Type}. */
    private static boolean isLabelOrType(String header) {
        return header.contains("label") || header.contains("type");
    }

    /**
     * Parses the CSV and recognises the handled columns, noting everything else as
     * a concern. Fields whose columns are not recognised are dropped and surfaced
     * in the review; contacts are still built and returned.
     */
    private List<Contact> parseRows(String csvText, ImportState state) {
        List<Contact> contacts = new ArrayList<>();
        List<List<String>> rows = parseCsvRows(stripBom(csvText));
        if (rows.isEmpty()) {
            return contacts;
        }
        List<String> header = rows.get(0);

        // Recognised columns. Anything with data that is not recognised raises a concern since the field cannot be imported.
        List<Integer> emailIndexes = new ArrayList<>();
        List<Integer> phoneIndexes = new ArrayList<>();
        List<Integer> websiteIndexes = new ArrayList<>();
        Map<String, AddressColumns> addresses = new LinkedHashMap<>();
        int nameIndex = -1;
        int givenNameIndex = -1;
        int additionalNameIndex = -1;
        int familyNameIndex = -1;
        int prefixIndex = -1;
        int suffixIndex = -1;
        int organizationIndex = -1;
        int titleIndex = -1;
        int notesIndex = -1;
        int birthdayIndex = -1;
        int photoIndex = -1;
        Set<Integer> recognizedColumns = new HashSet<>();

        for (int col = 0; col < header.size(); col++) {
            // The header is normalised so that case, surrounding spaces and repeated inner spaces
            // do not matter, e.g. " Given  Name" becomes "given name".
            String h = header.get(col).strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            boolean recognized = true;
            boolean labelColumn = isLabelOrType(h);
            Matcher m = ADDRESS_PATTERN.matcher(h);
            Matcher typedMatcher = TYPED_ADDRESS_PATTERN.matcher(h);
            // The address patterns are tested before the keyword checks. That keeps "address 1 -
            // type" inside its address group, where the label test would otherwise claim it.
            if (m.matches()) {
                // The "g"/"o" key prefixes keep Google and Outlook groups apart. Insertion order
                // makes the addresses come out in header order.
                AddressColumns parts = addresses.computeIfAbsent("g" + m.group(1), k -> new AddressColumns(null));
                switch (m.group(2)) {
                    case "formatted" -> parts.formattedIndex = col;
                    case "street" -> parts.streetIndexes.add(col);
                    case "city" -> parts.cityIndex = col;
                    case "po box" -> parts.poBoxIndex = col;
                    case "region" -> parts.regionIndex = col;
                    case "postal code" -> parts.postalCodeIndex = col;
                    case "country" -> parts.countryIndex = col;
                    case "extended address" -> parts.extendedAddressIndex = col;
                    default -> parts.labelIndex = col; // "* Label" / "* Type"
                }
            } else if (typedMatcher.matches()) {
                String label = typedMatcher.group(1).equals("business") ? "work" : typedMatcher.group(1);
                AddressColumns parts = addresses.computeIfAbsent("o" + typedMatcher.group(1),
                        k -> new AddressColumns(label));
                switch (typedMatcher.group(2)) {
                    case "city" -> parts.cityIndex = col;
                    case "state" -> parts.regionIndex = col;
                    case "postal code" -> parts.postalCodeIndex = col;
                    case "country/region", "country" -> parts.countryIndex = col;
                    case "po box" -> parts.poBoxIndex = col;
                    default -> parts.streetIndexes.add(col); // "* Street" / "* Street 2" / "* Street 3"
                }
            } else if ((h.contains("e-mail") || h.contains("email")) && !labelColumn
                    && !h.contains("display") && !h.contains("name")) {
                emailIndexes.add(col);
            } else if (h.contains("phone") && !h.contains("phonetic") && !labelColumn) {
                phoneIndexes.add(col);
            } else if ((h.contains("website") || h.contains("web page")) && !labelColumn) {
                websiteIndexes.add(col);
            } else if (h.equals("name") && nameIndex < 0) {
                nameIndex = col;
            } else if ((h.equals("given name") || h.equals("first name")) && givenNameIndex < 0) {
                givenNameIndex = col;
            } else if ((h.equals("additional name") || h.equals("middle name")) && additionalNameIndex < 0) {
                additionalNameIndex = col;
            } else if ((h.equals("family name") || h.equals("last name")) && familyNameIndex < 0) {
                familyNameIndex = col;
            } else if ((h.equals("name prefix") || h.equals("title")) && prefixIndex < 0) {
                prefixIndex = col;
            } else if ((h.equals("name suffix") || h.equals("suffix")) && suffixIndex < 0) {
                suffixIndex = col;
            } else if ((h.equals("organization 1 - name") || h.equals("organization name") || h.equals("company"))
                    && organizationIndex < 0) {
                organizationIndex = col;
            } else if ((h.equals("organization 1 - title") || h.equals("organization title") || h.equals("job title"))
                    && titleIndex < 0) {
                titleIndex = col;
            } else if (h.equals("notes") && notesIndex < 0) {
                notesIndex = col;
            } else if (h.equals("birthday") && birthdayIndex < 0) {
                birthdayIndex = col;
            } else if (h.equals("photo") && photoIndex < 0) {
                photoIndex = col;
            } else {
                recognized = false;
            }
            if (recognized) {
                recognizedColumns.add(col);
            }
        }

        // Build one contact per data row.
        for (int r = 1; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            PersonName readName = new PersonName(cellAt(row, familyNameIndex),
                    cellAt(row, givenNameIndex), cellAt(row, additionalNameIndex),
                    cellAt(row, prefixIndex), cellAt(row, suffixIndex));
            String displayName = cellAt(row, nameIndex);
            // When there is no "Name" column value, the name assembled from its parts is used.
            if (displayName.isEmpty()) {
                displayName = readName.displayName();
            }

            Set<String> emails = collectValues(row, emailIndexes);
            Set<String> phones = collectValues(row, phoneIndexes);
            boolean hasContent = false;
            boolean unparsedColumnWarned = false;
            for (int c = 0; c < row.size(); c++) {
                String raw = row.get(c).strip();
                // Blank cells and all-zero dates do not count as content.
                if (raw.isEmpty() || DATE_PATTERN.matcher(raw).matches()) {
                    continue;
                }
                // Content is noted before the recognised-column check, so data only in recognised
                // columns still counts when a nameless card is skipped.
                hasContent = true;
                if (recognizedColumns.contains(c)) {
                    continue;
                }
                // A row can be longer than the header; its extra cells are reported under an empty
                // column name.
                String columnName = c < header.size() ? header.get(c) : "";
                String lowerColumnName = columnName.toLowerCase(Locale.ROOT);
                if (isOnlyMyContacts(raw)) {
                    continue;
                }
                // The Outlook display name may wrap the name with its email, or other emails:
                if (lowerColumnName.contains("display name") && matchesDisplayName(raw, displayName, readName, emails)) {
                    continue;
                }
                // Label/type columns only carry the label of an imported value (a phone, address or website):
                if (isLabelOrType(lowerColumnName)) {
                    // "* Home" becomes "home".
                    String label = raw.replace("* ", "").toLowerCase(Locale.ROOT);
                    if (label.equals("smtp")) {
                        // Outlook labels every mail address SMTP - not a label worth reporting.
                        continue;
                    }
                    state.countLabel(label);
                    continue;
                }
                // Any other unrecognised column with data: report the first one per card.
                if (!unparsedColumnWarned) {
                    unparsedColumnWarned = true;
                    state.countColumn(columnName);
                }
            }

            // A card with no name, e-mail or phone cannot be kept; if it also has leftover values, those would have been lost - report one reason.
            if (displayName.isEmpty() && emails.isEmpty() && phones.isEmpty()) {
                if (hasContent) {
                    state.hasIssue = true;
                    state.skippedCards++;
                }
                continue;
            }

            // This one-element array is a mutable flag shared with buildAddresses and warnOnce. It
            // starts true when a column was already reported, so each card names at most one
            // column.
            boolean[] unparseable = {unparsedColumnWarned};
            List<PostalAddress> postal = new ArrayList<>();
            for (AddressColumns parts : addresses.values()) {
                postal.addAll(buildAddresses(row, parts, header, state, unparseable));
            }

            Photo photo = null;
            String photoRef = cellAt(row, photoIndex);
            // The photo must look like a URL, with a scheme followed by "://" and no spaces. Any
            // other non-empty value raises a concern and no photo is set.
            if (photoRef.matches("(?i)[a-z][a-z0-9+.-]*://\\S+")) {
                photo = Photo.fromUrl(null, photoRef);
            } else if (!photoRef.isEmpty()) {
                warnOnce(header, photoIndex, state, unparseable);
            }

            contacts.add(new Contact(
                    displayName,
                    emails,
                    phones,
                    "",
                    cellAt(row, organizationIndex),
                    cellAt(row, titleIndex),
                    readName,
                    postal,
                    cellAt(row, notesIndex),
                    collectValues(row, websiteIndexes),
                    photo));
        }
        return contacts;
    }

    // ---------------------------------------------------------------------

    /** Splits a multi-value cell into its entries, returned as an ordered set. */
    private static Set<String> collectValues(List<String> row, List<Integer> indexes) {
        Set<String> result = new LinkedHashSet<>();
        for (int idx : indexes) {
            String cell = cellAt(row, idx);
            // Blank parts are dropped. The ordered set removes duplicates across all the given
            // columns and keeps the first occurrence.
            for (String part : cell.split(Pattern.quote(MULTI_VALUE_SEPARATOR.strip()))) {
                if (!part.isBlank()) {
                    result.add(part.strip());
                }
            }
        }
        return result;
    }

    /** A date cell of all zeros ({@code 00/00/00}) is Outlook's blank date - treated as no date. */
    private static final Pattern DATE_PATTERN = Pattern.compile("0{1,2}/0{1,2}/0{2,4}");

    /** Outlook's "* myContacts"/"* My Contacts" category: not reported as unparsed data. */
    private static boolean isOnlyMyContacts(String raw) {
        // The cell is ignored only when every part is a myContacts entry. "* myContacts ::: *
        // Friends" is still reported.
        String[] parts = raw.split(Pattern.quote(MULTI_VALUE_SEPARATOR.strip()));
        for (String part : parts) {
            String entry = part.strip().toLowerCase(Locale.ROOT);
            if (!entry.equals("* mycontacts") && !entry.equals("* my contacts")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether an Outlook {@code Display Name} holds no more than the imported name,
     * an e-mail address, or the {@code name (email)} form - so it carries nothing worth reporting.
     */
    private static boolean matchesDisplayName(String raw, String displayName, PersonName name, Set<String> emails) {
        // The raw value may be the name only or the name plus any parsed e-mail.
        String residue = raw.strip();
        // An exact e-mail match (case-insensitive) is accepted at once. Otherwise at most one
        // trailing " (email)" is removed before the word check.
        for (String email : emails) {
            if (residue.equalsIgnoreCase(email)) {
                return true;
            }
            String suffix = " (" + email.toLowerCase(Locale.ROOT) + ")";
            if (residue.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                residue = residue.substring(0, residue.length() - suffix.length()).strip();
                break;
            }
        }

        // Every remaining word must appear in the display name or the name parts.
        Set<String> known = new HashSet<>();
        for (String word : (displayName + " " + String.join(" ", name.toList()))
                .toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                known.add(word);
            }
        }
        // A residue with no words left is treated as matching.
        for (String word : residue.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !known.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one address per {@code ::: } line and reports when multi-line cells do
     * not line up. {@code " ::: "} separates the lines of one address or several addresses.
     * Mismatched counts do not reliably identify which cells belong together,
     * so the group is then read as a single address from the unsplit cells.
     */
    private static List<PostalAddress> buildAddresses(List<String> row, AddressColumns parts,
            List<String> header, ImportState state, boolean[] unparseable) {
        // Street columns come first, so a mismatch is reported under a street column when the
        // group has one.
        List<Integer> allColumns = new ArrayList<>(parts.streetIndexes);
        for (int idx : new int[] {parts.labelIndex, parts.formattedIndex, parts.poBoxIndex,
                parts.extendedAddressIndex, parts.cityIndex, parts.regionIndex,
                parts.postalCodeIndex, parts.countryIndex}) {
            if (idx >= 0) {
                allColumns.add(idx);
            }
        }

        // All cells that have data must split into the same number of lines.
        int lineCount = 1;
        boolean consistent = true;
        for (int idx : allColumns) {
            String cell = cellAt(row, idx);
            if (cell.isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty parts, so "a ::: " counts as 2 lines.
            int cellLines = cell.split(Pattern.quote(MULTI_VALUE_SEPARATOR.strip()), -1).length;
            // This first pass only compares cells that have several lines each.
            if (cellLines > 1 && lineCount > 1 && cellLines != lineCount) {
                consistent = false;
            }
            lineCount = Math.max(lineCount, cellLines);
        }
        // This second pass also catches single-line cells next to multi-line ones, e.g. a street
        // with 2 lines and a city with 1.
        if (lineCount > 1) {
            for (int idx : allColumns) {
                String cell = cellAt(row, idx);
                if (!cell.isEmpty() && cell.split(Pattern.quote(MULTI_VALUE_SEPARATOR.strip()), -1).length != lineCount) {
                    consistent = false;
                }
            }
        }
        if (!consistent) {
            warnOnce(header, allColumns.get(0), state, unparseable);
            lineCount = 1; // read the unsplit cells rather than mis-group them
        }

        List<PostalAddress> result = new ArrayList<>();
        for (int ordinal = 0; ordinal < lineCount; ordinal++) {
            // An index of -1 makes cellPart return the whole cell for a single-line group.
            int o = lineCount > 1 ? ordinal : -1;
            StringBuilder street = new StringBuilder();
            for (int idx : parts.streetIndexes) {
                String line = cellPart(row, idx, o);
                if (!line.isEmpty()) {
                    // Several street columns (Street, Street 2, Street 3) are joined with
                    // newlines.
                    if (street.length() > 0) {
                        street.append('\n');
                    }
                    street.append(line);
                }
            }

            // The group's fixed label first, then the label cell's value.
            Set<String> parsedLabels = new LinkedHashSet<>();
            if (parts.label != null) {
                parsedLabels.add(parts.label);
            }
            // Unlike the card-level label count, this label keeps its case.
            String labelValue = cellPart(row, parts.labelIndex, o).replace("* ", "").strip();
            if (!labelValue.isEmpty()) {
                parsedLabels.add(labelValue);
            }
            PostalAddress address = new PostalAddress(
                    parsedLabels,
                    cellPart(row, parts.poBoxIndex, o),
                    cellPart(row, parts.extendedAddressIndex, o),
                    street.toString(),
                    cellPart(row, parts.cityIndex, o),
                    cellPart(row, parts.regionIndex, o),
                    cellPart(row, parts.postalCodeIndex, o),
                    cellPart(row, parts.countryIndex, o));

            // The formatted address adds nothing when the parsed parts cover it.
            String formatted = cellPart(row, parts.formattedIndex, o);
            if (address.isBlank() && !formatted.isEmpty()) {
                // only a formatted address: keep it as street text without inferring address fields
                address = new PostalAddress(parsedLabels, "", "", formatted, "", "", "", "");
            } else if (!formatted.isEmpty() && !isAddressCovered(formatted, address)) {
                warnOnce(header, parts.formattedIndex, state, unparseable);
            }

            // A group with only a label yields no address but still counts the label.
            if (!address.isBlank()) {
                result.add(address);
            } else if (!labelValue.isEmpty()) {
                // No address, only its label: count that label.
                state.countLabel(labelValue.toLowerCase(Locale.ROOT));
            }
        }
        return result;
    }

    /**
     * Whether the formatted address's words are all already present in the fields
     * parsed out of it, compared word by word.
     */
    private static boolean isAddressCovered(String formatted, PostalAddress address) {
        // Commas and whitespace both separate words. For example, "1 Main St, Springfield" is
        // covered when the street is "1 Main St" and the city is "Springfield".
        String fields = String.join(" ", address.toList()).toLowerCase(Locale.ROOT);
        Set<String> seen = new HashSet<>(Arrays.asList(fields.split("[\\s,]+")));
        for (String word : formatted.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!word.isEmpty() && !seen.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Pushes a column's concern once, then only flags the state, rather than naming it each time. */
    private static void warnOnce(List<String> header, int column, ImportState state, boolean[] unparseable) {
        // The first concern on a card names its column; later ones only mark the state as having
        // an issue.
        if (!unparseable[0]) {
            unparseable[0] = true;
            // A column past the end of the header is reported with an empty name.
            state.countColumn(column < header.size() ? header.get(column) : "");
        } else {
            state.hasIssue = true;
        }
    }

    /**
     * The {@code line}-th value of a cell whose multi-value lines run in lockstep
     * (one address split across lines, mirrored by the cities or postal codes cells).
     * A {@code line} past the end of the value becomes blank; a negative
     * {@code line} returns the whole cell.
     */
    private static String cellPart(List<String> row, int idx, int line) {
        String cell = cellAt(row, idx);
        if (line < 0 || cell.isEmpty()) {
            return cell;
        }
        String[] values = cell.split(Pattern.quote(MULTI_VALUE_SEPARATOR.strip()), -1);
        return line < values.length ? values[line].strip() : "";
    }

    private static String cellAt(List<String> row, int idx) {
        // A negative index means the column is absent; a short row means the cell is missing. Both
        // read as "".
        if (idx < 0 || idx >= row.size()) {
            return "";
        }
        return row.get(idx).strip();
    }

    private static String stripBom(String s) {
        // A leading U+FEFF byte-order mark is removed so the first header name still matches.
        return !s.isEmpty() && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
    }

    /**
     * Quote-aware CSV tokenizer: handles {@code ,} separators, double-quoted
     * fields spanning lines, and {@code ""} escapes. Returns one row per line
     * outside quotes.
     */
    private static List<List<String>> parseCsvRows(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        int i = 0;
        int n = text.length();
        // A quote opens quoting even in the middle of a field and is not kept, so ab"c,d"e reads
        // as the single field abc,de. An unclosed quote takes the rest of the text into the
        // current field.
        while (i < n) {
            char c = text.charAt(i);
            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < n && text.charAt(i + 1) == '"') {
                        field.append('"');
                        i += 2;
                    } else {
                        inQuotes = false;
                        i++;
                    }
                } else {
                    field.append(c);
                    i++;
                }
            } else {
                if (c == '"') {
                    inQuotes = true;
                    i++;
                } else if (c == ',') {
                    row.add(field.toString());
                    field.setLength(0);
                    i++;
                } else if (c == '\r' || c == '\n') {
                    // An empty line yields a row holding one empty field.
                    row.add(field.toString());
                    field.setLength(0);
                    rows.add(row);
                    row = new ArrayList<>();
                    // CRLF counts as a single line break, and a lone CR also ends a row.
                    i += (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') ? 2 : 1;
                } else {
                    field.append(c);
                    i++;
                }
            }
        }
        // This keeps a last line that has no trailing newline. A final newline does not add an
        // extra empty row.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }
}
