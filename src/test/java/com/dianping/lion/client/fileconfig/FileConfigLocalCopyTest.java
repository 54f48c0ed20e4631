/*
 * Checks that file content fetched once is persisted locally and can be read by a separate JVM
 * after the config server has stopped. The parent fetches content stamped to be unique, stops the
 * server, then runs this class's main in a child process with the same class path and selected
 * system properties. The child writes what it reads to a temporary file, and the parent compares
 * that file with the original content.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.stub.ConfigServer;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The persisted copy is read by a new process while the server is away (the managers are per-process singletons). */
public class FileConfigLocalCopyTest {

    /** Child process: writes the content of file args[0] of appkey demo to the file args[1]. */
    public static void main(String[] args) throws Exception {
        // String.valueOf turns a null result into the text "null", so a failed read shows up as a
        // mismatch in the parent rather than a crash here.
        String content = new FileConfigClient("demo").getFileContent(args[0]);
        Files.write(new File(args[1]).toPath(), String.valueOf(content).getBytes("UTF-8"));
        System.exit(0);
    }

    @Test
    public void newProcessReadsPersistedCopyWhenServerIsAway() throws Exception {
        ConfigServer server = ConfigServerFixture.start();
        // nanoTime makes the content unique to this run, so a copy persisted by an earlier run
        // cannot satisfy the assertion.
        String content = "kept " + System.nanoTime();
        server.setFile("demo", "local.txt", content);
        assertEquals(content, new FileConfigClient("demo").getFileContent("local.txt"));
        // With the server stopped, the child can only get the content from the persisted copy.
        server.stop();

        File out = File.createTempFile("fileconfig", ".txt");
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // Only the lion.* properties and lastWorkingConfigDir are passed on, so the child sees the
        // same settings and local directory as this JVM.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("lion.") || name.equals("lastWorkingConfigDir")) cmd.add("-D" + name + "=" + System.getProperty(name));
        }
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(getClass().getName());
        cmd.add("local.txt");
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Exit code 0 means main reached System.exit(0) without throwing.
        assertEquals(0, p.waitFor());
        assertEquals(content, new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        out.delete();
    }
}
