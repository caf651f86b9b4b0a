package com.fr.io.utils;

import com.fr.io.repository.FineFileEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Host stand-in: the BI platform's ResourceIOUtils, with only the members the plug-in calls.
 */
public class ResourceIOUtils {
    /**
     * Root of the resource repository: the host.resource.home setting, else "resources" under the
     * working directory. Paths given to these methods are relative to it.
     */
    private static final Path ROOT = Paths.get(System.getProperty("host.resource.home",
            Paths.get(System.getProperty("user.dir"), "resources").toString())).toAbsolutePath();

    private static Path resolve(String path) {
        String relative = path == null ? "" : path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return ROOT.resolve(relative).normalize();
    }

    public static String getRealPath(String path) {
        return resolve(path).toString();
    }

    public static boolean exist(String path) {
        return Files.exists(resolve(path));
    }

    /**
     * Deletes a file, or a directory with everything below it. Gives false when nothing was there
     * or the delete failed.
     */
    public static boolean delete(String path) {
        Path target = resolve(path);
        if (!Files.exists(target)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(target)) {
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path each : paths) {
                Files.delete(each);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bytes of a file; a missing or unreadable file gives an empty array.
     */
    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(resolve(path));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Writes the bytes, creating parent directories. Gives false when the write failed.
     */
    public static boolean tryWrite(String path, byte[] data) {
        try {
            Path target = resolve(path);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.write(target, data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the text as UTF-8.
     */
    public static boolean tryWrite(String path, String data) {
        return tryWrite(path, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Last modification time in milliseconds, 0 when the file is missing.
     */
    public static long lastModified(String path) {
        try {
            return Files.getLastModifiedTime(resolve(path)).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Whether the path names a directory.
     */
    public static boolean isDirectory(String path) {
        return Files.isDirectory(resolve(path));
    }

    /**
     * Names of the entries directly under the directory that the filter accepts.
     */
    public static String[] list(String dir, Predicate<String> filter) {
        return Arrays.stream(listEntry(dir)).map(FineFileEntry::getName).filter(filter).toArray(String[]::new);
    }

    /**
     * The entries directly under the directory; a missing directory gives none.
     */
    public static FineFileEntry[] listEntry(String dir) {
        Path target = resolve(dir);
        if (!Files.isDirectory(target)) {
            return new FineFileEntry[0];
        }
        try (Stream<Path> children = Files.list(target)) {
            return children.map(p -> new FineFileEntry(p.getFileName().toString(), Files.isDirectory(p)))
                    .toArray(FineFileEntry[]::new);
        } catch (IOException e) {
            return new FineFileEntry[0];
        }
    }

    /**
     * Creates the directory with its parents. Gives false when it could not be created.
     */
    public static boolean createDirectory(String path) {
        try {
            Files.createDirectories(resolve(path));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates an empty file, with its parent directories, unless it exists already.
     */
    public static boolean createFile(String path) {
        try {
            Path target = resolve(path);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            if (!Files.exists(target)) {
                Files.createFile(target);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces the file's content with the text, as UTF-8; a failure is rethrown unchecked.
     */
    public static void write(String path, String data) {
        if (!tryWrite(path, data)) {
            throw new IllegalStateException("write failed: " + getRealPath(path));
        }
    }

    /**
     * The names of the entries in the directory; none when it does not exist.
     */
    public static String[] list(String dir) {
        return list(dir, name -> true);
    }
}
