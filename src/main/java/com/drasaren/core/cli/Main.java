/*
 * Dispatches a command-line verb from the first argument to one of four handlers. Each handler
 * checks its own argument count, prints a usage line and returns when the count is short, and
 * otherwise calls the archive importer or the license manager and prints the result to standard
 * output. The keygen, sign and verify commands share key material: keygen writes the Base64
 * private key to a file and prints the public key, sign reads that file back, and verify checks a
 * license string with no key argument.
 */
package com.drasaren.core.cli;

import com.drasaren.core.archive.ArchiveImporter;
import com.drasaren.core.license.LicenseLabels;
import com.drasaren.core.license.LicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Developer CLI for merging exports into an archive and minting license keys.
 *
 * <pre>
 *   import &lt;output-dir&gt; &lt;source&gt; [source...]   merge vCard exports into one address book
 *   license-keygen &lt;private-key-out-file&gt;              mint the signing key pair
 *   license-sign &lt;private-key-file&gt; &lt;email&gt; &lt;edition&gt; [issued] [entitlement]   mint a license
 *   license-verify &lt;license-string&gt;                  check a license
 * </pre>
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            printUsage();
            return;
        }
        // An unknown verb falls through to printUsage, just as an empty argument list does, so the
        // program returns normally instead of failing.
        switch (args[0]) {
            case "import" -> runImport(args);
            case "license-keygen" -> runLicenseKeygen(args);
            case "license-sign" -> runLicenseSign(args);
            case "license-verify" -> runLicenseVerify(args);
            default -> printUsage();
        }
    }

    private static void runImport(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: import <output-dir> <source> [source...]");
            return;
        }
        // Every argument after the output directory is a source, so "import out a.vcf b.csv"
        // yields two sources. The length check above guarantees there is at least one.
        List<Path> sources = Arrays.stream(args).skip(2).map(Path::of).toList();
        ArchiveImporter.ImportSummary summary = new ArchiveImporter().importArchive(
                sources, Path.of(args[1]), System.out::println);
        System.out.printf("%nDONE: read %d contact(s) from %d source(s); %d people in archive "
                + "(%d new, %d duplicates merged, %d error(s))%n",
                summary.contactsRead(), summary.sourcesRead(), summary.people(),
                summary.added(), summary.merged(), summary.errors());
        // This path is built from args[1] and the name contacts.vcf only for display; nothing here
        // checks that the file exists.
        System.out.println("archive: " + Path.of(args[1]).toAbsolutePath().resolve("contacts.vcf"));
    }

    private static void runLicenseKeygen(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: license-keygen <private-key-out-file>");
            return;
        }
        KeyPair pair = LicenseManager.generateKeyPair();
        Base64.Encoder enc = Base64.getEncoder();
        Path keyFile = Path.of(args[1]);
        // toAbsolutePath makes getParent non-null even for a bare name such as key.txt, so
        // createDirectories gets the working directory instead of null.
        Files.createDirectories(keyFile.toAbsolutePath().getParent());
        Files.writeString(keyFile, enc.encodeToString(pair.getPrivate().getEncoded()));
        System.out.println("PRIVATE key written to " + keyFile + " - guard it; it mints licenses.");
        System.out.println("PUBLIC key (embed in LicenseManager.PUBLIC_KEY_B64):");
        System.out.println(enc.encodeToString(pair.getPublic().getEncoded()));
    }

    private static void runLicenseSign(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: license-sign <private-key-file> <email> <edition> [issued] [entitlement]");
            System.out.println("  entitlement: a bare major version, or CODE:ver,CODE:ver (e.g. CON:1,EML:2)");
            return;
        }
        // trim drops a trailing newline or spaces left by an editor, which the basic Base64
        // decoder would otherwise reject as illegal characters.
        byte[] key = Base64.getDecoder().decode(Files.readString(Path.of(args[1])).trim());
        // When no issued date is given, it defaults to today's date in the default time zone,
        // formatted as year-month-day.
        String issued = args.length > 4 ? args[4]
                : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String entitlement = args.length > 5 ? args[5] : "1";
        final String license;
        // A colon or a comma marks the per-code form, so "CON:1,EML:2" goes to parseEntitlements
        // while a bare "2" becomes a single major version. A non-numeric bare value makes parseInt
        // throw out of main.
        if (entitlement.contains(":") || entitlement.contains(",")) {
            Map<String, Integer> entitlements = LicenseManager.parseEntitlements(entitlement);
            license = LicenseManager.sign(args[2], args[3], issued, entitlements, key);
        } else {
            license = LicenseManager.sign(args[2], args[3], issued, Integer.parseInt(entitlement), key);
        }
        System.out.println(license);
    }

    private static void runLicenseVerify(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: license-verify <license-string>");
            return;
        }
        // Any exception from verify is printed as INVALID with its message instead of ending the
        // program with a stack trace.
        try {
            LicenseManager.LicenseInfo info = new LicenseManager().verify(args[1]);
            // Each entitlement becomes "label (up to vN)", and the entries are joined with commas
            // in the map's iteration order.
            String unlocks = info.getEntitlements().entrySet().stream()
                    .map(e -> LicenseLabels.label(e.getKey()) + " (up to v" + e.getValue() + ")")
                    .collect(Collectors.joining(", "));
            System.out.println("VALID: " + info.getEmail() + " (" + info.getEdition()
                    + ", issued " + info.getIssued() + ")");
            System.out.println("  unlocks: " + unlocks);
        } catch (Exception ex) {
            System.out.println("INVALID: " + ex.getMessage());
        }
    }

    private static void printUsage() {
        System.out.println("drasaren-core developer CLI\n"
                + "  import <output-dir> <source> [source...]   merge vCard exports into one address book\n"
                + "  license-keygen / license-sign / license-verify");
    }
}
