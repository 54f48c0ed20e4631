/*
 * Checks SecSdk's SQL, shell, XML and header encoders by their exact output. One run of a real sh
 * shows that an encoded argument is printed back unchanged.
 */
package com.sankuai.security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class InjectionEncodingTest {

    @Test
    public void sqlValuesCannotCloseTheQuoteAndIdentifiersAreWhitelisted() {
        assertEquals("o''x", SecSdk.encodeForSQL("o'x"));
        // a backslash cannot swallow the doubled quote
        assertEquals("\\\\'' or 1=1 -- ", SecSdk.encodeForSQL("\\' or 1=1 -- "));
        // A newline and a double quote become backslash escapes.
        assertEquals("a\\nb\\\"", SecSdk.encodeForSQL("a\nb\""));
        assertTrue(SecSdk.isValidSqlIdentifier("users"));
        // One dot is allowed, as in schema.table; "a.b.c" with two dots is rejected.
        assertTrue(SecSdk.isValidSqlIdentifier("shop.order_2"));
        for (String bad : new String[] {"a;drop", "1users", "a b", "a.b.c", "name--", "", null}) {
            assertFalse(bad, SecSdk.isValidSqlIdentifier(bad));
        }
    }

    @Test
    public void osArgumentReachesTheShellAsPlainText() throws Exception {
        assertEquals("file-1.txt", SecSdk.encodeForOS("file-1.txt"));
        assertEquals("a\\;b\\|c\\`id\\`", SecSdk.encodeForOS("a;b|c`id`"));
        String hostile = "x; echo pwned\n| cat `id` $(id) 'q\" > /tmp/o &\\";
        // This needs sh on the PATH. printf %s writes its argument as it is and repeats without
        // spaces for extra arguments, so exact equality shows the shell kept every character as
        // literal text in one argument.
        Process p = new ProcessBuilder("sh", "-c", "printf %s " + SecSdk.encodeForOS(hostile)).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        // An exit status of 0 means sh parsed the command without error.
        assertEquals(0, p.waitFor());
        assertEquals(hostile, out.toString("UTF-8"));
    }

    @Test
    public void xmlAndHeaderValues() {
        assertEquals("&lt;a b=&#39;c&#39; d=&#34;e&#34;&gt;&amp;", SecSdk.encodeForXML("<a b='c' d=\"e\">&"));
        // Both raw CR LF and their percent-encoded forms are removed.
        assertEquals("ab", SecSdk.securityRSHeaderInjection("a%0D%0Ab\r\n"));
        assertEquals("Set-Cookie: x", SecSdk.securityRSHeaderInjection("Set-Cookie: %0ax\n"));
    }
}
