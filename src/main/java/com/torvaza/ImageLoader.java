/*
 * Shows remote images in ImageView widgets using a memory cache, a disk cache and the network.
 * displayImage starts a CacheDisplayTask, which tags the view with its URL and looks in the shared
 * memory cache on a background thread. On a miss it shows the trans512 placeholder and starts a
 * NetworkLoadTask. That task checks the tag still matches, lets loadBitmap try the disk file
 * before downloading and writing one, stores the result in memory and shows it. The disk cache,
 * memory cache, decode options and sample size are static, so every new ImageLoader resets them
 * for all instances.
 */
package com.torvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {
    /**
     * Replaced by each constructor call.
     */
    private static FileCache diskCache;
    /**
     * Shared by every loader; entries are keyed by URL and remember the sample size they were
     * stored under.
     */
    private static MemoryCache memoryCache = new MemoryCache();
    /**
     * Applied only when decoding disk cache files; downloads are decoded with default options.
     */
    private static BitmapFactory.Options decodeOptions;

    /**
     * Compared with each memory cache entry's size, so a bitmap cached under another sample size
     * counts as a miss.
     */
    private static int sampleSize;

    public ImageLoader(Context context, int inSampleSize) {
        diskCache=new FileCache(context);
        // Prunes the disk cache each time a loader is built.
        diskCache.clearOldFiles(12000);
        decodeOptions = new BitmapFactory.Options();
        sampleSize=inSampleSize;
        // A sample size of 2 decodes at half the width and height, a quarter of the pixels;
        // RGB_565 then stores each pixel in 2 bytes.
        decodeOptions.inSampleSize=inSampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inInputShareable = true;
        decodeOptions.inDither=false;
    }

    public boolean displayImage(String url, ImageView imageView, boolean dontCache) {
        return displayImage(url, imageView, dontCache, true);
    }

    /**
     * Returns true whatever happens; a failure to start the task is only printed.
     */
    public boolean displayImage(String url, ImageView imageView, boolean dontCache, boolean checkTag) {
        try {
            new CacheDisplayTask(imageView, url, checkTag).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * URL-keyed map of soft-referenced bitmaps, so the garbage collector may clear a bitmap under
     * memory pressure while its entry remains.
     */
    public static class MemoryCache {
        private static class CacheEntry {
            public CacheEntry(Bitmap bitmap, int size) {
                this.bitmap = new SoftReference<Bitmap>(bitmap);
                this.sampleSize = size;
            }

            public SoftReference<Bitmap> bitmap;
            public int sampleSize;
        }

        private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

        /**
         * Null when the address is absent, maps to null, was stored under another size or its
         * bitmap was collected; e.g. put(url, b, 2) followed by get(url, 4) gives null.
         */
        public Bitmap get(String address, int size) {
            if (!(entries.containsKey(address)))
                return null;
            if (entries.get(address) == null)
                return null;
            if (entries.get(address).sampleSize != size)
                return null;
            return entries.get(address).bitmap.get();
        }

        /**
         * Replaces any earlier entry for the same address.
         */
        public void put(String address, Bitmap bitmap, int size) {
            entries.put(address, new CacheEntry(bitmap, size));
        }
    }

    private class CacheDisplayTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView view;
        private String url;
        private boolean useTag;

        public CacheDisplayTask(ImageView imageView, String url, boolean useTag) {
            this.view = imageView;
            this.url = url;
            this.useTag = useTag;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return readFromCache(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Tagging first lets the later network task tell whether the view has since been bound to
         * another URL.
         */
        protected Bitmap readFromCache(Void... params) {
            try {
                if (useTag)
                    this.view.setTag(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return memoryCache.get(url, sampleSize);
        }

        /**
         * Runs on the UI thread; a null or recycled bitmap shows the placeholder and starts the
         * network load, otherwise the bitmap is shown at once.
         */
        protected void showBitmap(Bitmap bitmap) {
            try {
                if (bitmap == null || bitmap.isRecycled()) {
                    this.view.setImageResource(R.drawable.trans512);
                    new NetworkLoadTask(this.view, this.url, this.useTag).execute();
                } else {
                    this.view.setImageBitmap(bitmap);
                    this.view.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class NetworkLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView view;
        private String url;
        private boolean useTag;

        public NetworkLoadTask(ImageView imageView, String url, boolean useTag) {
            this.view = imageView;
            this.url = url;
            this.useTag = useTag;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadAndCache(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyBitmap(bitmap);
        }

        /**
         * Returns null without loading when the view's tag no longer equals this URL; a null tag
         * throws, which is caught and printed, also giving null.
         */
        protected Bitmap loadAndCache(Void... params) {
            Bitmap bitmap = null;
            try {
                if (this.useTag) {
                    String tag = (String) view.getTag();
                    if (!tag.equals(this.url))
                        return null;
                }
                bitmap = loadBitmap(this.url);
                if (bitmap != null)
                    memoryCache.put(this.url, bitmap, sampleSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * A bitmap is shown only while the tag still matches; a null result leaves the placeholder
         * in place.
         */
        protected void applyBitmap(Bitmap bitmap) {
            try {
                if (bitmap == null) {
                    if (this.useTag) {
                        String tag = (String) view.getTag();
                        if (!tag.equals(this.url))
                            return;
                    }
                } else {
                    if (this.useTag) {
                        String tag = (String) view.getTag();
                        if (!tag.equals(this.url))
                            return;
                    }
                    this.view.setVisibility(View.VISIBLE);
                    this.view.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A file that decodes wins; otherwise the download is written to that same file as PNG, which
     * ignores the quality of 80. An OutOfMemoryError asks for garbage collection.
     */
    private Bitmap loadBitmap(String url) {
        File cacheFile = diskCache.getCacheFile(url);
        if (cacheFile != null) {
            Bitmap fromCache = decodeFile(cacheFile);
            if (fromCache != null) {
                return fromCache;
            }
        }

        Bitmap bitmap = null;
        try {
            bitmap = downloadBitmap(url);
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            }
        } catch (OutOfMemoryError ex) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes at full resolution; an I/O failure, or data decodeStream can't read, gives null, and
     * the stream and connection are released in finally either way.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(inputStream);
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A missing file or OutOfMemoryError gives null, which makes loadBitmap fall back to a
     * download.
     */
    private static Bitmap decodeFile(File f) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(f);
            return BitmapFactory.decodeStream(stream, null, decodeOptions);
        } catch (FileNotFoundException e) {
        } catch (OutOfMemoryError e) {
            System.gc();
        } finally {
            closeQuietly(stream);
        }
        return null;
    }

    /**
     * Swallows close failures so they can't replace a result already being returned.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
        }
    }
}
