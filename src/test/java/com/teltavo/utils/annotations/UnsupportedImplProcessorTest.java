/*
 * Compiles small sources with the system Java compiler, passing the test classpath so the
 * processor for @UnsupportedImplementation and @DelegatingImplementation is found, then loads the
 * output and checks the generated classes through reflection. An @UnsupportedImplementation
 * interface gets a class named "Unsupported" plus its simple name, whose methods throw
 * UnsupportedOperationException. @DelegatingImplementation gets a class with the given name whose
 * constructor takes an instance of the interface and forwards each call to it.
 */
package com.teltavo.utils.annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnsupportedImplProcessorTest {

    /**
     * The interface inherits run from Runnable, declares a checked exception and a varargs method,
     * and asks for the delegating class in another package, "other".
     */
    private static final String SOURCE = "package demo;\n"
            + "import com.teltavo.utils.annotations.*;\n"
            + "@UnsupportedImplementation\n"
            + "@DelegatingImplementation(className = \"other.Wrapped\")\n"
            + "public interface Greeter extends Runnable {\n"
            + "    String greet(String name, int times) throws java.io.IOException;\n"
            + "    void reset(long... values);\n"
            + "}\n";

    /**
     * The annotated interface is nested, yet the generated class is loaded below as the top-level
     * demo.UnsupportedInner.
     */
    private static final String NESTED = "package demo;\n"
            + "public class Outer {\n"
            + "    @com.teltavo.utils.annotations.UnsupportedImplementation\n"
            + "    public interface Inner { int size(); }\n"
            + "}\n";

    @Test
    void javacFindsTheProcessorAndGeneratesBothClasses(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("demo/Greeter.java");
        Files.createDirectories(source.getParent());
        Files.write(source, SOURCE.getBytes(StandardCharsets.UTF_8));
        Path nested = Files.write(dir.resolve("demo/Outer.java"), NESTED.getBytes(StandardCharsets.UTF_8));
        Path out = Files.createDirectory(dir.resolve("out"));

        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams make javac use the standard input, output and error; a status of 0 means
        // both sources compiled.
        int status = javac.run(null, null, null, "-classpath", System.getProperty("java.class.path"), "-d", out.toString(),
                               source.toString(), nested.toString());
        assertEquals(0, status);

        // The test class loader is the parent so the annotations and the interface's supertypes
        // resolve; try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toUri().toURL() }, getClass().getClassLoader())) {
            Class<?> greeter = loader.loadClass("demo.Greeter");
            Object unsupported = loader.loadClass("demo.UnsupportedGreeter").getConstructor().newInstance();
            Method greet = greeter.getMethod("greet", String.class, int.class);
            // A reflective call wraps the thrown exception, so the cause is checked.
            InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> greet.invoke(unsupported, "a", 1));
            assertTrue(e.getCause() instanceof UnsupportedOperationException);
            // The inherited run method throws as well.
            assertThrows(UnsupportedOperationException.class, () -> ((Runnable) unsupported).run());
            Class<?> inner = loader.loadClass("demo.UnsupportedInner");
            assertTrue(loader.loadClass("demo.Outer$Inner").isAssignableFrom(inner));

            StringBuilder calls = new StringBuilder();
            // The proxy records each method name with its arguments and answers greet with "hello
            // " plus the first argument, and null for the void methods.
            Object target = Proxy.newProxyInstance(loader, new Class<?>[] { greeter }, (proxy, method, args) -> {
                calls.append(method.getName()).append(args == null ? "[]" : Arrays.deepToString(args));
                return "greet".equals(method.getName()) ? "hello " + args[0] : null;
            });
            // The delegating class is built with a constructor that takes the interface type.
            Object delegating = loader.loadClass("other.Wrapped").getConstructor(greeter).newInstance(target);
            assertEquals("hello bob", greet.invoke(delegating, "bob", 2));
            ((Runnable) delegating).run();
            greeter.getMethod("reset", long[].class).invoke(delegating, new long[] { 7L });
            // The log shows each of the three calls forwarded once, in order, with unchanged
            // arguments; the varargs call arrives as one long array.
            assertEquals("greet[bob, 2]run[]reset[[7]]", calls.toString());
        }
    }
}
