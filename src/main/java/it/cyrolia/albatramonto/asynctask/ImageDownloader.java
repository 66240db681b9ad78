/*
 * Copies the bytes found at a URL into a file under a folder relative to the working directory,
 * creating the folder first. Any failure is only logged, so a caller cannot tell a missing file
 * from a saved one.
 */
package it.cyrolia.albatramonto.asynctask;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Saves the images the server hands out under data/data/<package>/<folder>/, the folder where
 * ServerInterface.getElenco expects each edition's thumbnail.
 */
public class ImageDownloader {

    private String TAG = "ImageDownloader";
    private String PATH;

    public ImageDownloader(Context context, String folder) {
        // With no leading slash, the path resolves against the process's current directory.
        PATH = "data/data/" + context.getPackageName() + "/" + folder + "/";
    }

    public void DownloadFromUrl(String imageURL, String fileName) {
        try {
            // Calling this every time is harmless, because mkdirs only returns false when the
            // folder already exists.
            new File(PATH).mkdirs();
            InputStream is = new URL(imageURL).openConnection().getInputStream();
            FileOutputStream fos = new FileOutputStream(new File(PATH + fileName));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            is.close();
        } catch (Exception ex) {
            Log.d(TAG, "DownloadFromUrl(" + imageURL + "): " + ex);
        }
    }
}
