/*
 * Copies a template directory tree into a target directory, replacing a placeholder pattern with a
 * base URL in every file that can be read as text. main loads a properties resource, reads four
 * settings and hands them to doReplace. doReplace walks the template tree and passes each file to
 * replaceFile. When replaceFile's line stream throws UncheckedIOException, doReplace copies that
 * file unchanged instead.
 */
package org.talmemex.replace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Application {
    public static void main(String... args) throws IOException {
        String configPath = "/config.properties";
        if (args.length > 0) {
            if (args[0] != null && !"".equals(args[0].trim())) {
                configPath = args[0];
            }
        }
        Properties prop = new Properties();
        // A path starting with "/" is looked up from the classpath root, and any other path is
        // resolved relative to this class's package; a missing resource gives null.
        InputStream configStream = Application.class.getResourceAsStream(configPath);
        if (configStream == null) {
            System.out.println("路径非法");
            return;
        }
        try (InputStream stream = configStream) {
            prop.load(stream);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("路径非法");
            return;
        }
        // Properties that are absent come back as null and are passed on unchecked.
        String templateDirectory = prop.getProperty("template.dir");
        String targetDirectory = prop.getProperty("target.dir");
        String baseURL = prop.getProperty("baseURL");
        String placeholder = prop.getProperty("placeholder");
        //开始执行复制-替换-写入操作
        doReplace(templateDirectory, targetDirectory, placeholder, baseURL);
    }

    private static void doReplace(String templateDirectory, String targetDirectory, String placeholder, String baseURL) throws IOException {
        final String absoluteTemplatePath = Paths.get(templateDirectory).toFile().getAbsolutePath();

        Files.walkFileTree(Paths.get(templateDirectory), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Strips the absolute template prefix, so the leading separator stays: with
                // template /t and file /t/a/b.html this yields /a/b.html, and target out becomes
                // out/a/b.html.
                String relativePath = file.toFile().getAbsolutePath().substring(absoluteTemplatePath.length());
                String targetPath = targetDirectory + relativePath;
                try {
                    replaceFile(file, targetPath, placeholder, baseURL);
                } catch (UncheckedIOException e) {
                    // files that cannot be processed as text are copied unchanged
                    System.out.println("copy to ===>" + targetPath);
                    // Any older target is deleted, because Files.copy without
                    // REPLACE_EXISTING throws if the target exists.
                    Paths.get(targetPath).toFile().delete();
                    if (!Paths.get(targetPath).toFile().getParentFile().exists()) {
                        Paths.get(targetPath).toFile().getParentFile().mkdirs();
                    }
                    Files.copy(file, Paths.get(targetPath));
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    protected static void replaceFile(Path file, String targetPath, String placeholder, String baseURL) throws IOException {
        List<String> replaceLines;
        try (Stream<String> lines = Files.lines(file)) {
            // replaceAll treats placeholder as a regular expression and baseURL as a replacement
            // string, so "$" and "\" in baseURL have special meaning.
            replaceLines = lines.map((str) -> str.replaceAll(placeholder, baseURL)).collect(Collectors.toList());
        }
        File targetFile = new File(targetPath);
        System.out.println("write to ===>" + targetFile.getAbsolutePath());
        // createNewFile runs only when the parent was missing; Files.write creates or truncates
        // the file either way.
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
            targetFile.createNewFile();
        }
        // Files.write encodes as UTF-8 and ends every line, including the last, with the platform
        // line separator.
        Files.write(targetFile.toPath(), replaceLines);
    }
}
