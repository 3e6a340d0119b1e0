package io.priredex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image loader: an LRU bitmap cache and a disk cache in front of a small worker pool. Rows recycle
 * their tiles as you scroll, so a result is only applied to a view whose tag still matches its URL.
 */
final class Images {
    // Memory cache: an eighth of the heap, capped at 24 MB. The disk cache has its own fixed cap.
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(24L << 20, Runtime.getRuntime().maxMemory() / 8)
    ) {
        // Sizes are counted in bytes, so the limit above is a byte budget. For example, a 100 MB
        // heap gives 12.5 MB, below the 24 MB cap.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Seven days in milliseconds (604,800,000). A disk copy older than this is refetched but is
     * still used if the network fails.
     */
    private static final long TTL = 7L * 24 * 60 * 60 * 1000;
    /**
     * 160 MB. prune() only acts once the cache grows past this.
     */
    private static final long DISK_MAX = 160L << 20;
    private static File dir;

    private Images() {}

    static synchronized void init(Context context) {
        // Repeated calls are no-ops, so load() can call this lazily from any view.
        if (dir != null) return;
        dir = new File(context.getApplicationContext().getCacheDir(), "img");
        dir.mkdirs();
        POOL.execute(Images::prune);
    }

    // Requests coalesce per URL: views waiting on the same URL share one fetch.
    private static final Map<String, List<ImageView>> WAITING = new HashMap<>();

    /** Fills {@code view} with the image at {@code url}, caching disk and memory both. */
    static void load(ImageView view, String url) {
        if (dir == null) init(view.getContext());
        // The tag is set before every early return. Fetches still running for this view's previous
        // URL then see a mismatch and leave the view alone.
        view.setTag(url);
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clears the image a recycled view still shows from its previous tile while the new one
        // loads.
        view.setImageDrawable(null);
        // Only the first request for a URL starts a fetch. Later ones just join its waiting list
        // until that fetch ends.
        synchronized (WAITING) {
            List<ImageView> waiting = WAITING.get(url);
            if (waiting != null) {
                waiting.add(view);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(view);
            WAITING.put(url, waiting);
        }
        POOL.execute(() -> {
            Bitmap bmp = fetch(url);
            // The bitmap is cached before the waiting list is removed, so a load() in between
            // finds it in memory instead of starting a second fetch.
            if (bmp != null) CACHE.put(url, bmp);
            List<ImageView> waiters;
            synchronized (WAITING) {
                // The list is removed even when the fetch failed. The views stay empty, and the
                // next load() for that URL tries again.
                waiters = WAITING.remove(url);
            }
            // A null bitmap never reaches the views. They keep the empty drawable set before the
            // fetch.
            if (bmp != null && waiters != null) {
                MAIN.post(() -> {
                    for (ImageView waiter : waiters) {
                        // A waiter may have been recycled to another tile since it asked.
                        if (url.equals(waiter.getTag())) waiter.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /** Blocking bitmap fetch (fresh disk copy first, then the network). Null on failure. */
    static Bitmap fetch(String url) {
        File file = dir == null
                ? null
                : new File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length());
        // A disk copy is used directly only while it is younger than TTL. Otherwise the network is
        // tried first.
        if (file != null && file.isFile() && System.currentTimeMillis() - file.lastModified() < TTL) {
            Bitmap fromDisk = decode(file, url);
            if (fromDisk != null) return fromDisk;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = Tmdb.readBytes(in);
            } finally {
                conn.disconnect();
            }
            // Bytes are written to disk before decoding, so an undecodable body is cached too. A
            // failed write only loses the disk copy.
            if (file != null) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (Exception ignored) {
                }
            }
            // decodeByteArray returns null for data it cannot decode, which callers treat as
            // failure.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options(url));
        } catch (Exception e) {
            // Fall back to a stale disk copy.
            return file != null && file.isFile() ? decode(file, url) : null;
        }
    }

    private static Bitmap decode(File file, String url) {
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options(url));
    }

    private static BitmapFactory.Options options(String url) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // PNGs keep alpha; everything else decodes as RGB_565 to halve memory.
        opts.inPreferredConfig = url.endsWith(".png") ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return opts;
    }

    /** Evicts anything older than two weeks and caps the disk cache by size, oldest first. */
    private static void prune() {
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        long bytes = 0;
        java.util.List<File> keep = new java.util.ArrayList<>();
        for (File file : files) {
            // Fourteen days, twice TTL, so stale copies stay available as a fallback for a week
            // after they expire.
            if (now - file.lastModified() > 2 * TTL) {
                file.delete();
                continue;
            }
            keep.add(file);
            bytes += file.length();
        }
        if (bytes <= DISK_MAX) return;
        File[] old = keep.toArray(new File[0]);
        // Oldest first, so the most recently written files survive trimming.
        java.util.Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : old) {
            // Trims to three quarters of the cap (120 MB) rather than to the cap itself, so the
            // next run has room before trimming again.
            if (bytes <= DISK_MAX * 3 / 4) break;
            bytes -= file.length();
            file.delete();
        }
    }

    /** Empties the memory cache. */
    static void trim() {
        CACHE.evictAll();
    }
}
