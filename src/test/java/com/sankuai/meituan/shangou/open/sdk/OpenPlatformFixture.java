package com.sankuai.meituan.shangou.open.sdk;

import com.sankuai.meituan.shangou.open.stub.OpenPlatformServer;
import com.sankuai.meituan.shangou.open.sdk.util.PropertiesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

/**
 * One platform stand-in per test JVM on 127.0.0.1, a free port; the SDK is pointed at it (and at a
 * temporary token directory) through the settings file named by sg.open.sdk.config, which must be
 * set before the SDK reads its settings.
 */
public final class OpenPlatformFixture {

    public static final String APP_ID = "app-test";
    public static final String SECRET = "secret-test";

    private static OpenPlatformServer platform;
    private static File tokenDir;

    private OpenPlatformFixture() {
    }

    /**
     * Lazily started and synchronized, so every test class in the JVM shares one server and one
     * settings file; later calls return the same instance.
     */
    public static synchronized OpenPlatformServer platform() throws Exception {
        if (platform == null) {
            // Port 0 lets the OS pick a free port. The server accepts only APP_ID signed with
            // SECRET.
            platform = new OpenPlatformServer(0, Collections.singletonMap(APP_ID, SECRET));
            platform.start();
            tokenDir = Files.createTempDirectory("sg-open-token").toFile();
            Properties settings = new Properties();
            settings.setProperty("url.base", "http://127.0.0.1:" + platform.getPort());
            settings.setProperty("token.file.path", tokenDir.getPath());
            File file = File.createTempFile("sg-open-sdk", ".properties");
            try (OutputStream out = new FileOutputStream(file)) {
                settings.store(out, null);
            }
            // Set only after the file is fully written, so the SDK never sees a partial file.
            System.setProperty(PropertiesUtil.OVERRIDE_FILE_PROPERTY, file.getPath());
        }
        return platform;
    }

    /**
     * null until platform() has run.
     */
    public static File tokenDir() {
        return tokenDir;
    }

    /** The number of accepted calls to the path so far. */
    public static long calls(String path) {
        // Throws NullPointerException if platform() has not been called.
        return platform.getCalls().stream().filter(c -> c.path.equals(path)).count();
    }
}
