/*
 * Both public entry points wrap an allow rule (a whitelist or a blacklist) as a ClassRule and hand
 * it to read. read overrides the stream's class and proxy resolution hooks, so check runs on each
 * name before the class is resolved. check strips array prefixes and the L…; wrapper, so a rule
 * only ever sees element class names. Exactly one object is read, and the stream is closed
 * afterwards.
 */
package com.sankuai.security.sdk.core.deserialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.regex.Pattern;

/**
 * Reads one object, judging every class named in the stream (superclasses, field types, proxy
 * interfaces included) before it is loaded. A refused class throws InvalidClassException.
 */
public class ObjectInputStreamChecker {

    // classes and packages used by known deserialization gadget chains
    private static final String[] BLACKLIST = {
        "org.apache.commons.collections.functors.",
        "org.apache.commons.collections4.functors.",
        "org.apache.commons.beanutils.BeanComparator",
        "org.codehaus.groovy.runtime.",
        "org.springframework.beans.factory.ObjectFactory",
        "org.springframework.core.SerializableTypeWrapper",
        "org.springframework.aop.",
        "com.sun.org.apache.xalan.internal.xsltc.trax.",
        "org.apache.xalan.xsltc.trax.",
        "com.sun.rowset.JdbcRowSetImpl",
        "com.sun.jndi.",
        "javax.management.",
        "java.rmi.",
        "sun.rmi.",
        "sun.reflect.annotation.AnnotationInvocationHandler",
        "java.lang.reflect.Proxy",
        "java.lang.Runtime",
        "java.lang.ProcessBuilder",
        "java.net.URLClassLoader",
        "javax.script.",
        "bsh.",
        "clojure.",
        "com.mchange.v2.c3p0.",
        "org.hibernate.",
        "org.python.core.",
        "net.sf.json.",
        "com.alibaba.fastjson.JSONArray",
        "com.alibaba.fastjson.JSONObject",
        "com.fasterxml.jackson.databind.node.POJONode",
        "javassist.",
        "org.mozilla.javascript.",
    };

    // String, boxed primitives and their supertypes, always readable with a whitelist
    private static final Pattern BASIC = Pattern.compile(
            "java\\.lang\\.(String|Boolean|Byte|Character|Short|Integer|Long|Float|Double|Number|Enum)");

    /**
     * Only classes whose names equal or fully match one of the given regular expressions are read,
     * besides String, boxed primitives and arrays of allowed element types.
     */
    public static Object checkObjectInputStream(ByteArrayInputStream bais, final String[] whiteClassesPattern)
            throws IOException, ClassNotFoundException {
        // A null whitelist gives zero patterns, so only the BASIC names and arrays of them pass. A
        // malformed regex throws PatternSyntaxException before any byte is read.
        final Pattern[] patterns = new Pattern[whiteClassesPattern == null ? 0 : whiteClassesPattern.length];
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = Pattern.compile(whiteClassesPattern[i]);
        }
        return read(bais, new ClassRule() {
            public boolean accepts(String className) {
                // matches() needs a full match, so "java.lang.StringBuilder" is not accepted here.
                // Number and Enum are listed because the stream also names superclasses, for
                // example Number when it reads an Integer.
                if (BASIC.matcher(className).matches()) {
                    return true;
                }
                for (int i = 0; i < patterns.length; i++) {
                    // The equals test lets literal names containing "$" pass. As a regex, "a.B$C"
                    // treats "$" as an anchor and would not match the name "a.B$C". The full match
                    // also means the pattern "com.x.Foo" does not accept "com.x.FooBar".
                    if (className.equals(whiteClassesPattern[i]) || patterns[i].matcher(className).matches()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Every class is read except those of known gadget chains. */
    public static Object checkObjectInputStream(ByteArrayInputStream bais)
            throws IOException, ClassNotFoundException {
        return read(bais, new ClassRule() {
            public boolean accepts(String className) {
                for (String bad : BLACKLIST) {
                    // An entry that ends in "." is a package prefix, and any other entry must
                    // equal the name exactly. For example, "org.hibernate.Foo" is refused by its
                    // prefix, while "java.lang.RuntimeException" passes, because
                    // "java.lang.Runtime" only matches itself.
                    if (bad.endsWith(".") ? className.startsWith(bad) : className.equals(bad)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private interface ClassRule {
        boolean accepts(String className);
    }

    private static Object read(ByteArrayInputStream bais, final ClassRule rule)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(bais) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The check comes before super.resolveClass, so a refused class is never loaded or
                // initialized.
                check(desc.getName(), rule);
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxies are first judged under the name java.lang.reflect.Proxy. The blacklist
                // therefore refuses every proxy, and a whitelist must allow that name before each
                // interface is judged.
                check("java.lang.reflect.Proxy", rule);
                for (String name : interfaces) {
                    check(name, rule);
                }
                return super.resolveProxyClass(interfaces);
            }
        };
        try {
            return in.readObject();
        } finally {
            // The close runs in finally, so the stream is also closed when check or readObject
            // throws.
            in.close();
        }
    }

    private static void check(String className, ClassRule rule) throws InvalidClassException {
        String name = className;
        // arrays are judged by their element type; arrays of primitives always pass
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        } else if (name.length() == 1 && !name.equals(className)) {
            return;
        }
        if (!rule.accepts(name)) {
            // The exception carries the full original name, including any array prefix.
            throw new InvalidClassException(className, "class not allowed to be deserialized");
        }
    }
}
