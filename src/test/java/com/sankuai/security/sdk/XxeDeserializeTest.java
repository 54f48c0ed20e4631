/*
 * Checks two SecSdk guards. securityXXE accepts well-formed XML, internal entities included, but
 * refuses external entities, external parameter entities, external DTDs and malformed text.
 * securityDeserialize reads Java-serialized data, with a regex whitelist of class names or with
 * none, and throws InvalidClassException, whose message begins with the class name, for a class it
 * refuses.
 */
package com.sankuai.security.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.BadAttributeValueExpException;

import org.junit.Test;

public class XxeDeserializeTest {

    @Test
    public void documentsWithExternalEntitiesAreRefused() {
        assertTrue(SecSdk.securityXXE("<?xml version=\"1.0\"?><a><b k=\"v\">x</b></a>"));
        assertTrue(SecSdk.securityXXE("<!DOCTYPE a [<!ENTITY e \"v\">]><a>&e;</a>"));
        assertFalse(SecSdk.securityXXE("<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><a>&e;</a>"));
        assertFalse(SecSdk.securityXXE("<!DOCTYPE a [<!ENTITY % p SYSTEM \"http://127.0.0.1:9/x.dtd\"> %p;]><a/>"));
        assertFalse(SecSdk.securityXXE("<!DOCTYPE a PUBLIC \"-//x//y\" \"http://127.0.0.1:9/x.dtd\"><a/>"));
        // Malformed XML gives false rather than an exception.
        assertFalse(SecSdk.securityXXE("<a><b></a>"));
    }

    @Test
    public void onlyAcceptedClassesAreRead() throws Exception {
        // The list holds a String, an Integer and a long[]. The long[] is checked only through the
        // size, since arrays compare by identity.
        List<Object> list = new ArrayList<>(Arrays.<Object>asList("a", 1, new long[] {2L}));
        byte[] bytes = serialize(list);
        // Whitelist entries are regular expressions, hence the escaped dots. With only ArrayList
        // named, the read still succeeds.
        Object read = SecSdk.securityDeserialize(new ByteArrayInputStream(bytes), new String[] {"java\\.util\\.ArrayList"});
        assertEquals(list.subList(0, 2), ((List<?>) read).subList(0, 2));
        assertEquals(list.size(), ((List<?>) read).size());
        try {
            // A whitelist that does not match ArrayList refuses the top-level class.
            SecSdk.securityDeserialize(new ByteArrayInputStream(bytes), new String[] {"java.util.HashMap"});
            fail();
        } catch (InvalidClassException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("java.util.ArrayList"));
        }
        // without a whitelist ordinary classes pass and gadget-chain classes do not
        assertEquals(3, ((List<?>) SecSdk.securityDeserialize(new ByteArrayInputStream(bytes))).size());
        try {
            // With no whitelist, this javax.management exception class is refused.
            SecSdk.securityDeserialize(new ByteArrayInputStream(serialize(new BadAttributeValueExpException("x"))));
            fail();
        } catch (InvalidClassException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("javax.management."));
        }
    }

    private static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
        }
        return bos.toByteArray();
    }
}
