/*
 * Checks the string rules in KeyUtils. These cover the project and data source group taken from
 * dotted keys, trimming, whole-value ${...} references, masking of secret keys, and component keys
 * decided by the archComponents list and the app name.
 */
package com.dianping.lion.client.util;

import static org.junit.Assert.*;

import com.dianping.lion.Environment;
import java.net.ServerSocket;
import org.junit.Assume;
import org.junit.Test;

public class KeyUtilsTest {

    @Test
    public void parsesKeysAndReferences() {
        // The project is the text before the first dot, or the whole key when there is no dot.
        assertEquals("demo", KeyUtils.getProjectFromKey("demo.a.b"));
        assertEquals("plain", KeyUtils.getProjectFromKey("plain"));
        assertEquals("demo.timeout", KeyUtils.fixKey("  demo.timeout "));
        // The group is the first two dotted parts, with or without anything after them.
        assertEquals("ds.db1", KeyUtils.getDsGroup("ds.db1.jdbc.url"));
        assertEquals("ds.db1", KeyUtils.getDsGroup("ds.db1"));

        // The value must be a reference as a whole once trimmed, and spaces inside the braces are
        // trimmed from the key. Empty braces or text before the reference do not count.
        assertTrue(KeyUtils.isReferenceValue(" ${other.key} "));
        assertEquals("other.key", KeyUtils.getReferencedKey("${ other.key }"));
        assertFalse(KeyUtils.isReferenceValue("${}"));
        assertFalse(KeyUtils.isReferenceValue("a ${b}"));
        assertFalse(KeyUtils.isReferenceValue(null));
    }

    @Test
    public void masksSecretKeys() {
        // Matching ignores case, as PassWord shows.
        assertTrue(KeyUtils.isSecretKey("demo.db.PassWord"));
        // A secret value becomes six asterisks while other keys keep their value; null stays null.
        assertEquals("******", KeyUtils.escape("demo.password", "s3cret"));
        assertEquals("30", KeyUtils.escape("demo.timeout", "30"));
        assertNull(KeyUtils.escape("demo.password", null));
    }

    @Test
    public void tellsComponentKeysFromArchList() throws Exception {
        if (System.getProperty("lion.meta.url") == null) {
            // a closed local port: the meta server is not needed here
            ServerSocket socket = new ServerSocket(0);
            System.setProperty("lion.meta.url", "127.0.0.1:" + socket.getLocalPort());
            socket.close();
        }
        // Set only when absent, so an app name given to the JVM is kept.
        if (System.getProperty("lion.app.name") == null) {
            System.setProperty("lion.app.name", "demo");
        }
        // The list has a space after the comma, and both names are expected to match, so entries
        // are trimmed.
        System.setProperty("archComponents", "pigeon, squirrel");
        try {
            assertTrue(KeyUtils.isComponentKey("pigeon.timeout"));
            assertFalse(KeyUtils.isComponentKey("demo.timeout"));
            // A bare component name with nothing after it is not a component key.
            assertFalse(KeyUtils.isComponentKey("pigeon"));

            String app = Environment.getAppName();
            // Skips the rest of the test when no app name can be found.
            Assume.assumeNotNull(app);
            // The project-specific form is app name, component, then the rest; without the app
            // prefix it does not count.
            assertTrue(KeyUtils.isProjectSpecificComponentKey(app + ".squirrel.ttl"));
            assertFalse(KeyUtils.isProjectSpecificComponentKey(app + ".other.ttl"));
            assertFalse(KeyUtils.isProjectSpecificComponentKey("squirrel.ttl"));
        } finally {
            // Only archComponents is cleared; any lion.* properties set above stay for later
            // tests.
            System.clearProperty("archComponents");
        }
    }
}
