/*
 * Exercises FileConfigClient against a config server that is started once for the whole class. It
 * reads a file as a string and as a byte stream, expects null for an unknown file, and receives
 * changes pushed to listeners. Because the server is shared static state, each test uses its own
 * file names under appkey demo. Listeners feed blocking queues, so a test can wait with a timeout
 * for the value a change carries.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.stub.ConfigServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class FileConfigClientTest {

    /**
     * Shared by both tests; it is started before the first test and stopped after the last.
     */
    static ConfigServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ConfigServerFixture.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Queues each changed value. A caller polls with a timeout, so a change that never arrives
     * shows up as null instead of hanging the test.
     */
    static BlockingQueue<String> listen(FileConfigClient client, String name) {
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        client.addListener(name, new ConfigListener() {
            public void configChanged(ConfigEvent event) {
                seen.add(event.getValue());
            }
        });
        return seen;
    }

    @Test
    public void readsContentStreamAndChanges() throws Exception {
        // Both the string and the UTF-8 bytes of the stream are compared, so this text must match
        // the data file exactly, including the trailing newline.
        String rules = "{\"maxRetries\": 3, \"blocked\": [\"10.0.0.1\"]}\n"; // stubs/config-server-data.json
        FileConfigClient client = new FileConfigClient("demo");
        assertEquals(rules, client.getFileContent("rules.json"));
        InputStream in = client.getFileStream("rules.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        assertArrayEquals(rules.getBytes(StandardCharsets.UTF_8), out.toByteArray());
        assertNull(client.getFileContent("missing.json"));

        // The listener is registered before the server-side change, so the change cannot slip past
        // it.
        BlockingQueue<String> seen = listen(client, "rules.json");
        server.setFile("demo", "rules.json", "{\"maxRetries\": 5}");
        assertEquals("{\"maxRetries\": 5}", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("{\"maxRetries\": 5}", client.getFileContent("rules.json"));
    }

    @Test
    public void contentWithWrongDigestIsNotTaken() throws Exception {
        FileConfigClient client = new FileConfigClient("demo");
        // The fourth argument is a digest that does not match the content, so the first load must
        // refuse the file and report null.
        server.setFile("demo", "forged.txt", "x", "d3Jvbmc=");
        assertNull(client.getFileContent("forged.txt")); // first load

        server.setFile("demo", "digest.txt", "good");
        BlockingQueue<String> seen = listen(client, "digest.txt");
        server.setFile("demo", "digest.txt", "bad", "d3Jvbmc=");
        // A change whose digest does not match must never reach the listener. The 1.5 s poll
        // bounds the wait for a notification that should not come.
        assertNull(seen.poll(1500, TimeUnit.MILLISECONDS)); // change by long poll
        assertEquals("good", client.getFileContent("digest.txt"));
        // The copy kept on local disk also holds the last accepted content, not the rejected one.
        assertEquals("good", new String(Files.readAllBytes(Paths.get("/data/appdatas/lion/fileConfig/demo/digest.txt")), "UTF-8"));
        server.setFile("demo", "digest.txt", "fixed");
        // A later change with a matching digest is delivered, so rejecting one change does not
        // stop later updates.
        assertEquals("fixed", seen.poll(5, TimeUnit.SECONDS));
    }
}
