/*
 * Robolectric tests of AudioCacheService against a local SoundServer. Each test instance gets a
 * fresh Host, a service from it, and a server that is closed after the test. Broadcasts with the
 * AudioCache prefix are gathered in `heard`. await waits through host.runUntil for one event and
 * then clears the list, so each check sees only what came after the previous await. Most tests
 * first select cache file "one", then drive downloads, saves, loads and deletes through service
 * calls or started intents.
 */
package com.solmevio.matty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String BROADCAST = "com.solmevio.matty.AudioCache.broadcast.";

    private final Host host = new Host();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private final List<Intent> heard = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    private final SoundServer server;

    public AudioCacheServiceTest() throws Exception {
        server = new SoundServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns the first matching broadcast. Once one is found, heard is cleared of every event,
     * matching or not. The assertTrue message is the event name.
     */
    private Intent await(String event) {
        List<Intent> found = new ArrayList<>();
        assertTrue(event, host.runUntil(() -> {
            for (Intent intent : heard) {
                if (intent.getAction().equals(BROADCAST + event))
                    found.add(intent);
            }
            return !found.isEmpty();
        }));
        heard.clear();
        return found.get(0);
    }

    private Intent action(String action) {
        return new Intent("com.solmevio.matty.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        cache.selectFile("one");
        String url = server.url("bell.wav");
        // The gate is opened only after the notification names the file, so the notification is
        // checked while the download runs.
        server.gate = new CountDownLatch(1);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra("com.solmevio.matty.extra.FROM_URI", url)
                .putExtra("com.solmevio.matty.extra.AUTOPLAY", true).putExtra("com.solmevio.matty.extra.AUTOPLAY_INTENT", autoplay));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = new File(cache.getCachePath(url)).getName();
        // The notification's content text is compared with the file name taken from getCachePath.
        assertTrue(host.runUntil(() -> name.equals(shadowOf(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification)).getContentText())));
        server.gate.countDown();
        String path = await("DOWNLOADED").getStringExtra("com.solmevio.matty.extra.TO_PATH");

        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertArrayEquals(SoundServer.sound(), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getCacheLocation(url));
        // AUTOPLAY was true, so the first broadcast recorded on the app is the autoplay
        // PendingIntent's.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL returns true and answers ALREADY_IN_CACHE with the
        // same path, and the server's hit count stays 1.
        assertTrue(cache.requestDownload(url));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra("com.solmevio.matty.extra.TO_PATH"));
        assertEquals(1, server.hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void itemsFromBeforeTheFirstSelectionAreKept() {
        String url = server.url("bell.wav");
        // Requested before any cache file is selected, yet the item shows up in "one" and
        // completes there.
        cache.requestDownload(url);
        cache.selectFile("one");
        assertTrue(cache.hasItem(url));
        await("DOWNLOADED");
        assertTrue(cache.isCached(url));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNext() {
        cache.selectFile("one");
        host.runUntil(() -> true);
        host.start(action("SAVE_CACHE"));
        // Lets the save start before the item changes, so the change happens while the save runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        cache.setItemState(server.url("bell.wav"), CacheItem.State.QUEUED);
        await("SAVED");
        host.start(action("SAVE_CACHE").putExtra("com.solmevio.matty.extra.ONLY_IF_CHANGED", true));
        // The ONLY_IF_CHANGED save still starts AudioCacheSaver, showing that the change made
        // during the first save was not counted as saved.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void webPageIsRefused() {
        cache.selectFile("one");
        String url = server.url("page.html");
        cache.requestDownload(url);
        // The page ends in ERROR and is not cached.
        assertTrue(host.runUntil(() -> cache.getCacheItem(url).state == CacheItem.State.ERROR));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() {
        cache.selectFile("one");
        server.gate = new CountDownLatch(1);
        String running = server.url("bell.wav"), queued = server.url("horn.wav");
        cache.requestDownload(running);
        cache.requestDownload(queued);
        // One hit means the first download reached the server while the second still waits in the
        // queue.
        assertTrue(host.runUntil(() -> server.hits.get() == 1));
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        host.runUntil(() -> true);
        server.gate.countDown();
        assertTrue(host.runUntil(() -> cache.getCacheItem(queued).state == CacheItem.State.CANCELLED
                && cache.getCacheItem(running).state == CacheItem.State.CANCELLED));
        // Still one hit: the queued download was cancelled without connecting, and the running one
        // left no file.
        assertEquals(1, server.hits.get());
        assertFalse(new File(cache.getCachePath(running)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        cache.selectFile("one");
        String url = server.url("bell.wav");
        cache.requestDownload(url);
        String path = await("DOWNLOADED").getStringExtra("com.solmevio.matty.extra.TO_PATH");
        host.start(action("DELETE").putExtra("com.solmevio.matty.extra.FROM_URI", url));
        assertEquals(path, await("DELETED").getStringExtra("com.solmevio.matty.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));

        // A delete that ends after the service is gone:
        cache.requestDownload(url);
        await("DOWNLOADED");
        cache.deleteCachedFile(url);
        cache.onDestroy();
        assertEquals(path, await("DELETED").getStringExtra("com.solmevio.matty.extra.TO_PATH"));
    }

    @Test
    public void cacheFilesKeepTheirItemsApart() {
        cache.selectFile("one");
        String url = server.url("bell.wav");
        cache.requestDownload(url);
        await("DOWNLOADED");
        host.start(action("SAVE_CACHE"));
        assertEquals("one", await("SAVED").getStringExtra("com.solmevio.matty.extra.FILENAME"));
        cache.selectFile("two");
        // Switching to "two" hides the item, and switching back shows it cached again.
        assertFalse(cache.hasItem(url));
        cache.selectFile("one");
        assertTrue(cache.isCached(url));

        // A new process has only the files:
        Host next = new Host();
        AudioCacheService fresh = next.service(AudioCacheService.class);
        fresh.selectFile("two");
        next.start(action("LOAD_CACHE").putExtra("com.solmevio.matty.extra.FILENAME", "one"));
        assertTrue(next.runUntil(() -> AudioCacheService.getCacheMap("one") != null));
        // Loading "one" while "two" is selected registers its map without adding its items to the
        // selected one.
        assertFalse(fresh.hasItem(url));
        fresh.selectFile("one");
        assertTrue(fresh.isCached(url));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFileOnce() throws Exception {
        // Saved straight to the app file "other", with one cached URL and no service involved.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setCached("http://localhost:8000/drum.wav", true);
        other.save(host.app, "other");
        cache.selectFile("one");
        host.runUntil(() -> true);

        cache.mergeAndDelete("other");
        assertEquals("other", await("LOADED").getStringExtra("com.solmevio.matty.extra.FILENAME"));
        assertTrue(cache.isCached("http://localhost:8000/drum.wav"));
        // The merged file is deleted and its map unregistered, so a second merge starts no
        // service.
        assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("other").exists()));
        assertNull(AudioCacheService.getCacheMap("other"));
        cache.mergeAndDelete("other");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        cache.selectFile("one");
        server.gate = new CountDownLatch(1);
        String url = server.url("bell.wav");
        cache.requestDownload(url);
        assertTrue(host.runUntil(() -> server.hits.get() == 1));
        cache.selectFile("two");
        // Drops the in-memory map of "one" while its download still runs.
        AudioCacheService.registerCacheMap("one", null);
        server.gate.countDown();

        String path = await("DOWNLOADED").getStringExtra("com.solmevio.matty.extra.TO_PATH");
        assertFalse(cache.hasItem(url));
        // The result lands in the file of the cache that was selected when the download began, not
        // in the current one.
        AudioCacheMap one = AudioCacheMap.load(host.app, "one");
        assertTrue(one.isCached(url));
        assertEquals(path, one.getPath(url));
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each dropped key with its done flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("sound", ".wav");
            map.setPath("k" + i, files[i].getPath());
            map.setCached("k" + i, true);
        }
        // Caching the third item pushes out the oldest, k0, and deletes its file, while k1 and k2
        // stay cached.
        assertEquals("[k0 true]", deleted.toString());
        assertFalse(files[0].exists());
        assertFalse(map.contains("k0"));
        assertTrue(map.isCached("k1") && map.isCached("k2") && files[2].exists());
    }
}
