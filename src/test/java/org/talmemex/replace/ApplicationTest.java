/*
 * JUnit tests that write source files under target/test-data, run Application.main, and check the
 * files it produces. Each test starts from an empty data folder. The helpers write UTF-8 text,
 * creating parent folders first, and delete whole trees. The tests cover the default config, a
 * config path given as an argument, byte-exact copying of binary files, and a missing config that
 * prints a message.
 */
package org.talmemex.replace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

// The folders are the ones named in src/test/resources/config.properties and other.properties.
public class ApplicationTest {
    private static final Path DATA = Paths.get("target/test-data");
    private static final Path TEMPLATE = DATA.resolve("template");
    private static final Path SITE = DATA.resolve("site");

    /**
     * Runs before every test, so files left by an earlier test cannot make a later assertion pass.
     */
    @Before
    public void clean() throws IOException {
        deleteAll(DATA);
    }

    @Test
    public void defaultConfigReplacesPlaceholderInWholeTree() throws IOException {
        write(TEMPLATE.resolve("index.html"), "a @baseURL@ b @baseURL@\nplain\n");
        write(TEMPLATE.resolve("blog/post.html"), "<a href=\"@baseURL@/x\">");
        // Runs main twice, with no arguments and with one blank argument, and expects the default
        // config both times; SITE is cleared each round so the second check cannot see the first
        // run's output.
        for (String[] args : new String[][] {{}, {" "}}) {
            deleteAll(SITE);
            Application.main(args);
            // readAllLines drops the final newline, so the three-line source yields exactly two
            // lines.
            assertEquals(Arrays.asList("a http://localhost:8080 b http://localhost:8080", "plain"),
                    Files.readAllLines(SITE.resolve("index.html")));
            assertEquals(Arrays.asList("<a href=\"http://localhost:8080/x\">"),
                    Files.readAllLines(SITE.resolve("blog/post.html")));
        }
    }

    @Test
    public void argumentNamesAnotherConfig() throws IOException {
        write(DATA.resolve("other-template/page.txt"), "{{url}} and {{ url }}");
        Application.main("/other.properties");
        assertEquals(Arrays.asList("https://example.org and https://example.org"),
                Files.readAllLines(DATA.resolve("other-site/page.txt")));
        // Shows that only the target named in the other config was written.
        assertFalse(Files.exists(SITE));
    }

    @Test
    public void binaryFileIsCopiedByteForByteOverOlderCopy() throws IOException {
        // 0xC3 0x28 and 0xFF are not valid UTF-8, so any decode and re-encode as text would change
        // these bytes.
        byte[] bytes = {(byte) 0xC3, 0x28, 0x0A, (byte) 0xFF, 0x00};
        Files.createDirectories(TEMPLATE);
        Files.write(TEMPLATE.resolve("image.bin"), bytes);
        // An existing different file in the target checks that it gets overwritten.
        write(SITE.resolve("image.bin"), "older copy");
        Application.main();
        assertArrayEquals(bytes, Files.readAllBytes(SITE.resolve("image.bin")));
    }

    @Test
    public void missingConfigPrintsErrorAndWritesNothing() throws IOException {
        write(TEMPLATE.resolve("index.html"), "@baseURL@");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The finally block restores stdout even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Application.main("/missing.properties");
        } finally {
            System.setOut(original);
        }
        // trim removes the line ending after the printed message.
        assertEquals("路径非法", new String(out.toByteArray(), StandardCharsets.UTF_8).trim());
        assertFalse(Files.exists(SITE));
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void deleteAll(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts children before their parents, so each folder is empty when
                // it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
