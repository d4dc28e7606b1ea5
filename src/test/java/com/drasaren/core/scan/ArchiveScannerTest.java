/*
 * Checks ArchiveScanner, which walks folders, unpacks archives and compressed files into temporary
 * files, and passes each file to a filter. The formats include zip, gzipped tar, 7z, RAR, xz and
 * zstd, nested ones included. Tests build archives in memory with java.util.zip, Commons Compress
 * and zip4j, or copy fixtures from the classpath. They then check the names found, mapping back to
 * the outer archive, password prompts for locked archives, failure when an entry escapes its
 * folder, cancelling, and the report for files the filter could not read.
 */
package com.drasaren.core.scan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveScannerTest {

    /**
     * A minimal vCard with CRLF line ends, used as the content of every packed file.
     */
    private static final byte[] CARD = "BEGIN:VCARD\r\nFN:A\r\nEND:VCARD\r\n".getBytes(UTF_8);

    @TempDir
    Path dir;

    /**
     * Lines the scanner reports through its second constructor argument.
     */
    private final List<String> reported = new ArrayList<>();

    private ArchiveScanner scanner() {
        // The filter accepts paths ending in .vcf, and the scanner's reports go to the list.
        return new ArchiveScanner(path -> path.toString().endsWith(".vcf"), reported::add);
    }

    /** Scans the test folder and returns the names of the .vcf files found, sorted. */
    private List<String> scan(ArchiveScanner scanner) throws IOException {
        // Names are collected as strings before cleanup, so removing the temporary files does not
        // affect them.
        ArchiveScanner.ScanResult result = scanner.scan(List.of(dir));
        List<String> names = result.files().stream().map(path -> path.getFileName().toString())
                .filter(name -> name.endsWith(".vcf")).sorted().toList();
        result.cleanup();
        return names;
    }

    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] compress(String codec, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The codec is a CompressorStreamFactory name (gz, xz or zstd here), and closing the
        // stream finishes the compressed data.
        try (OutputStream out = new CompressorStreamFactory().createCompressorOutputStream(codec, bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] tar(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // A tar header stores the entry size, so the size is set before the data is written.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    private void copyFixture(String name) throws IOException {
        // The name resolves against this class's package on the classpath. Files.copy fails if the
        // target already exists, so each fixture is copied once per test folder.
        try (InputStream in = getClass().getResourceAsStream(name)) {
            Files.copy(in, dir.resolve(name));
        }
    }

    @Test
    void unpacksEveryCodecFamilyAndNestedArchivesBackToTheirOrigin() throws Exception {
        // Three levels: a zip holding a gzipped tar that holds tar.vcf.
        Files.write(dir.resolve("outer.zip"), zip("inner.tar.gz", compress("gz", tar("tar.vcf", CARD))));
        try (SevenZOutputFile seven = new SevenZOutputFile(dir.resolve("b.7z").toFile())) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("seven.vcf");
            seven.putArchiveEntry(entry);
            seven.write(CARD);
            seven.closeArchiveEntry();
        }
        // The RAR fixture is expected to yield rar.vcf.
        copyFixture("stored.rar");
        // Single-file compressions; dropping the .xz or .zst suffix gives x.vcf and z.vcf.
        Files.write(dir.resolve("x.vcf.xz"), compress("xz", CARD));
        Files.write(dir.resolve("z.vcf.zst"), compress("zstd", CARD));
        // The hand-made RAR 4 fixture goes through junrar even where an unrar is installed.
        ArchiveScanner.useBundledUnrar = false;
        ArchiveScanner scanner = scanner();

        ArchiveScanner.ScanResult result = scanner.scan(List.of(dir));
        // Cleanup runs before the checks. The paths are still compared by name, and resolveOrigin
        // still works afterwards.
        result.cleanup();

        assertEquals(List.of("rar.vcf", "seven.vcf", "tar.vcf", "x.vcf", "z.vcf"), result.files().stream()
                .map(path -> path.getFileName().toString()).sorted().toList());
        Path nested = result.files().stream().filter(path -> path.endsWith("tar.vcf")).findFirst().get();
        // A file found three archives deep maps back to the archive on disk it came from.
        assertEquals(dir.resolve("outer.zip"), scanner.resolveOrigin(nested));
        // No archive got a status, so none failed.
        assertEquals(Map.of(), scanner.getStatuses());
    }

    @Test
    void lockedZipAnd7zOpenWithTheRightPasswordAndAreListedLockedOtherwise() throws Exception {
        // An AES-encrypted zip entry written with zip4j under the same password the first provider
        // returns; the 7z fixture is expected to open with it too.
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip("zip.vcf");
        try (ZipFile zip = new ZipFile(dir.resolve("locked.zip").toFile(), "secret".toCharArray())) {
            zip.addStream(new ByteArrayInputStream(CARD), params);
        }
        copyFixture("locked.7z");

        // The provider gets the archive and whether the previous password failed; this one always
        // answers the right password.
        ArchiveScanner right = scanner().setPasswordProvider((archive, wrong) -> "secret".toCharArray());
        assertEquals(List.of("seven.vcf", "zip.vcf"), scan(right));
        assertEquals(Map.of(), right.getLockedEntries());

        List<Boolean> asked = new ArrayList<>();
        ArchiveScanner wrongThenNone = scanner().setPasswordProvider((archive, wrong) -> {
            asked.add(wrong);
            // When first asked (false) it answers a wrong guess. When asked again after the guess
            // fails (true) it answers null, which gives up on that archive.
            return wrong ? null : "guess".toCharArray();
        });
        assertEquals(List.of(), scan(wrongThenNone));
        // Two archives, each asked twice, give this sequence.
        assertEquals(List.of(false, true, false, true), asked);
        // Both archives are listed as locked, keyed by their paths.
        assertEquals(Map.of(dir.resolve("locked.7z"), new ArchiveScanner.LockedEntry("locked.7z", false, true),
                dir.resolve("locked.zip"), new ArchiveScanner.LockedEntry("locked.zip", false, true)),
                wrongThenNone.getLockedEntries());
    }

    @Test
    void anEntryEscapingItsFolderMarksTheArchiveFailed() throws Exception {
        // The entry name climbs out of the extraction folder.
        Files.write(dir.resolve("evil.zip"), zip("../evil.vcf", CARD));
        ArchiveScanner scanner = scanner();

        assertEquals(List.of(), scan(scanner));
        // The whole archive is marked failed and nothing from it is found.
        assertEquals(Map.of(dir.resolve("evil.zip"), ArchiveScanner.FAILED_STATUS), scanner.getStatuses());
    }

    @Test
    void aCancelCheckStopsTheScan() throws Exception {
        Files.write(dir.resolve("a.vcf"), CARD);
        // The check answers true from the start, so not even a plain .vcf at the top level is
        // found.
        ArchiveScanner scanner = scanner().setCancelCheck(() -> true);

        assertEquals(List.of(), scan(scanner));
        assertTrue(scanner.isStopped());
    }

    @Test
    void aSkippedItemIsReportedAndSummedInTheBundleText() throws Exception {
        Files.write(dir.resolve("bad.vcf"), CARD);
        Files.write(dir.resolve("good.vcf"), CARD);
        // The filter throws for one file. The scanner reports it with the exception's simple class
        // name and the path, then goes on to the next file.
        ArchiveScanner scanner = new ArchiveScanner(path -> {
            if (path.endsWith("bad.vcf")) {
                throw new IllegalStateException("unreadable");
            }
            return true;
        }, reported::add);

        assertEquals(List.of("good.vcf"), scan(scanner));
        assertEquals(List.of("Skipped file (IllegalStateException): " + dir.resolve("bad.vcf")), reported);
        // With one skipped file the summary uses the singular wording.
        assertEquals("1 file could not be read and was skipped.", scanner.summary());
    }
}
