package com.galvitia.penangtourism;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Robolectric's runner, after starting the CMS stand-in (stubs/cms) once per run on a free port,
 * from a copy of its folder (system property "cms.dir") so that tests may change its content, and
 * pointing the app at it through the "cms.url" setting before the app is created.
 */
public class CmsTestRunner extends RobolectricTestRunner {

    public CmsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startCms();
    }

    private static synchronized void startCms() throws InitializationError {
        if (System.getProperty("cms.dir") != null) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("cms");
            Path source = Paths.get("stubs", "cms").toAbsolutePath();
            try (Stream<Path> files = Files.walk(source)) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = dir.resolve(source.relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Process server = new ProcessBuilder("python3", dir.resolve("server.py").toString(), "0")
                    .redirectError(dir.resolve("requests.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("cms.url", "http://" + first.substring("listening ".length()));
            System.setProperty("cms.dir", dir.toString());
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }
}
