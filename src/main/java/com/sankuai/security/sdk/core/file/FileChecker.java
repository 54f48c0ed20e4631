package com.sankuai.security.sdk.core.file;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * File name, path and upload checks.
 */
public class FileChecker {

    private static final String FORBIDDEN_NAME_CHARS = "/\\:*?\"<>|;";

    private static final int MAX_NAME_LENGTH = 255;

    /**
     * True when the file, after resolving "..", "." and symbolic links, lies inside root. A
     * relative file is taken relative to root. Throws IOException when root does not exist.
     */
    public static boolean checkLFI(Path root, Path file) throws IOException {
        // toRealPath resolves symbolic links and throws when root does not exist.
        Path realRoot = root.toRealPath();
        // An absolute file replaces root in resolve, so a file outside root gives false.
        Path target = realPath(realRoot.resolve(file));
        // Path.startsWith compares whole name elements, so /data/rootx is not under /data/root.
        return target.startsWith(realRoot);
    }

    // real path of the nearest existing ancestor, with the rest of the names appended and normalised
    private static Path realPath(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        Path existing = absolute;
        // Climbs to the nearest existing ancestor because toRealPath throws on missing paths. This
        // lets a file that does not exist yet be checked.
        while (existing != null && !Files.exists(existing)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            // Reached only when no ancestor exists at all. The normalised path is then used as is.
            return absolute;
        }
        // With link pointing to /x, /r/link/new.txt becomes /x/new.txt.
        return existing.toRealPath().resolve(existing.relativize(absolute)).normalize();
    }

    /**
     * A bare file name: not blank, at most 255 characters, no path separator, no control
     * character, none of * ? " < > | : ;, not "." or "..", and no trailing dot or space.
     */
    public static boolean isValidFileName(String fileName) {
        // The length counts UTF-16 units. The trailing-dot test already refuses "." and "..".
        if (fileName == null || fileName.trim().isEmpty() || fileName.length() > MAX_NAME_LENGTH
                || fileName.equals(".") || fileName.equals("..")
                || fileName.endsWith(".") || fileName.endsWith(" ")) {
            return false;
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            // Control characters, including tab, and DEL (0x7f) are refused.
            if (c < 0x20 || c == 0x7f || FORBIDDEN_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A valid bare name whose extension (after the last dot, any case) is one of the
     * comma-separated accepted extensions, such as "jpg,png" or ".jpg, .png".
     */
    public static boolean isValidFileName(String fileName, String acceptedExtentionsStr) {
        if (!isValidFileName(fileName) || acceptedExtentionsStr == null) {
            return false;
        }
        String ext = extensionOf(fileName);
        // A name without a dot has no extension and is refused.
        if (ext.isEmpty()) {
            return false;
        }
        // split drops trailing empty entries, and empty entries in between are skipped below.
        for (String accepted : acceptedExtentionsStr.split(",")) {
            String a = accepted.trim();
            if (a.startsWith(".")) {
                a = a.substring(1);
            }
            // Only the last extension counts: "a.php.jpg" is judged as "jpg".
            if (!a.isEmpty() && a.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A path that cannot climb: no ".." segment (with "/" or "\" as separator), also after
     * percent-decoding, and no NUL.
     */
    public static boolean isSecurityFilePath(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        String path = filePath;
        // decode until stable, so that %252e%252e is seen as ".." too
        for (int i = 0; i < 5 && path.indexOf('%') >= 0; i++) {
            String decoded;
            try {
                // "+" is encoded first so that it stays a literal plus instead of becoming a
                // space.
                decoded = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException e) {
                // a lone "%" is an ordinary character
                break;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            // Stops once decoding changes nothing more.
            if (decoded.equals(path)) {
                break;
            }
            path = decoded;
        }
        if (path.indexOf('\0') >= 0) {
            return false;
        }
        // Both separators split segments, so "a\..\b" is caught. trim makes " .. " count too.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses a multipart request (commons-fileupload) and stores its files in uploadFinalDir.
     * Every file must be at most maxBytes and carry a valid name with one of the extensions in
     * fileExt; otherwise nothing is stored and an exception is thrown (FileSizeLimitExceededException
     * for size). Only the base name of the client's file name is kept; with enableFileNameReset the
     * stored name is a random UUID with the original extension. An existing file is never
     * overwritten. Form fields are ignored. Returns the stored files in request order.
     */
    public static List<File> securityFileUpload(final HttpServletRequest request,
                                                final int maxBytes, final File tempUploadFileDir,
                                                final File uploadFinalDir, final String fileExt,
                                                final boolean enableFileNameReset) throws Exception {
        // Items above the default size threshold are spooled to tempUploadFileDir.
        DiskFileItemFactory factory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD,
                tempUploadFileDir);
        ServletFileUpload upload = new ServletFileUpload(factory);
        // The limit applies to each file separately. A larger file makes parseRequest throw.
        upload.setFileSizeMax(maxBytes);
        List<FileItem> items = upload.parseRequest(request);
        try {
            List<FileItem> files = new ArrayList<>();
            List<File> targets = new ArrayList<>();
            // Every file is checked before any is written, so one rejected file means none is
            // stored.
            for (FileItem item : items) {
                if (item.isFormField()) {
                    continue;
                }
                // "C:\dir\a.png" and "dir/a.png" both become "a.png".
                String name = baseName(item.getName());
                if (!isValidFileName(name, fileExt)) {
                    throw new FileUploadException("file type or name not accepted: " + name);
                }
                String stored = enableFileNameReset
                        ? UUID.randomUUID().toString() + "." + extensionOf(name).toLowerCase(Locale.ROOT) : name;
                File target = new File(uploadFinalDir, stored);
                // targets.contains catches two files with the same name within one request.
                if (target.exists() || targets.contains(target)) {
                    throw new FileUploadException("file already exists: " + stored);
                }
                files.add(item);
                targets.add(target);
            }
            // The directory is created only after every check has passed.
            if (!uploadFinalDir.isDirectory() && !uploadFinalDir.mkdirs()) {
                throw new IOException("cannot create " + uploadFinalDir);
            }
            for (int i = 0; i < files.size(); i++) {
                files.get(i).write(targets.get(i));
            }
            return targets;
        } finally {
            // Temporary items are deleted on every path, including on failure.
            for (FileItem item : items) {
                item.delete();
            }
        }
    }

    private static String baseName(String clientName) {
        if (clientName == null) {
            return null;
        }
        // With no separator, both indexes are -1, so the whole name is kept.
        return clientName.substring(Math.max(clientName.lastIndexOf('/'), clientName.lastIndexOf('\\')) + 1);
    }

    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
