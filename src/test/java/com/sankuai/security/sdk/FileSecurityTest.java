/*
 * Checks SecSdk's file guards. securityLFI judges paths against a root, isValidFileName judges
 * bare names with an optional extension list, and isSecurityFilePath judges request paths.
 * securityFileUploads runs inside an embedded Jetty servlet that receives hand-built multipart
 * posts. TemporaryFolder gives each test fresh directories and deletes them afterwards.
 */
package com.sankuai.security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSecurityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pathsMustStayInsideRootAndNamesMustBeBare() throws IOException {
        Path root = tmp.newFolder("root").toPath();
        assertTrue(SecSdk.securityLFI(root, root.resolve("a/b.txt")));
        // A relative path is judged after normalization against the root, so a/../b.txt stays
        // inside.
        assertTrue(SecSdk.securityLFI(root, Paths.get("a/../b.txt")));
        assertFalse(SecSdk.securityLFI(root, root.resolve("../etc/passwd")));
        assertFalse(SecSdk.securityLFI(root, Paths.get("../../etc/passwd")));
        assertFalse(SecSdk.securityLFI(root, Paths.get("/etc/passwd")));
        // A link inside the root points at its parent, and a path through it must fail, so the
        // check follows links instead of comparing text. This needs a file system with symbolic
        // links; otherwise createSymbolicLink throws and the test errors.
        Files.createSymbolicLink(root.resolve("out"), tmp.getRoot().toPath());
        assertFalse(SecSdk.securityLFI(root, root.resolve("out/x")));

        assertTrue(SecSdk.isValidFileName("report 1.pdf"));
        // Extension matching ignores letter case and accepts entries with spaces or a leading dot,
        // such as " .png".
        assertTrue(SecSdk.isValidFileName("a.JPG", "jpg, .png"));
        // Rejected in turn: a name with a path part, a ';' before the extension, an embedded NUL,
        // "..", a trailing dot, and the empty name.
        for (String bad : new String[] {"../a.jpg", "a.jsp;.jpg", "a.jpg\0.jsp", "..", "a.jpg.", ""}) {
            assertFalse(bad, SecSdk.isValidFileName(bad));
        }
        assertTrue(SecSdk.isValidFileName("a.jpg", "jpg,png"));
        assertFalse(SecSdk.isValidFileName("a.jsp", "jpg,png"));
        // A name that equals an allowed extension but has no dot is rejected.
        assertFalse(SecSdk.isValidFileName("jpg", "jpg,png"));

        // ".." inside a segment and a '%' that starts no escape both pass. Traversal fails whether
        // written plainly, with backslashes, percent-encoded once or encoded twice, and so does an
        // encoded NUL.
        assertTrue(SecSdk.isSecurityFilePath("img/2024/a..b.png"));
        assertTrue(SecSdk.isSecurityFilePath("img/50%off.png"));
        for (String bad : new String[] {"img/../../etc/passwd", "..\\win.ini", "img/%2e%2e/x", "img/%252e%252e/x", "a%00.png"}) {
            assertFalse(bad, SecSdk.isSecurityFilePath(bad));
        }
    }

    @Test
    public void uploadsAreCheckedInAServletContainer() throws Exception {
        final File temp = tmp.newFolder("temp");
        // dest is not created here; the first upload writes a.jpg into it, so the upload call
        // creates it.
        final File dest = new File(tmp.getRoot(), "final");
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    // Arguments: a 16-byte size limit, the temp directory, the final directory,
                    // the allowed extensions, and a flag set by the reset query parameter. The
                    // renamed case below shows the flag swaps the name for a random UUID.
                    List<File> files = SecSdk.securityFileUploads(req, 16, temp, dest, "jpg,png",
                            req.getParameter("reset") != null);
                    resp.getWriter().print(files.get(0).getName());
                } catch (Exception e) {
                    // Every failure becomes status 400 with the exception's simple class name as
                    // the body, which the client then asserts.
                    resp.setStatus(400);
                    resp.getWriter().print(e.getClass().getSimpleName());
                }
            }
        }), "/upload");
        server.setHandler(context);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/upload";
            // A Windows-style client path in filename is cut down to its last segment, a.jpg.
            assertEquals("200 a.jpg", post(base, "C:\\pics\\a.jpg", "hello"));
            assertEquals("hello", new String(Files.readAllBytes(new File(dest, "a.jpg").toPath()), StandardCharsets.UTF_8));
            // A second upload with a name already in dest is refused.
            assertEquals("400 FileUploadException", post(base, "a.jpg", "again"));
            assertEquals("400 FileUploadException", post(base, "b.jsp", "<% x %>"));
            // "seventeen bytes!!" is 17 bytes, one over the limit.
            assertEquals("400 FileSizeLimitExceededException", post(base, "c.png", "seventeen bytes!!"));
            String renamed = post(base + "?reset=1", "d.PNG", "png");
            // 36 characters of hex and dashes make a UUID, and the extension is lowercased from
            // ".PNG".
            assertTrue(renamed, renamed.matches("200 [0-9a-f-]{36}\\.png"));
            // Only the two accepted uploads are in dest; the refused ones leave no file there.
            assertEquals(new HashSet<>(Arrays.asList("a.jpg", renamed.substring(4))),
                    new HashSet<>(Arrays.asList(dest.list())));
        } finally {
            server.stop();
        }
    }

    /**
     * Sends a two-part multipart body, a text field and then the file part, and returns the status
     * code and response body joined by a space.
     */
    private static String post(String url, String fileName, String content) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n--XyZ\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // For status 400 and above, getInputStream throws, so the body is read from the error
        // stream.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // The "\A" delimiter makes the whole stream one token; an empty body gives "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return code + " " + (s.hasNext() ? s.next() : "");
        }
    }
}
