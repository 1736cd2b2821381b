/*
 * Provides file-system helpers: recursive delete and copy of directory trees, MD5 and SHA-1
 * hashing, path-segment extraction, buffered copying that adds to a JavaFX LongProperty byte
 * counter, copying a classpath resource folder out of a jar or a plain directory, choosing unused
 * sequential names, and numbered archive copies. copyResourceFolder calls forEachFileInFolder,
 * which walks the resource tree and hands each entry to doCopyFile; that in turn uses copyFile or
 * copyResourceToFile, both ending in copyStream. copyFileToArchive writes the next numbered copy
 * into an archive folder beside the source and then calls createHashFile, which stores the copy's
 * SHA-1 in a folder beside that copy.
 */
package com.oe.common.util;

import com.oe.common.Const;
import com.oe.common.services.IConstService;
import com.sun.glass.ui.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.util.Callback;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Files are deleted as they are visited, and a directory only in postVisitDirectory, once its
     * contents are gone, because a non-empty directory cannot be deleted. An error from listing a
     * directory is rethrown, which stops the walk. Without FOLLOW_LINKS a symbolic link is deleted
     * itself, not its target.
     */
    public static void removeDirectory(Path path) throws IOException {
        Files.walkFileTree(path,
                new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                        if (e == null) {
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        } else {
                            throw e;
                        }
                    }
                });
    }

    public static void copyDirectory(Path path, Path pathTo) throws IOException {
        // FOLLOW_LINKS makes the walk descend into linked directories, and a depth of
        // Integer.MAX_VALUE puts no limit on nesting.
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        TreeCopier tc = new TreeCopier(path, pathTo, false);
        Files.walkFileTree(path, opts, Integer.MAX_VALUE, tc);
    }

    /**
     * Hashes the file's whole content as lowercase hex MD5. Any IOException, including a missing
     * file, yields an empty string instead of an exception.
     */
    public static String calcHash(File file) {
        try (InputStream inputStream = Files.newInputStream(Paths.get(file.getAbsolutePath()))) {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException e) {
            return "";
        }
    }

    public static String calcSHA1Hash(File file) {
        try (InputStream inputStream = Files.newInputStream(Paths.get(file.getAbsolutePath()))) {
            return DigestUtils.sha1Hex(inputStream);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the stream to its end, and the finally block closes it whether hashing succeeds or
     * fails, so the caller must not reuse it.
     */
    public static String calcHash(InputStream inputStream) {
        try {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException e) {
            return "";
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * StringUtils.split drops empty tokens, so a trailing separator is ignored. For example
     * "a/b/report.txt" with ".txt" gives "report", and "a/b/" gives "b". A path made only of
     * separators leaves no segments and throws ArrayIndexOutOfBoundsException.
     */
    public static String extractNameWithoutSuffix(String path, String suffix) {
        String[] segments = StringUtils.split(path, File.separator);
        return StringUtils.removeEnd(segments[segments.length - 1], suffix);
    }

    public static String extractDocumentName(String path) {
        IConstService constService = ServiceUtil.get(IConstService.class);
        String[] segments = StringUtils.split(path, File.separator);
        return StringUtils.removeEnd(segments[segments.length - 1], constService.getDocSuffix());
    }

    /**
     * Returns the second-to-last segment, so "a/b/c.txt" gives "b". A path with fewer than two
     * segments throws ArrayIndexOutOfBoundsException.
     */
    public static String extractParentDirectoryName(String path) {
        String[] segments = StringUtils.split(path, File.separator);
        return segments[segments.length - 2];
    }

    public static void copyFile(LongProperty bytesProperty, File srcFile, File destFile) throws IOException {
        // Sources over 1 GiB use a 1 MiB buffer and smaller ones use 8196 bytes.
        int bufsize = srcFile.length() > 1024 * 1024 * 1024 ? 1024 * 1024 : 8196;
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        try (FileInputStream in = new FileInputStream(srcFile);
             FileOutputStream out = new FileOutputStream(destFile)) {
            // copyStream closes both streams through its buffered wrappers, and try-with-resources
            // closes them again, which has no further effect.
            copyStream(bytesProperty, in, out, bufsize);
        } catch (IOException e) {
            throw e;
        }
    }

    public static void copyResourceToFile(ClassLoader loader, String resourcePath, File destFile) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resourcePath);
             FileOutputStream out = new FileOutputStream(destFile)) {
            // Gives copyStream a local counter that nothing reads, so no progress is reported.
            LongProperty bytesProperty = new SimpleLongProperty(0);
            copyStream(bytesProperty, in, out, 8196);
        } catch (IOException e) {
            throw e;
        }
    }

    public static void copyResourceFolder(ClassLoader loader, String resourceFolder, Path destinationFolder) throws IOException, URISyntaxException {
        // Same as the four-argument overload with no progress callback.
        copyResourceFolder(loader, resourceFolder, destinationFolder, null);
    }

    public static void copyResourceFolder(ClassLoader loader, String resourceFolder, Path destinationFolder, BiConsumer<Long, Long> reportProgress) throws IOException, URISyntaxException {
        log.info("Copying resource files from " + resourceFolder + " to " + destinationFolder);
        if (!destinationFolder.toFile().exists()) {
            destinationFolder.toFile().mkdirs();
        }
        forEachFileInFolder(loader, resourceFolder, destinationFolder, FileUtil::doCopyFile, reportProgress);
    }

    public static void forEachFileInFolder(ClassLoader loader, String resourceFolder, Path destinationFolder, EachFileProcessor processor, BiConsumer<Long, Long> reportProgress) throws IOException, URISyntaxException {
        // With a callback, a first pass runs a processor that only counts entries into
        // maxProgress. The second pass then reports (entries done before this one, total) after
        // each entry. For 3 entries that gives (0,3), (1,3), (2,3).
        long currentProgress = 0;
        AtomicLong maxProgress = new AtomicLong();
        if (reportProgress != null) {
            forEachFileInFolder(loader, resourceFolder, destinationFolder, (unusedLoader, unusedFileSystem, unusedUri, unusedRootPath, unusedDestination, unusedFile) -> maxProgress.getAndIncrement(), null);
        }

        // After counting, a null processor means nothing more is done.
        if (processor == null) return;

        URL resource = loader.getResource(resourceFolder);
        if (resource == null) {
            log.error("Source resource not found");
            return;
        }
        URI uri = resource.toURI();
        FileSystem fileSystem;
        Path rootPath;
        try {
            // A resource inside a jar has a "jar" URI, and a zip file system must be opened to
            // walk it. resourceFolder is then resolved inside that file system.
            if (uri.getScheme().equals("jar")) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.<String, String>emptyMap());
                rootPath = fileSystem.getPath(resourceFolder);
            } else {
                fileSystem = FileSystems.getDefault();
                rootPath = Paths.get(uri);
            }
        } catch (FileSystemAlreadyExistsException ex) {
            // If a file system is already open for this jar, that one is reused. This branch runs
            // on the second pass whenever a counting pass opened it first.
            fileSystem = FileSystems.getFileSystem(uri);
            rootPath = fileSystem.getPath(resourceFolder);
        }

        try (Stream<Path> walk = Files.walk(rootPath, Integer.MAX_VALUE)) {
            for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                Path next = it.next();
                // Files.walk yields the root itself first, and it is skipped. Each directory comes
                // before its contents, so doCopyFile creates folders before the files inside them.
                if (rootPath.equals(next)) continue;
                processor.process(loader, fileSystem, uri, rootPath, destinationFolder, next);
                if (reportProgress != null) reportProgress.accept(currentProgress++, maxProgress.get());
            }
        }

    }

    /**
     * Jar entries are placed under destinationFolder at their path relative to rootPath. Folders
     * are created; files are loaded as resources by the entry's name without a leading separator.
     */
    private static void doCopyFile(ClassLoader loader, FileSystem fileSystem, URI uri, Path rootPath, Path destinationFolder, Path fileToCopy) throws IOException {
        if (uri.getScheme().equals("jar")) {
            // Keeps the entry's position relative to rootPath under destinationFolder. Going
            // through strings carries the path from the zip file system over to the default one.
            Path target = Paths.get(destinationFolder.toString(), rootPath.relativize(fileToCopy).toString());
            log.info(fileToCopy.toString() + " -> " + target.toString());
            if (Files.isDirectory(fileToCopy)) {
                Files.createDirectories(target);
            } else {
                copyResourceToFile(loader, StringUtils.removeStart(fileToCopy.toString(), fileSystem.getSeparator()), target.toFile());
            }
        } else {
            // For a resource folder on disk, each entry is an ordinary file. Subfolders are
            // created and files are copied with copyFile using a counter that nothing reads.
            if (fileToCopy.toFile().isDirectory()) {
                Files.createDirectories(Paths.get(destinationFolder.toString(), rootPath.relativize(fileToCopy).toString()));
            } else {
                Path target = Paths.get(destinationFolder.toString(), rootPath.relativize(fileToCopy).toString());
                log.info(fileToCopy.toString() + " -> " + target.toString());
                copyFile(new SimpleLongProperty(), fileToCopy.toFile(), target.toFile());
            }
        }
    }

    /**
     * Resolves the data directory reported by the JavaFX glass Application instance.
     */
    public static Path getAppDataFolder() {
        return Paths.get(Application.GetApplication().getDataDirectory());
    }

    private static void copyStream(LongProperty bytesProperty, InputStream in, OutputStream out, int bufsize) throws IOException {
        byte[] buffer = new byte[bufsize];
        int byteCount;
        try (BufferedInputStream from = new BufferedInputStream(in);
             BufferedOutputStream to = new BufferedOutputStream(out)) {
            // The loop stops only when read returns -1 at end of stream. Each chunk is added to
            // whatever value the property already holds, so listeners see a running total.
            while ((byteCount = from.read(buffer)) >= 0) {
                to.write(buffer, 0, byteCount);
                bytesProperty.set(bytesProperty.getValue() + byteCount);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Returns a new list of the entries that exist and are not directories, in their original
     * order.
     */
    public static List<File> filterExistingFiles(List<File> originalList) {
        List<File> list = new ArrayList<>();
        for (File file : originalList) {
            if (file.exists() && !file.isDirectory()) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * Directories get no entry, so the result lines up index by index with srcList only when
     * srcList holds no directories. Existing files in destDir are not checked.
     */
    public static List<File> createDestinationFileList(List<File> srcList, File destDir) {
        List<File> destList = new ArrayList<>();
        for (File src : srcList) {
            if (!src.isDirectory()) {
                destList.add(new File(destDir, src.getName()));
            }
        }
        return destList;
    }

    /**
     * Tries basename + divider + i + suffix for i from start up to maxTries - 1, so maxTries is an
     * exclusive bound, not a count. For ("report", "-", ".txt", 1, 4) it tries "report-1.txt",
     * "report-2.txt" and "report-3.txt", returning the first one that exists reports false. If all
     * are taken the result is empty.
     */
    public static Optional<String> sequentialObjectName(String basename, String divider, String suffix, Callback<String, Boolean> exists,
                                                        int start, int maxTries) {
        // The extra 16 characters hold the decimal digits of i.
        StringBuffer buf = new StringBuffer(basename.length() + divider.length() + suffix.length() + 16);
        for (int i = start; i < maxTries; i++) {
            buf.delete(0, buf.length());
            buf.append(basename);
            buf.append(divider);
            buf.append(i);
            buf.append(suffix);
            String name = buf.toString();
            if (!exists.call(name)) {
                return Optional.of(name);
            }
        }
        return Optional.empty();
    }

    /**
     * Strips the extension, then everything from the last "-". For example "report-3.txt" gives
     * the basename "report", so candidates run from "report-1.txt" to "report-9999.txt". Without a
     * "-" the whole stem is kept, but "my-report.txt" reduces to "my".
     */
    public static Optional<String> sequentialFileName(String example, Callback<String, Boolean> exists) {
        String DIVIDER = "-";
        String DOT = ".";
        String suffix = getFileSuffix(example);
        String fullname = StringUtils.substringBeforeLast(example, DOT);
        String basename = StringUtils.substringBeforeLast(fullname, DIVIDER);
        return sequentialObjectName(basename, DIVIDER, suffix, exists, 1, 10000);
    }

    public static String getFileSuffix(String filename) {
        // The suffix keeps its dot, so "a.b.txt" gives ".txt". An index below 1 covers both no dot
        // ("README") and a lone leading dot (".bashrc"), and both give "".
        int index = filename.lastIndexOf(".");
        if (index < 1) {
            return "";
        }
        return filename.substring(index, filename.length());
    }

    /**
     * Checks the disk on every call, so files created after the callback was made are seen.
     */
    public static Callback<String, Boolean> createFileExistsCallback(File dir) {
        return new Callback<String, Boolean>() {
            @Override
            public Boolean call(String filename) {
                File f = new File(dir, filename);
                return f.exists();
            }
        };
    }

    /**
     * Looks the name up in the given list on every call, so later changes to that list count.
     */
    public static Callback<String, Boolean> createNameExistsCallback(List<String> names) {
        return new Callback<String, Boolean>() {
            @Override
            public Boolean call(String name) {
                return names.contains(name);
            }
        };
    }

    public static void prepareDirectory(String path) {
        File dir = new File(path);
        prepareDirectory(dir);
    }

    /**
     * Empties the directory by deleting it recursively and recreating it. A failed delete is only
     * printed, and mkdirs still runs. A regular file at this path is left in place, and mkdirs
     * then creates nothing.
     */
    public static void prepareDirectory(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dir.mkdirs();
    }

    /**
     * Width of the zero-padded version number in archive names. For example, version 7 becomes
     * "007".
     */
    private static int versionLength = 3;
    private static String versionDelimiter = "-v";
    public static String archiveFolderName = ".archives";
    public static String shaFolderName = ".sha1s";

    /**
     * Called by forEachFileInFolder once for each walked entry except the root. fileToCopy belongs
     * to fileSystem. It is implemented by doCopyFile and by the counting lambda.
     */
    public interface EachFileProcessor {
        void process(ClassLoader loader, FileSystem fileSystem, URI uri, Path rootPath, Path destinationFolder, Path fileToCopy) throws IOException;
    }

    public static void copyFileToArchive(File fileToCopy, String fileSuffix) throws IOException {
        if (!fileToCopy.exists()) {
            return;
        }
        Path archiveFolder = Paths.get(fileToCopy.getParent(), archiveFolderName);
        // The folder is marked hidden only on Windows and only when this call created it.
        if (!archiveFolder.toFile().exists() && archiveFolder.toFile().mkdirs() && OsUtil.isWindows()) {
            Files.setAttribute(archiveFolder, "dos:hidden", true);
        }

        String sourceFileName = StringUtils.removeEnd(fileToCopy.getName(), fileSuffix);
        Optional<Path> maxPath;
        try (Stream<Path> archived = Files.list(archiveFolder)) {
            // Finds the newest existing version: SHA sidecar files are skipped, and only names
            // starting with the source name plus "-v" are kept. Zero-padding to three digits makes
            // natural Path order match numeric order for versions 1 to 999.
            maxPath = archived.filter(file -> {
                String fullName = file.getFileName().toString();
                if (fullName.endsWith(Const.SHA_SUFFIX)) {
                    return false;
                }
                String fname = StringUtils.removeEnd(fullName, fileSuffix);
                return fname.startsWith(sourceFileName + versionDelimiter);
            }).max(Comparator.naturalOrder());
        }

        int nextVersion = 1;
        if (maxPath.isPresent()) {
            String maxName = maxPath.get().getFileName().toString();
            // For "plan.doc" with suffix ".doc", the newest archive "plan-v002.doc" reduces to
            // "002", which parses as 2, so the next version is 3. A non-numeric remainder throws
            // NumberFormatException.
            nextVersion = Integer.parseInt(StringUtils.removeEnd(StringUtils.removeStart(maxName, sourceFileName + versionDelimiter), fileSuffix)) + 1;
        }
        Path target = Paths.get(archiveFolder.toString(), sourceFileName + versionDelimiter + String.format("%0" + versionLength + "d", nextVersion) + fileSuffix);
        // Files.copy without options throws FileAlreadyExistsException if the target already
        // exists.
        Files.copy(fileToCopy.toPath(), target);

        // The hash is written for the archived copy, so it ends up in a SHA folder inside the
        // archive folder.
        createHashFile(target.toFile());
    }

    public static void createHashFile(File srcFile) throws IOException {
        // An unreadable file hashes to an empty string, so an empty hash file is written.
        String hash = calcSHA1Hash(srcFile);
        Path shaFolder = Paths.get(srcFile.getParent(), shaFolderName);
        if (!shaFolder.toFile().exists() && shaFolder.toFile().mkdirs() && OsUtil.isWindows()) {
            Files.setAttribute(shaFolder, "dos:hidden", true);
        }
        // The name is the file's own name plus Const.SHA_SUFFIX. FileUtils.write replaces any
        // earlier content.
        FileUtils.write(Paths.get(shaFolder.toString(), srcFile.getName() + Const.SHA_SUFFIX).toFile(), hash, "UTF-8");
    }

}
