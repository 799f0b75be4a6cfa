/*
 * Writes drawables to local storage on one background thread, so saves run in the order they were
 * submitted and never block the caller.
 */
package com.telvenor.ic.base.image;

import android.graphics.drawable.BitmapDrawable;

import com.telvenor.ic.base.util.LocalStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *开启线程保存drawable
 */
public class ImageSaver {

    private static ImageSaver asyncImageSaver;
    private ExecutorService executorService;

    public static ImageSaver getInstance() {
        if (asyncImageSaver == null) {
            asyncImageSaver = new ImageSaver();
        }
        return asyncImageSaver;
    }

    public ImageSaver() {
        executorService = Executors.newSingleThreadExecutor();
    }

    public void saveImage(final BitmapDrawable drawable, final String name) {
        // Returns at once; the drawable and name stay held until the worker thread reaches this
        // task.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                LocalStorage localStorage = new LocalStorage();
                localStorage.saveDrawable(drawable, name);
            }
        });
    }

}
