/*
 * Tests file storage in the app's files directory. Saved ad parts and resources must load back
 * onto a fresh response with the same paths, and a file whose "_SUCCESS" marker is gone must not
 * load. Loading ads must drop parts that have no stored response, and clearAll must wipe ad files
 * only when the stored SDK version differs. JUnit makes a new instance for each test, so the
 * constructor starts every test from an emptied directory.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
public class FileAdStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same directory the storage writes into, used here to check files directly.
     */
    private final File dir = new File(context.getFilesDir(), "com.elvovia.ad");
    private final FileAdStorage storage = new FileAdStorage(context, new JsonParserFactory());
    private final byte[] movie = {1, 2, 3};

    public FileAdStorageTest() {
        storage.createStorageDir();
        // The version file matches, so this clears only as much as clearAll does for an unchanged
        // version, as the last test shows.
        storage.clearAll();
    }

    @Test
    public void savedPartAndResourceLoadBackWithTheirPaths() throws Exception {
        AdResponse ad = TestHost.ad();
        assertTrue(storage.saveAdPart(ad, ad.movie, movie).success);
        assertTrue(storage.saveResource(ad.resources.get(0), new byte[] {4}).success);

        AdResponse again = TestHost.ad();
        // A fresh response has no saved paths until loadAd finds the saved files.
        assertFalse(again.isReady());
        assertTrue(storage.loadAd(again).success);
        assertTrue(again.isReady());
        assertEquals(ad.movie.path, again.movie.path);
        // Resource paths are absolute and sit in the storage directory.
        assertEquals(new File(dir, "resource.a-image.png").getAbsolutePath(), again.resources.get(0).path);
        assertEquals(3, Files.readAllBytes(new File(again.movie.path).toPath()).length);
        // The directory must not be writable by other users.
        assertFalse("other apps may not write there",
                Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void fileWithoutItsMarkerIsNotLoaded() throws Exception {
        AdResponse ad = TestHost.ad();
        storage.saveAdPart(ad, ad.movie, movie);
        // Removing the marker makes the saved movie count as incomplete.
        assertTrue(new File(ad.movie.path + "_SUCCESS").delete());

        AdResult2 result = storage.loadAdPart(ad, TestHost.ad().movie);
        // Loading then fails with STORAGE_ERROR and deletes the data file too.
        assertEquals(FiveAdListener.ErrorCode.STORAGE_ERROR, result.errorCode);
        assertFalse(new File(ad.movie.path).exists());
    }

    @Test
    public void loadAdsParsesStoredResponsesAndDeletesOrphanParts() throws Exception {
        AdResponse ad = TestHost.ad();
        // This ad saves a part but never its response, so loadAds treats the part as orphaned.
        AdResponse orphan = TestHost.ad("id", "gone");
        storage.saveAd(ad);
        storage.saveAdPart(ad, ad.movie, movie);
        storage.saveAdPart(orphan, orphan.movie, movie);

        AdResponseList list = storage.loadAds().value;
        assertEquals(1, list.responses.size());
        assertEquals("a", list.responses.get(0).id);
        // The loaded response is parsed from JSON, so nested fields such as the ad size come back
        // too.
        assertEquals(640, list.responses.get(0).adSize.width);
        assertTrue(new File(ad.movie.path).exists());
        assertFalse(new File(orphan.movie.path).exists());
    }

    @Test
    public void clearAllWipesAnOldVersionButKeepsTheUserConfig() throws Exception {
        storage.saveUserConfig(new AdRequest());
        storage.saveAd(TestHost.ad());
        storage.clearAll();
        // The version file still matches, so the saved response survives.
        assertTrue("same version: kept", new File(dir, "a.response.json").exists());

        // An older version string in the file makes the next clearAll wipe ad files.
        Files.write(new File(dir, "sdk.version").toPath(), "20170101".getBytes());
        storage.clearAll();
        assertFalse(new File(dir, "a.response.json").exists());
        // The user config survives the wipe, and the version file is rewritten to the current
        // version.
        assertTrue(new File(dir, "user_config.txt").exists());
        assertEquals("20180419", new String(Files.readAllBytes(new File(dir, "sdk.version").toPath())));
    }
}
