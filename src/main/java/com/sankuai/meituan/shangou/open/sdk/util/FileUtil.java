package com.sankuai.meituan.shangou.open.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * The whole content of the file; a missing or unreadable file throws.
     */
    public static byte[] getBytes(File file) throws IOException {
        // Loads the entire file into one array, so memory use grows with the file size.
        return Files.readAllBytes(file.toPath());
    }
}
