/*
 * Two-level bitmap cache: an in-memory map of soft references, backed by files in a cache
 * directory, both keyed by a name derived from the image URL. DisplayImage checks memory and then
 * disk only, on the calling thread. queuePhoto starts an AsyncTask that reads the URL from the
 * view's tag, takes the file or downloads it, stores the bitmap in memory and shows it on the
 * view. clearcache deletes old files in the background. cacheDir is static, so the most recently
 * constructed instance chooses the directory for all instances.
 */
package com.fensafen.android.maponline.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.fensafen.android.maponline.MyActivity;
import com.fensafen.android.maponline.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
    /**
     * Keys come from cacheImageFilename. Soft references let the runtime reclaim bitmaps under
     * memory pressure, after which get() returns null. A concurrent map lets background loadImage
     * calls and UI-thread lookups share it.
     */
    private Map<String, SoftReference<Bitmap>> cache = null;
    private static File cacheDir;
    private Context context;
    private MyActivity activity = null;

    public ImageCache( Context context) {
        this.cache =  new ConcurrentHashMap<>();
        this.context = context;

        // Tries the internal cache dir, then the external cache dir, then a .mpocache folder on
        // external storage only when it is mounted. If every step fails, cacheDir stays null.
        cacheDir = this.context.getCacheDir();
        if (cacheDir == null) {
            cacheDir = this.context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), this.context.getPackageName() + "/.mpocache");
        }
        if(cacheDir!=null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }

    }

    public void clearcache() {
        (new DeleteCached()).execute(cacheDir);
    }

    /**
     * Returns null when nothing is found; the small argument is not read. A key whose soft
     * reference was cleared returns null here without reading the disk.
     */
    public  Bitmap DisplayImage(String url, Boolean  small )
    {
        Bitmap b = null;

        String cacheName = this.cacheImageFilename(url);

        SoftReference<Bitmap> bitmapReference = cache.get(cacheName);
        if(bitmapReference != null ) {
            b = bitmapReference.get();
        }
        else {

            b = this.getFromSd(url);
            if (b != null)
                cache.put(cacheName,new SoftReference<Bitmap>(b));
        }
        return b;
    }



    public void queuePhoto( ImageView v) {

        DownloadImagesTask download = new DownloadImagesTask(v, this.activity);
        // The view is the task argument, and its tag must already hold the URL string because
        // loadImage casts the tag to String.
        download.execute(v);
    }

    protected Bitmap loadImage(ImageView v)
    {

        String url = (String) v.getTag();

        Bitmap bmp = downloadImage(url);

        String cacheName = this.cacheImageFilename(url);
        // Stores the bitmap under the same key DisplayImage looks up, so later synchronous calls
        // find it in memory.
        this.cache.put(cacheName,new SoftReference<Bitmap>(bmp));

        return  bmp;
    }


    /**
     * Decodes twice: the first pass with inJustDecodeBounds reads only the dimensions into o, then
     * the second pass with default options decodes the full bitmap. A missing file throws
     * FileNotFoundException, an IOException, so the method returns null.
     */
    private Bitmap decodeFile(File f) {
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            FileInputStream stream2=new FileInputStream(f);
            b = BitmapFactory.decodeStream(stream2,null, o2);
            stream2.close();
        } catch (IOException e) {
            // nothing special todo, image not found or unreadable, just return null
        }
        return b;
    }


    /**
     * Disk first; on a miss it streams the URL into the cache file through Utils.CopyStream and
     * decodes that file. Any IOException, including a failed connection, gives null.
     */
    protected Bitmap downloadImage(String picUrl) {
        String filename = this.cacheImageFilename(picUrl);
        File f=new File(cacheDir, filename );

        Bitmap b;
        try {
            b = decodeFile(f);
            if(b==null){
                //from web
                try (InputStream is = new URL(picUrl).openStream(); OutputStream os = new FileOutputStream(f)) {
                    Utils.CopyStream(is, os);
                }

                b = decodeFile(f);
            }
        } catch (IOException e) {
            b = null;
        }
        return b;
    }

    /**
     * Reads only the disk copy, never the network; any exception yields null.
     */
    protected Bitmap getFromSd (String picUrl){
        String filename = this.cacheImageFilename(picUrl);
        File f=new File(cacheDir, filename );

        Bitmap b = null;
        try {
            b = decodeFile(f);
        } catch (Exception e) {
            // null is fine
        }
        return b;
    }

    /**
     * The MD5 of the URL plus ".png", so one URL maps to the same file name and memory key on
     * every call.
     */
    public String cacheImageFilename(String url) {
        String filename = "";

        try {
            filename = Utils.md5(url);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }

        return filename + ".png";
    }



    /** Loads Bitmap on to a ImageView asynchronously **/
    public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {

        MyActivity parent = null;
        ImageView imageView = null;

        public DownloadImagesTask(ImageView iv, MyActivity parent) {
            this.imageView = iv;
            this.parent = parent;
        }

        @Override
        protected Bitmap doInBackground(ImageView... args) {
            // Replaces the constructor's view with the execute argument; queuePhoto passes the
            // same view to both.
            this.imageView = args[0];
            return  ImageCache.this.loadImage(imageView);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On null the view keeps its tag and image. On success the tag becomes "LOADED", so
            // the URL no longer sits on the view.
            if (bitmap != null) {
                imageView.setTag("LOADED");
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }



    /**
     * Deletes top-level files in the given directory that were last modified more than seven days
     * ago.
     */
    public class DeleteCached extends AsyncTask<File, Void, Void> {



        @Override
        protected Void doInBackground(File... dirs) {
            File dir = dirs[0];
            File[] filelist = dir.listFiles();
            Integer i=0;
            Integer deletedCnt = 0 ;

            for (File currFile : filelist) {
                i++;
                // 7 days min
                if (currFile.lastModified() < System.currentTimeMillis()-(60l*60l*1000l*24*7)) {
                    deletedCnt ++ ;
                    currFile.delete();
                }

            }
            return null;
        }
    }

}
