package com.galvitia.penangtourism;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Test host helpers for tests run by CmsTestRunner: the CMS stand-in's content and request log,
 * and running the main looper until a condition holds.
 */
public final class AppTestSupport {

    public static final Path CMS_DIR = Paths.get(System.getProperty("cms.dir"));
    private static final Path CMS_LOG = CMS_DIR.resolve("requests.log");

    private AppTestSupport() {
    }

    /** The origin every CMS request goes to. */
    public static String cmsUrl() {
        return System.getProperty("cms.url");
    }

    /** The stand-in's request log, one line a request. */
    public static String cmsLog() throws IOException {
        return new String(Files.readAllBytes(CMS_LOG), StandardCharsets.UTF_8);
    }

    /** How many times the part stands in the stand-in's request log. */
    public static int cmsRequests(String part) throws IOException {
        return cmsLog().split(Pattern.quote(part), -1).length - 1;
    }

    /** Rewrites one of the stand-in's content files (relative to stubs/cms), as the CMS's editor would. */
    public static void writeCmsFile(String relativePath, String text) throws IOException {
        Files.write(CMS_DIR.resolve(relativePath), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String readCmsFile(String relativePath) throws IOException {
        return new String(Files.readAllBytes(CMS_DIR.resolve(relativePath)), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper, letting its clock go on 100 ms a step, until the condition holds;
     * fails after 20 s of real time.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given time of its clock, in 100 ms steps. */
    public static void idleFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
