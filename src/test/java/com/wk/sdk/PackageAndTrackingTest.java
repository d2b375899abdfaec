/*
 * Checks the H5 package lifecycle, the media-tracking output for each platform, and the helper
 * rules beneath them. Those rules are numeric version comparison, zip extraction that refuses
 * entries escaping the target, and token insertion into notice and report URLs. Package tests read
 * files under files/html5package and use reinit to repeat the init request without a new splash,
 * so a newer html5Version from the server leads to a fresh download. Tracking is checked through
 * the printed log each platform writes.
 */
package com.wk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wk.sdk.core.MediaTrack;
import com.wk.sdk.core.SdkManager;
import com.wk.sdk.core.WkSdk;
import com.wk.sdk.utils.AppUtils;
import com.wk.sdk.utils.Html5PackageManager;
import com.wk.sdk.utils.UrlBuilder;
import com.wk.sdk.utils.ZipUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** H5 package, media tracking, and the version, zip and URL rules they rest on. */
public class PackageAndTrackingTest extends SdkTestBase {

    /**
     * Resolves a name under the unpacked H5 directory; an empty name gives the directory itself.
     */
    private File packageFile(String name) {
        return new File(app.getFilesDir(), "html5package/" + name);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes a zip holding the given entry plus version.txt containing 0.9, which is where the
     * package manager reads its local version.
     */
    private static void zip(File file, String entry, String text) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write("0.9".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Whether this process still holds the file open (Linux lists its descriptors in /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        // Uses the canonical path because the links in /proc/self/fd hold resolved paths, so a
        // plain path could fail to match.
        String path = file.getCanonicalPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            });
        }
    }

    /**
     * Repeats the init request and waits for its callback, so the package checks run after init
     * has handled the new answer.
     */
    private void reinit() {
        initListener.flags.clear();
        SdkManager.initReport(null);
        waitFor(() -> !initListener.flags.isEmpty());
    }

    @Test
    public void html5PackageIsDownloadedAndReplacedByANewerVersionOnly() throws Exception {
        initSdk();
        waitFor(() -> packageFile("version.txt").exists());
        assertEquals("1.0.0", read(packageFile("version.txt")));
        assertTrue(read(packageFile("index.html")).contains("setTokenInfo"));
        // Once unpacked, dist.zip must no longer be held open by this process.
        assertFalse("the unzipped package's zip is closed", isOpen(new File(app.getFilesDir(), "dist.zip")));

        // A hand-made file survives reinit only while the package is kept; a newer version
        // rebuilds the directory and removes it.
        File marker = packageFile("marker");
        assertTrue(marker.createNewFile());
        reinit();
        assertTrue("same version is kept", marker.exists());

        server.html5Version = "1.1.0";
        reinit();
        waitFor(() -> packageFile("version.txt").exists() && !marker.exists());
        assertEquals("1.1.0", read(packageFile("version.txt")));
    }

    @Test
    public void localDistZipIsUnzippedAndABadOneDeleted() throws Exception {
        WkSdk.setApplicationOnCreate(app);
        File dist = new File(app.getFilesDir(), "dist.zip");
        zip(dist, "index.html", "<html>local</html>");
        // A dist.zip already in the files directory is unpacked on init, and its version.txt
        // becomes the local version.
        Html5PackageManager.init(app);
        assertEquals("<html>local</html>", read(packageFile("index.html")));
        assertEquals("0.9", Html5PackageManager.readLocalVersion(app));

        AppUtils.deleteFile(packageFile("").getPath());
        // A file that is not a zip makes init delete both that file and any partial package
        // directory.
        Files.write(dist.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        Html5PackageManager.init(app);
        assertFalse(dist.exists());
        assertFalse(packageFile("").exists());
    }

    @Test
    public void zipEntriesOutsideTheTargetAreRejected() throws Exception {
        File base = app.getCacheDir();
        File evil = new File(base, "zip" + File.separator + "evil.txt");
        File zip = new File(base, "slip.zip");
        // Joined to zip/out without checks, the entry ../evil.txt would land at zip/evil.txt.
        zip(zip, "../evil.txt", "x");
        String target = new File(base, "zip/out").getPath();
        // Both the File entry point and the path entry point must throw IOException and write
        // nothing outside the target.
        try {
            ZipUtils.extractZip(zip, target);
            fail("extractZip accepted ../");
        } catch (IOException expected) {
            assertFalse(evil.exists());
        }
        try {
            ZipUtils.extractZipFromPath(zip.getPath(), target);
            fail("extractZipFromPath accepted ../");
        } catch (IOException expected) {
            assertFalse(evil.exists());
        }
    }

    @Test
    public void compareVersionComparesNumericParts() {
        // Parts compare as numbers, not text: 1.10 beats 1.9 since 10 > 9, and 2 is below 10.
        // Missing or empty parts count as zero, so 1.0.0 equals 1, the empty string equals 0, and
        // 1..2 equals 1.0.2.
        assertEquals(-1, AppUtils.compareVersion("1.0", "1.0.1"));
        assertEquals(1, AppUtils.compareVersion("1.10", "1.9"));
        assertEquals(-1, AppUtils.compareVersion("2", "10"));
        assertEquals(0, AppUtils.compareVersion("1.0.0", "1"));
        assertEquals(0, AppUtils.compareVersion("", "0"));
        assertEquals(0, AppUtils.compareVersion("1..2", "1.0.2"));
    }

    @Test
    public void appendTokenReplacesOrAddsTheToken() throws Exception {
        initSdk();
        // The notice URL already has a token, which is replaced in place; the report URL has no
        // query, so the token is appended after a question mark.
        SdkManager.sessionStore.setNoticeUrl("https://h.example/n?token=old&a=1");
        SdkManager.sessionStore.setReportDataUrl("https://h.example/r");
        login(new Recorder(), inAnHour());
        assertEquals("https://h.example/n?token=tk1&a=1", UrlBuilder.getNoticeUrl());
        assertEquals("https://h.example/r?token=tk1", UrlBuilder.getReportUrl());
    }

    @Test
    public void mediaTrackReportsEachPlatformsEvents() throws Exception {
        // Each row names a platform, then the lines its log must contain after init, activate,
        // login, register, pay and quit; the wording of those lines differs per platform.
        String[][] expected = {
                {"toutiao", "[toutiao stand-in] AppLog.init appId=a1 channel=c1", "[toutiao stand-in] login",
                        "[toutiao stand-in] register method=phone", "[toutiao stand-in] purchase count=1 currency=¥ success=true amount=6"},
                {"iqiyi", "[iqiyi stand-in] init appId=a1 channel=c1 oaid=", "[iqiyi stand-in] login",
                        "[iqiyi stand-in] register", "[iqiyi stand-in] purchase {\"money\":6}"},
                {"uc", "[uc stand-in] init appID=a1 appName=n1 appChannel=c1", "[uc stand-in] launch",
                        "[uc stand-in] event {event=role}", "[uc stand-in] event {event=register, success=true, type=phone}",
                        "[uc stand-in] event {event=pay, success=true, amount=6}", "[uc stand-in] exit"},
                {"kuaishou", "[kuaishou stand-in] init appId=a1 appName=n1 appChannel=c1", "[kuaishou stand-in] pageResume",
                        "[kuaishou stand-in] appActive", "[kuaishou stand-in] register", "[kuaishou stand-in] pay amount=6",
                        "[kuaishou stand-in] pagePause"}};
        for (String[] platform : expected) {
            // init switches the active platform; the checks use contains on the whole log, so
            // earlier platforms' lines remain in it.
            MediaTrack.init(app, platform[0], "a1", "n1", "c1");
            MediaTrack.activate();
            MediaTrack.login();
            MediaTrack.register("phone");
            MediaTrack.pay(6);
            MediaTrack.quit();
            for (int i = 1; i < platform.length; i++) {
                assertTrue(printed(), printed().contains(platform[i]));
            }
        }
        String before = printed();
        // After an unknown platform name, later calls print nothing.
        MediaTrack.init(app, "other", "a1", "n1", "c1");
        MediaTrack.login();
        assertEquals(before, printed());
    }
}
