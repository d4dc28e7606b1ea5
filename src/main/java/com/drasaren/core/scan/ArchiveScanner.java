/*
 * Expands a list of files and folders into a flat list of files, unpacking recognised archives
 * into a private temporary tree and scanning what comes out, down to a fixed nesting depth. scan
 * drives scanPath, which walks folders and hands each file to processFile. processFile either
 * keeps the file or unpacks it through unpackArchive and then scans the output folder one level
 * deeper. Every extracted path is mapped back through tempToOrigin to the archive on disk it came
 * from, so statuses, locked entries and archive names are keyed by that outer archive. One scanner
 * instance keeps its byte and entry budgets, skip counters and temp root across all calls, and the
 * caller should run ScanResult.cleanup once it is done with the returned files.
 */
package com.drasaren.core.scan;

import com.drasaren.core.i18n.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.github.junrar.Archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public final class ArchiveScanner {
    /**
     * Archives are unpacked only while depth is below this; roots start at depth 0, so an archive
     * reached at depth 8 is kept as a plain file.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Cap of 8 GiB on extracted bytes, summed over every archive this scanner unpacks; passing it
     * throws an IOException that fails the current archive.
     */
    private static final long MAX_TOTAL_BYTES = 8L * 1024 * 1024 * 1024;
    /**
     * Cap on extracted files over the scanner's lifetime; entries past it are dropped and their
     * archive is marked failed.
     */
    private static final int MAX_ENTRIES = 200_000;
    /**
     * Only this many skipped items are reported one by one; the next one adds a single catch-all
     * message and later ones are only counted.
     */
    private static final int MAX_REPORTED_SKIPS = 20;

    /**
     * Holds the files found plus the temp root for anything extracted; tempDir is null when no
     * archive was unpacked. Extracted paths in files live under tempDir, so cleanup must wait
     * until the caller is done with them.
     */
    public record ScanResult(List<Path> files, Path tempDir) {
        /**
         * Deletes the whole temp tree including tempDir itself; reverse path order puts children
         * before their parents, and a failed delete is ignored so the rest still goes.
         */
        public void cleanup() {
            if (tempDir == null) {
                return;
            }
            try (Stream<Path> paths = Files.walk(tempDir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException _swallowed) {
                    }
                });
            } catch (ScanStoppedException e) {
                throw e;
            } catch (IOException | RuntimeException _swallowed) {
            }
        }

    }

    /**
     * Files it accepts are returned as they are and never unpacked, even when they look like
     * archives; a null filter accepts nothing.
     */
    private final Predicate<Path> leafFilter;
    /**
     * Receives progress and warning text; a null reporter drops it.
     */
    private final Consumer<String> reporter;
    private Path tempRoot;
    /**
     * Running byte total fed by writeEntry, SizeLimitedOutputStream and verifyExtractedSize; it is
     * never reset.
     */
    private long bytesWritten;
    /**
     * Running count behind consumeEntryBudget; it keeps growing past the cap, so once the cap is
     * exceeded every later entry is refused too.
     */
    private int entriesWritten;
    private int skippedFolders;
    private int skippedFiles;
    /**
     * Polled while walking folders, inside each copy loop and while waiting on an external unrar;
     * returning true makes the scan unwind through ScanStoppedException.
     */
    private BooleanSupplier cancelCheck = () -> false;

    /**
     * Set by scan when its last run ended early through a cancel.
     */
    private boolean stopped;

    public ArchiveScanner setCancelCheck(BooleanSupplier cancelCheck) {
        this.cancelCheck = cancelCheck == null ? () -> false : cancelCheck;
        return this;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Built without a stack trace or suppression, since it only unwinds the scan. Broad catch
     * blocks throughout rethrow it first, so a cancel is not counted as a failed file or archive.
     */
    static final class ScanStoppedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        ScanStoppedException() {
            super("stopped", null, false, false);
        }
    }

    private void checkCancelled() {
        if (cancelCheck.getAsBoolean()) {
            throw new ScanStoppedException();
        }
    }

    /**
     * Told about each regular file as folder walks find it, extracted files included, before the
     * leaf filter or the archive check runs.
     */
    private Consumer<Path> fileListener = _path -> {
    };

    /**
     * Maps each per-archive temp folder to the absolute path of the archive unpacked into it;
     * resolveOrigin follows these links back out.
     */
    private final Map<Path, Path> tempToOrigin = new HashMap<>();

    public static final String LOCKED_STATUS = "locked";
    public static final String FAILED_STATUS = "failed";

    /**
     * The first status per outer archive wins because entries go in with putIfAbsent; iteration
     * follows the order in which archives ran into trouble.
     */
    private final Map<Path, String> statuses = new LinkedHashMap<>();
    /**
     * The archive processFile most recently started to unpack; extraction helpers mark it failed
     * when they drop entries.
     */
    private Path currentArchive;

    /**
     * Null arguments are replaced by no-op defaults, so later code never checks for them.
     */
    public ArchiveScanner(Predicate<Path> leafFilter, Consumer<String> reporter) {
        this.leafFilter = leafFilter == null ? path -> false : leafFilter;
        this.reporter = reporter == null ? message -> {
        } : reporter;
    }

    /**
     * The path is mapped to its outermost archive first, so a failure deep inside nested archives
     * is reported against the file that is on disk. Null paths are ignored.
     */
    private void recordStatus(Path archive, String status) {
        if (archive != null) {
            statuses.putIfAbsent(resolveOrigin(archive), status);
        }
    }

    /**
     * nested is true when the locked archive was itself found inside another archive;
     * passwordAttempted tells whether a password was tried and rejected before giving up.
     */
    public record LockedEntry(String fileName, boolean nested, boolean passwordAttempted) {
    }

    /**
     * Called when an archive needs a password; wrong is true when the previous answer failed.
     * Returning null or an empty array gives up on that archive.
     */
    @FunctionalInterface
    public interface PasswordProvider {
        char[] ask(Path archive, boolean wrong);
    }

    /**
     * Locked archives keyed by outer archive, in the order they were found.
     */
    private final Map<Path, LockedEntry> lockedEntries = new LinkedHashMap<>();
    /**
     * Written by retryWithPassword just before it gives up and read by recordLocked right after,
     * so those two calls must stay in that order.
     */
    private boolean passwordAttempted;

    /**
     * Adds a LockedEntry only when the outer archive had no status yet; an archive already marked
     * failed stays failed and gets no entry. nested compares the outer path with the archive's own
     * normalized path, which differ only for archives found inside temp folders.
     */
    private void recordLocked(Path archive) {
        Path origin = resolveOrigin(archive);
        if (statuses.putIfAbsent(origin, LOCKED_STATUS) == null) {
            lockedEntries.put(origin, new LockedEntry(archive.getFileName().toString(),
                    !origin.equals(archive.toAbsolutePath().normalize()), passwordAttempted));
        }
    }

    /**
     * A read-only view that still reflects later changes made by the scanner.
     */
    public Map<Path, LockedEntry> getLockedEntries() {
        return Collections.unmodifiableMap(lockedEntries);
    }

    /**
     * Names of archives left unopened at the depth limit, keyed by their outer archive; only
     * nested ones are recorded.
     */
    private final Map<Path, String> archiveNames = new LinkedHashMap<>();

    public Map<Path, String> getArchiveNames() {
        return Collections.unmodifiableMap(archiveNames);
    }

    public Map<Path, String> getStatuses() {
        return Collections.unmodifiableMap(statuses);
    }

    /**
     * Climbs from an extracted path to the archive on disk it came from. Each hop finds the first
     * temp folder containing the path and swaps in the archive unpacked there. For example,
     * attic-scan-1/inner.7z-2/doc.txt maps to attic-scan-1/a.zip-3/inner.7z, which maps to
     * /home/u/a.zip; that path lies in no temp folder and is returned.
     */
    public Path resolveOrigin(Path path) {
        Path current = path.toAbsolutePath().normalize();
        // At most MAX_DEPTH + 2 hops, enough for every nesting level processFile creates; whatever
        // path is current after the last hop is returned.
        for (int hop = 0; hop <= MAX_DEPTH + 1; hop++) {
            Path origin = null;
            for (Map.Entry<Path, Path> entry : tempToOrigin.entrySet()) {
                // Path.startsWith compares whole name components, so a folder named a.zip-1 does
                // not match a.zip-12.
                if (current.startsWith(entry.getKey())) {
                    origin = entry.getValue();
                    break;
                }
            }
            if (origin == null) {
                return current;
            }
            current = origin;
        }
        return current;
    }

    public ArchiveScanner setFileListener(Consumer<Path> listener) {
        this.fileListener = listener == null ? _path -> {
        } : listener;
        return this;
    }

    /**
     * Scans roots in order into one list. A cancel keeps the files gathered so far and sets
     * stopped instead of throwing; an IOException from scanPath still propagates. The returned
     * temp root is shared with earlier calls on this scanner.
     */
    public ScanResult scan(List<Path> roots) throws IOException {
        List<Path> files = new ArrayList<>();
        stopped = false;
        try {
            for (Path root : roots) {
                scanPath(root, files, 0);
            }
        } catch (ScanStoppedException _stop) {
            stopped = true;
        }
        return new ScanResult(files, tempRoot);
    }

    /**
     * Paths that are neither a folder nor a regular file, missing ones included, are ignored.
     */
    private void scanPath(Path path, List<Path> out, int depth) throws IOException {
        if (Files.isDirectory(path)) {
            List<Path> found = new ArrayList<>();
            // Files are collected first and processed only after the walk ends, so nested
            // unpacking never runs inside the open directory walk.
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Recycle-bin and system folders are skipped together with everything under
                    // them.
                    return isTrashDirectory(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    checkCancelled();
                    if (attrs.isRegularFile()) {
                        fileListener.accept(file);
                        found.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException error) {
                    // Unreadable files and folders are counted and reported, and the walk goes on.
                    recordSkip(file, error);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException error) {
                    if (error != null) {
                        recordSkip(directory, error);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            // Sorting by path text keeps the output and the order of unpacking the same from run
            // to run, whatever order the file system lists entries in.
            found.sort(Comparator.comparing(Path::toString));
            for (Path file : found) {
                checkCancelled();
                // A failure in one file, including a broken nested archive, is counted as a
                // skipped file and does not end the folder.
                try {
                    processFile(file, out, depth);
                } catch (ScanStoppedException e) {
                    throw e;
                } catch (IOException | RuntimeException e) {
                    recordSkip(file, e);
                }
            }
        } else if (Files.isRegularFile(path)) {
            // A root given directly as a file has no guard here, so its errors reach scan's
            // caller.
            processFile(path, out, depth);
        }
    }

    /**
     * Matches the last name only, ignoring case; a root path with no name is never trash. Names
     * starting with .trash-, such as .trash-1000, also count.
     */
    private static boolean isTrashDirectory(Path dir) {
        Path name = dir.getFileName();
        if (name == null) {
            return false;
        }
        return switch (name.toString().toLowerCase(Locale.ROOT)) {
            case "$recycle.bin", "$winreagent", "$sysreset", "system volume information", "config.msi", ".trash" -> true;
            default -> name.toString().toLowerCase(Locale.ROOT).startsWith(".trash-");
        };
    }

    /**
     * Classifies the path by asking the file system again, so a path that no longer exists counts
     * as a file.
     */
    private void recordSkip(Path path, Exception cause) {
        boolean directory = Files.isDirectory(path);
        if (directory) {
            skippedFolders++;
        } else {
            skippedFiles++;
        }
        int total = skippedFolders + skippedFiles;
        // Example: the 20th skip is still printed with its reason, the 21st prints only the
        // catch-all line, and from the 22nd on nothing is printed. Access-denied errors get a
        // translated reason; any other error shows its exception's simple class name.
        if (total <= MAX_REPORTED_SKIPS) {
            String reason = cause instanceof AccessDeniedException
                    ? Messages.format("scan.permissionDenied")
                    : cause.getClass().getSimpleName();
            reporter.accept(Messages.format("scan.skippedItem",
                    Messages.format(directory ? "scan.folder" : "scan.file"), reason, path));
        } else if (total == MAX_REPORTED_SKIPS + 1) {
            reporter.accept(Messages.format("scan.moreSkipped"));
        }
    }

    public int getSkippedFolders() {
        return skippedFolders;
    }

    public int getSkippedFiles() {
        return skippedFiles;
    }

    public int getSkippedCount() {
        return skippedFolders + skippedFiles;
    }

    /**
     * Builds a one-sentence skip summary, or an empty string when nothing was skipped. Each count
     * picks a singular or plural message, and the two parts are joined only when both are
     * non-zero. For 1 folder and 3 files, both phrases are joined and then wrapped in the plural
     * form, because the total is 4.
     */
    public String summary() {
        if (getSkippedCount() == 0) {
            return "";
        }
        String folders = skippedFolders == 0
                ? null
                : Messages.format(skippedFolders == 1 ? "scan.folders.one" : "scan.folders.many", skippedFolders);
        String files = skippedFiles == 0
                ? null
                : Messages.format(skippedFiles == 1 ? "scan.files.one" : "scan.files.many", skippedFiles);
        String items;
        if (folders == null) {
            items = files;
        } else if (files == null) {
            items = folders;
        } else {
            items = Messages.format("scan.skipped.and", folders, files);
        }
        return Messages.format(getSkippedCount() == 1 ? "scan.skipped.one" : "scan.skipped.many", items);
    }

    private void processFile(Path file, List<Path> out, int depth) throws IOException {
        // The leaf filter comes first, so an accepted archive is returned as is.
        if (leafFilter.test(file)) {
            out.add(file);
            return;
        }
        // At the depth limit a nested archive is passed through unopened, but its name is recorded
        // against the outer archive, so the caller can tell that deeper content was not scanned.
        if (depth >= MAX_DEPTH && isArchive(file)) {
            Path origin = resolveOrigin(file);
            if (!origin.equals(file.toAbsolutePath().normalize())) {
                archiveNames.putIfAbsent(origin, file.getFileName().toString());
            }
        }
        if (depth >= MAX_DEPTH || !isArchive(file)) {
            out.add(file);
            return;
        }
        reporter.accept(Messages.format("scan.unpacking", file.getFileName()));
        // Each archive gets its own temp folder before extraction, so resolveOrigin can map its
        // contents back.
        Path tempDir = createArchiveTempDir(file);
        // Set before unpacking so the helpers attach failures to this archive.
        currentArchive = file;
        // A true result includes archives left locked: their folder has been emptied, so scanning
        // it adds nothing and the archive itself is not listed. Here only a failed or unrecognised
        // archive is returned as a plain file.
        if (unpackArchive(file, tempDir)) {
            scanPath(tempDir, out, depth + 1);
        } else {
            out.add(file);
        }
    }

    /**
     * Matched as lowercase name suffixes, so any name ending in one of these counts; .a and .z
     * match broadly.
     */
    private static final String[] ARCHIVE_EXTENSIONS = {
            ".zip", ".7z", ".rar",
            ".tar", ".pax", ".gz", ".tgz", ".bz2", ".tbz2", ".tbz", ".xz", ".txz",
            ".zst", ".tzst", ".lz4", ".lzma", ".tlz", ".z", ".br", ".sz",
            ".cpio", ".cpgz",
            ".ar", ".a", ".deb", ".arj",
            ".jar"
    };

    private static boolean isArchive(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : ARCHIVE_EXTENSIONS) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zip, 7z and rar names go through the password retry loop and report success unless an
     * exception escapes; every other name is probed by content. Returns false when the content is
     * neither a known archive nor a compressed stream, or on any failure, after reporting it and
     * marking the outer archive failed.
     */
    private boolean unpackArchive(Path archive, Path destination) {
        String name = archive.getFileName().toString().toLowerCase(Locale.ROOT);
        try {
            if (name.endsWith(".zip")) {
                if (!retryWithPassword(archive, destination, this::extractZip)) {
                    recordLocked(archive);
                }
                return true;
            }
            if (name.endsWith(".7z")) {
                if (!retryWithPassword(archive, destination, this::extract7z)) {
                    recordLocked(archive);
                }
                return true;
            }
            if (name.endsWith(".rar")) {
                if (!retryWithPassword(archive, destination, this::extractRar)) {
                    recordLocked(archive);
                }
                return true;
            }
            // The outer buffer lets the detectors peek at the header and rewind, since both need
            // mark and reset.
            try (BufferedInputStream buffered = openBuffered(archive)) {
                // A compressed stream such as gzip is opened first, and the archive format is then
                // looked for inside the decompressed data, so a .tar.gz unpacks in one pass.
                String compressor = detectCompressor(buffered, name);
                InputStream layer = compressor != null
                        ? new CompressorStreamFactory().createCompressorInputStream(compressor, buffered)
                        : buffered;
                // A second buffer lets archive detection peek at the decompressed bytes.
                BufferedInputStream inner = new BufferedInputStream(layer);
                String format = detectArchiveFormat(inner);
                if (format != null) {
                    try (ArchiveInputStream<?> archiveStream =
                                 new ArchiveStreamFactory().createArchiveInputStream(format, inner)) {
                        extractArchiveStream(archiveStream, destination);
                    }
                    return true;
                }
                // Files with an archive-like extension but no recognised content end here and are
                // kept as they are.
                if (compressor == null) {
                    return false;
                }
                // A lone compressed file becomes one entry named after the archive minus its
                // suffix, with the archive's modification time; notes.txt.gz becomes notes.txt.
                // Because name was lowercased, so is the output name.
                try (inner) {
                    writeEntry(inner, destination, stripCompressionSuffix(name), Files.getLastModifiedTime(archive));
                }
                return true;
            }
        } catch (ScanStoppedException e) {
            throw e;
        } catch (Throwable failure) {
            reporter.accept("  " + Messages.format("scan.unpackFailed",
                    archive.getFileName(), failure.getMessage()));
            recordStatus(archive, FAILED_STATUS);
            return false;
        }
    }

    /**
     * Commons Compress identifies the compressor from its signature; when detection throws, the
     * extension picks one of the formats below, and null means the data is treated as
     * uncompressed.
     */
    private static String detectCompressor(BufferedInputStream in, String name) {
        try {
            return CompressorStreamFactory.detect(in);
        } catch (ScanStoppedException e) {
            throw e;
        } catch (Exception _swallowed) {
            // Fall back to the file extension when detection fails.
            if (name.endsWith(".br")) return "br";
            if (name.endsWith(".lzma") || name.endsWith(".tlz")) return "lzma";
            if (name.endsWith(".lz4")) return "lz4-framed";
            if (name.endsWith(".sz")) return "snappy-framed";
            if (name.endsWith(".zst") || name.endsWith(".tzst")) return "zstd";
            if (name.endsWith(".z")) return "z";
            return null;
        }
    }

    /**
     * Null when the bytes match no archive format.
     */
    private static String detectArchiveFormat(BufferedInputStream in) {
        try {
            return ArchiveStreamFactory.detect(in);
        } catch (ScanStoppedException e) {
            throw e;
        } catch (Exception _swallowed) {
            return null;
        }
    }

    /**
     * Copies every readable file entry; entries the stream cannot read are skipped and mark the
     * current archive failed, while folder entries are skipped silently.
     */
    private void extractArchiveStream(ArchiveInputStream<?> in, Path destination) throws IOException {
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (!entry.isDirectory() && in.canReadEntryData(entry)) {
                writeEntry(in, destination, entry.getName(), toFileTime(entry.getLastModifiedDate()));
            } else if (!entry.isDirectory()) {
                recordStatus(currentArchive, FAILED_STATUS);
            }
        }
    }

    /**
     * When null, no password is ever asked for, so encrypted archives end up locked.
     */
    private PasswordProvider passwordProvider;

    public ArchiveScanner setPasswordProvider(PasswordProvider passwordProvider) {
        this.passwordProvider = passwordProvider;
        return this;
    }

    /**
     * Signals that extraction needs a password or rejected the one given; retryWithPassword
     * answers it by asking again.
     */
    private static final class PasswordNeededException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * One shape for the zip, 7z and rar extractors so retryWithPassword can drive any of them;
     * password is null on the first try.
     */
    @FunctionalInterface
    private interface ExtractAction {
        void extract(Path archive, Path destination, char[] password)
                throws IOException, PasswordNeededException;
    }

    /**
     * Null when there is no provider or the provider gives back nothing usable; an empty array
     * counts as giving up.
     */
    private char[] askPassword(Path archive, boolean wrong) {
        if (passwordProvider == null) {
            return null;
        }
        char[] password = passwordProvider.ask(archive, wrong);
        return password == null || password.length == 0 ? null : password;
    }

    /**
     * The first try runs without a password, and each PasswordNeededException asks the provider
     * again. Example: no password fails, then ask(wrong=false) returns abc, abc fails, then
     * ask(wrong=true) returns null; passwordAttempted becomes true, a bad-password message is
     * shown and false is returned. It keeps going as long as the provider answers, and
     * IOExceptions pass up to unpackArchive.
     */
    private boolean retryWithPassword(Path archive, Path destination, ExtractAction action) throws IOException {
        char[] password = null;
        while (true) {
            try {
                action.extract(archive, destination, password);
                return true;
            } catch (PasswordNeededException needed) {
                boolean wrong = password != null;
                password = askPassword(archive, wrong);
                if (password == null) {
                    passwordAttempted = wrong;
                    reporter.accept("  " + Messages.format(
                            wrong ? "scan.badPassword" : "scan.noPassword", archive.getFileName()));
                    // Only the contents go; the folder itself remains, so scanning it afterwards
                    // finds nothing.
                    deleteTree(destination);
                    return false;
                }
                // Clear the failed password's partial output before retrying.
                deleteTree(destination);
            }
        }
    }

    private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Removes leftovers of earlier runs: folders in the JVM temp directory whose name starts with
     * the prefix createArchiveTempDir uses and whose own modification time is over a day old. Each
     * is deleted through ScanResult.cleanup, and errors are ignored.
     */
    public static void cleanupStaleTempDirs() {
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        long cutoff = System.currentTimeMillis() - ONE_DAY_MILLIS;
        try (Stream<Path> entries = Files.list(tmp)) {
            entries.filter(path -> path.getFileName().toString().startsWith("attic-scan-"))
                    .filter(path -> isStaleDir(path, cutoff))
                    .forEach(path -> new ScanResult(List.of(), path).cleanup());
        } catch (ScanStoppedException e) {
            throw e;
        } catch (IOException | RuntimeException _swallowed) {
        }
    }

    /**
     * A folder whose time cannot be read is kept.
     */
    private static boolean isStaleDir(Path path, long cutoff) {
        try {
            return Files.isDirectory(path) && Files.getLastModifiedTime(path).toMillis() < cutoff;
        } catch (IOException _swallowed) {
            return false;
        }
    }

    /**
     * Deletes everything under dir but not dir itself; reverse order puts children first, so
     * folders are empty when their turn comes. Failures are ignored.
     */
    private static void deleteTree(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder())
                    .filter(path -> !path.equals(dir))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException _swallowed) {
                        }
                    });
        } catch (ScanStoppedException e) {
            throw e;
        } catch (IOException | RuntimeException _swallowed) {
        }
    }

    /**
     * Uses zip4j. encrypted is read before the password is set, so a ZipException on an encrypted
     * archive with a password counts as a wrong password, while any other ZipException, including
     * one while opening, becomes an IOException.
     */
    private void extractZip(Path archive, Path destination, char[] password)
            throws IOException, PasswordNeededException {
        boolean encrypted = false;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            encrypted = zip.isEncrypted();
            if (encrypted) {
                if (password == null) {
                    throw new PasswordNeededException();
                }
                zip.setPassword(password);
            }
            // Folder entries are skipped because writeEntry creates the parent folders of each
            // file.
            for (FileHeader entry : zip.getFileHeaders()) {
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream entryIn = zip.getInputStream(entry)) {
                    writeEntry(entryIn, destination, entry.getFileName(),
                            FileTime.fromMillis(entry.getLastModifiedTimeEpoch()));
                }
            }
        } catch (ZipException error) {
            if (encrypted && password != null) {
                throw new PasswordNeededException();
            }
            throw new IOException(error.getMessage(), error);
        }
    }

    /**
     * Uses Commons Compress, passing the password to the builder only when one is given; without
     * one, an encrypted archive raises PasswordRequiredException.
     */
    private void extract7z(Path archive, Path destination, char[] password)
            throws IOException, PasswordNeededException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(archive);
        if (password != null) {
            builder.setPassword(password);
        }
        try (SevenZFile seven = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = seven.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // The adapter reads the current entry's data straight from the archive, so it must
                // be drained before getNextEntry moves on. When an entry has no modification date,
                // null is passed and the file keeps its own time.
                writeEntry(new SevenZInputStream(seven), destination, entry.getName(),
                        entry.getHasLastModifiedDate() ? toFileTime(entry.getLastModifiedDate()) : null);
            }
        } catch (PasswordRequiredException error) {
            throw new PasswordNeededException();
        } catch (ScanStoppedException e) {
            throw e;
        } catch (IOException | RuntimeException error) {
            // With a password given, any failure is treated as a wrong password.
            if (password != null) {
                throw new PasswordNeededException();
            }
            throw error;
        }
    }

    // When false, RAR archives are always read with the Java reader.
    static boolean useBundledUnrar = true;
    /**
     * The last located unrar, shared by all scanners and reused while the file still exists.
     */
    private static Path cachedUnrarPath;

    /**
     * An external unrar is preferred when one can be found; otherwise the Java RAR reader is used.
     */
    private void extractRar(Path archive, Path destination, char[] password)
            throws IOException, PasswordNeededException {
        Path unrar = useBundledUnrar ? resolveUnrarExecutable() : null;
        if (unrar != null) {
            extractRarExternal(unrar, archive, destination, password);
        } else {
            extractRarJava(archive, destination, password);
        }
    }

    /**
     * Synchronized because the cached path is static and shared. On Windows and Linux x64 a
     * bundled binary is copied out of the classpath: on Windows into a new temp file removed on
     * exit, on Linux into a fixed tools folder under the user's home, replaced whenever the cache
     * is empty or stale. If that fails or no resource exists, non-Windows systems search PATH;
     * null means none was found.
     */
    private static synchronized Path resolveUnrarExecutable() {
        if (cachedUnrarPath != null && Files.exists(cachedUnrarPath)) {
            return cachedUnrarPath;
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean windows = os.contains("win");
        boolean linuxX64 = os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64"));
        if (windows || linuxX64) {
            String resource = windows ? "unrar.exe" : "unrar-linux-x64";
            try (InputStream in = ArchiveScanner.class
                    .getResourceAsStream("/com/drasaren/core/tools/" + resource)) {
                if (in != null) {
                    Path binary;
                    if (windows) {
                        binary = Files.createTempFile("drasaren-unrar-", ".exe");
                        binary.toFile().deleteOnExit();
                    } else {
                        Path dir = Path.of(System.getProperty("user.home"), ".drasaren", "tools");
                        Files.createDirectories(dir);
                        binary = dir.resolve("unrar");
                    }
                    Files.copy(in, binary, StandardCopyOption.REPLACE_EXISTING);
                    // Marks the copy executable for its owner only.
                    binary.toFile().setExecutable(true, true);
                    cachedUnrarPath = binary;
                    return cachedUnrarPath;
                }
            } catch (ScanStoppedException e) {
                throw e;
            } catch (Exception _swallowed) {
                // Fall through to the fallbacks below.
            }
        }
        if (!windows) {
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                // An empty PATH element stands for the current folder.
                Path candidate = Path.of(dir.isEmpty() ? "." : dir, "unrar");
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    cachedUnrarPath = candidate;
                    return cachedUnrarPath;
                }
            }
        }
        return null;
    }

    /**
     * Runs unrar as a child process and maps its result onto the same exceptions as the Java
     * reader. After a clean exit verifyExtractedSize applies the byte and entry caps, since they
     * cannot be enforced while the tool writes.
     */
    private void extractRarExternal(Path unrar, Path archive, Path destination, char[] password)
            throws IOException, PasswordNeededException {
        List<String> command = new ArrayList<>();
        command.add(unrar.toString());
        // x extracts with full paths, -o+ overwrites existing files, -y answers yes to prompts and
        // -idq turns off most messages.
        command.add("x");
        command.add("-o+");
        command.add("-y");
        // -p- keeps unrar from prompting for a password.
        command.add(password == null ? "-p-" : "-p" + new String(password));
        command.add("-idq");
        command.add(archive.toString());
        // Trailing separator marks the destination as a directory.
        command.add(destination.toString() + File.separator);
        // Error output is merged into standard output so one reader drains both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read on another thread so the child cannot stall on a full pipe while this
        // thread waits for it.
        CompletableFuture<String> outputReader =
                CompletableFuture.supplyAsync(() -> {
                    try (InputStream in = process.getInputStream()) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    } catch (IOException _ioe) {
                        return "";
                    }
                });
        int exit;
        try {
            // Polls every 200 ms, so a cancel kills the tool and its child processes within that
            // time.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (cancelCheck.getAsBoolean()) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    throw new ScanStoppedException();
                }
            }
            exit = process.exitValue();
        } catch (InterruptedException _interrupted) {
            // Restores the interrupt flag and reports the interrupt as an I/O failure.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("rar: interrupted");
        }
        String out;
        try {
            // Waits at most 10 seconds for the output; on timeout or error the text is empty.
            // Whitespace is collapsed so the message fits on one line.
            out = outputReader.get(10, TimeUnit.SECONDS)
                    .replaceAll("\\s+", " ").trim();
        } catch (ScanStoppedException e) {
            throw e;
        } catch (Exception _exception) {
            out = "";
        }
        if (exit == 0) {
            verifyExtractedSize(destination);
            return;
        }
        // Exit code 11 or a password message means a missing or wrong password.
        if (exit == 11 || out.toLowerCase(Locale.ROOT).contains("password")) {
            throw new PasswordNeededException();
        }
        // Other failures carry unrar's output, or just its exit code when the output is blank.
        throw new IOException("rar: " + (out.isBlank() ? "unrar exit " + exit : out));
    }

    /**
     * Uses the Java RAR reader. Each file entry is checked for path escape and the entry cap, then
     * written through SizeLimitedOutputStream so its bytes count toward the shared cap and a
     * cancel is seen during the copy.
     */
    private void extractRarJava(Path archive, Path destination, char[] password)
            throws IOException, PasswordNeededException {
        try (Archive rar = password == null
                ? new Archive(archive.toFile())
                : new Archive(archive.toFile(), new String(password))) {
            // Checked for the whole archive and again per entry, since a RAR archive can encrypt
            // only some of its files.
            if (rar.isEncrypted() && password == null) {
                throw new PasswordNeededException();
            }
            com.github.junrar.rarfile.FileHeader entry;
            while ((entry = rar.nextFileHeader()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                if (entry.isEncrypted() && password == null) {
                    throw new PasswordNeededException();
                }
                // Entries that would escape the destination are skipped and mark the archive
                // failed, but extraction goes on.
                Path entryPath = resolveEntry(destination, entry.getFileName());
                if (entryPath == null) {
                    recordStatus(currentArchive, FAILED_STATUS);
                    continue;
                }
                Files.createDirectories(entryPath.getParent());
                // Once the running entry total is over MAX_ENTRIES, every later entry stops
                // extraction.
                if (!consumeEntryBudget(1)) {
                    recordStatus(currentArchive, FAILED_STATUS);
                    break;
                }
                try (OutputStream out = Files.newOutputStream(entryPath)) {
                    rar.extractFile(entry, new SizeLimitedOutputStream(out));
                } catch (ScanStoppedException e) {
                    throw e;
                } catch (Exception error) {
                    throw new IOException(error.getMessage(), error);
                }
                // The time is set after the content is written, since writing would update it.
                setModifiedTime(entryPath, toFileTime(entry.getMTime()));
            }
        } catch (PasswordNeededException needed) {
            throw needed;
        } catch (ScanStoppedException e) {
            throw e;
        } catch (Exception error) {
            // With a password given, or on a password-related message, ask for a password again.
            String msg = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
            if (password != null || msg.contains("password") || msg.contains("encrypt")) {
                throw new PasswordNeededException();
            }
            // Any other failure becomes an IOException, which unpackArchive reports as a failed
            // archive.
            throw new IOException("rar: " + error.getMessage(), error);
        }
    }

    /**
     * Applies the caps after unrar has already written everything: each regular file uses one
     * entry and adds its size. Past the entry cap, counting stops and the archive is only marked
     * failed, with its files left in place; past the byte cap, an IOException fails the archive.
     */
    private void verifyExtractedSize(Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(destination)) {
            for (Path extracted : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                if (!consumeEntryBudget(1)) {
                    recordStatus(currentArchive, FAILED_STATUS);
                    return;
                }
                bytesWritten += Files.size(extracted);
                if (bytesWritten > MAX_TOTAL_BYTES) {
                    throw new IOException("extraction exceeds size cap");
                }
            }
        }
    }

    private void writeEntry(InputStream in, Path destination, String entryName) throws IOException {
        writeEntry(in, destination, entryName, null);
    }

    /**
     * Writes one entry's data under destination and leaves the input stream open for the caller.
     * An unsafe name or an exhausted entry budget drops the entry and marks the current archive
     * failed.
     */
    private void writeEntry(InputStream in, Path destination, String entryName,
                            FileTime lastModified) throws IOException {
        Path target = resolveEntry(destination, entryName);
        if (target == null) {
            recordStatus(currentArchive, FAILED_STATUS);
            return;
        }
        // Checked before any folder or file is created, so a refused entry leaves nothing on disk.
        if (!consumeEntryBudget(1)) {
            recordStatus(currentArchive, FAILED_STATUS);
            return;
        }
        Files.createDirectories(target.getParent());
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = Files.newOutputStream(target)) {
            int read;
            // The loop ends at end of stream and also on a zero-length read.
            while ((read = in.read(buffer)) > 0) {
                checkCancelled();
                bytesWritten += read;
                // The cap is checked before writing, so the chunk that would cross it is never
                // written and the partial file stays. Example: 100 bytes under the cap, a full
                // 65,536-byte read throws.
                if (bytesWritten > MAX_TOTAL_BYTES) {
                    throw new IOException("extraction exceeds size cap");
                }
                out.write(buffer, 0, read);
            }
        }
        setModifiedTime(target, lastModified);
    }

    /**
     * Null keeps the time the file system set; a failure to set the time is ignored.
     */
    private static void setModifiedTime(Path target, FileTime lastModified) {
        if (lastModified != null) {
            try {
                Files.setLastModifiedTime(target, lastModified);
            } catch (IOException _swallowed) {
            }
        }
    }

    /**
     * Null dates stay null, so setModifiedTime leaves the file alone.
     */
    private static FileTime toFileTime(Date date) {
        return date == null ? null : FileTime.fromMillis(date.getTime());
    }

    // Returns null for entries that would escape the destination.
    private static Path resolveEntry(Path root, String entryName) {
        // Backslashes become slashes so Windows-style names split into folders before normalize
        // removes dot segments. Example: ..\..\x resolves to root/../../x, which normalizes to a
        // path outside root, so null is returned.
        Path target = root.resolve(entryName.replace('\\', '/')).normalize();
        return target.startsWith(root.normalize()) ? target : null;
    }

    /**
     * Example: entry 200,000 is still allowed, while 200,001 and every later one are refused
     * because the count keeps rising.
     */
    private boolean consumeEntryBudget(int entries) {
        entriesWritten += entries;
        return entriesWritten <= MAX_ENTRIES;
    }

    /**
     * tempRoot is created once per scanner and holds one uniquely named folder per unpacked
     * archive, made of the sanitized file name plus a generated suffix; my file (1).zip gets a
     * folder starting with my_file__1_.zip-.
     */
    private Path createArchiveTempDir(Path archive) throws IOException {
        if (tempRoot == null) {
            tempRoot = Files.createTempDirectory("attic-scan-");
        }
        Path dir = Files.createTempDirectory(tempRoot, sanitizeFileName(archive.getFileName().toString()) + "-");
        // Both sides are absolute and normalized so the prefix checks in resolveOrigin line up.
        tempToOrigin.put(dir.toAbsolutePath().normalize(), archive.toAbsolutePath().normalize());
        return dir;
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore.
     */
    private static String sanitizeFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Drops the first matching compression suffix from the last name component, so report.csv.bz2
     * becomes report.csv. A name with none of these suffixes, such as data.tgz, is kept whole, and
     * content is used only when the name is empty.
     */
    private static String stripCompressionSuffix(String archiveName) {
        String name = Path.of(archiveName).getFileName().toString();
        for (String suffix : new String[]{".gz", ".bz2", ".xz", ".zst", ".lz4", ".lzma", ".z", ".br", ".sz"}) {
            if (name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name.isEmpty() ? "content" : name;
    }

    private static BufferedInputStream openBuffered(Path file) throws IOException {
        return new BufferedInputStream(Files.newInputStream(file));
    }

    /**
     * Lets writeEntry copy the current 7z entry through the plain InputStream API; closing the
     * adapter does nothing, so the archive stays open for the next entry.
     */
    private static final class SevenZInputStream extends InputStream {
        private final SevenZFile sevenZFile;

        SevenZInputStream(SevenZFile sevenZFile) {
            this.sevenZFile = sevenZFile;
        }

        @Override
        public int read() throws IOException {
            return sevenZFile.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return sevenZFile.read(buffer, offset, length);
        }
    }

    /**
     * An inner class so it can add to the scanner's shared byte total and check for a cancel on
     * every write, before the bytes reach the delegate.
     */
    private final class SizeLimitedOutputStream extends OutputStream {
        private final OutputStream delegate;

        SizeLimitedOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void write(int value) throws IOException {
            countBytes(1);
            delegate.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            countBytes(length);
            delegate.write(buffer, offset, length);
        }

        private void countBytes(int count) throws IOException {
            checkCancelled();
            bytesWritten += count;
            if (bytesWritten > MAX_TOTAL_BYTES) {
                throw new IOException("extraction exceeds size cap");
            }
        }
    }
}
