package com.telvenor.ic.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.telvenor.ic.base.image.ImageCache;
import com.telvenor.ic.base.util.LocalStorage;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.TelvenorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A step image: from the memory cache, else the local file, else downloaded into that file.
 * A GIF plays when asked and shows its first frame otherwise.
 */
public class GifView extends ImageView {

    private static final String TAG = LogUtil.makeLogTag(GifView.class);

    /**
     * The current request. showFile reads both fields, so setUrl sets them before any path that
     * shows an image.
     */
    private String url;
    private boolean play;
    /** The playing GIF, null when none */
    private Movie movie;
    private long movieStart;

    public GifView(Context context) {
        super(context);
    }

    /**
     * Shows the image of url.
     *
     * @param play whether a GIF animates
     */
    public void setUrl(final String url, boolean play) {
        this.url = url;
        this.play = play;
        // Drops any previous GIF so onMeasure and onDraw fall back to the ImageView drawable.
        movie = null;

        // A GIF to play skips the memory cache, which holds only still bitmaps, and goes to the
        // file.
        boolean animate = play && isGif(url);
        if (!animate) {
            Drawable drawable = ImageCache.from(getContext()).get(url);
            if (drawable != null) {
                // A view of its own over the cached bitmap: one drawable can serve only one view
                setImageDrawable(drawable.getConstantState().newDrawable(getResources()));
                return;
            }
        }

        final String fileName = LocalStorage.getFileName(url);
        if (LocalStorage.isExist(url)) {
            showFile(fileName);
            return;
        }

        // The download runs on the executor. showFile touches the view, so the result is posted to
        // the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        TelvenorUtil.getExecutor(getContext()).submit(new Runnable() {
            @Override
            public void run() {
                // On failure nothing is posted and the view keeps what it already shows.
                if (download(url, fileName)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The url may have changed during the download
                            if (url.equals(GifView.this.url)) {
                                showFile(fileName);
                            }
                        }
                    });
                }
            }
        });
    }

    private static boolean isGif(String url) {
        // Judged only by the url's ending, in either case.
        return url.toLowerCase().endsWith(".gif");
    }

    /**
     * Shows the local file: a GIF to play becomes a Movie, anything else a cached bitmap
     * (a GIF's first frame).
     */
    private void showFile(String fileName) {
        if (play && isGif(url)) {
            movie = Movie.decodeFile(fileName);
            // A zero duration would divide by zero in onDraw's modulo, so such a GIF shows its
            // first frame as a still instead.
            if (movie != null && movie.duration() > 0) {
                // Movie draws only in software
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                setImageDrawable(null);
                movieStart = SystemClock.uptimeMillis();
                // onMeasure now takes the movie's size.
                requestLayout();
                invalidate();
                return;
            }
            movie = null;
        }
        Bitmap bitmap = decodeBitmap(fileName);
        if (bitmap == null) {
            LogUtil.w(TAG, "cannot decode " + fileName);
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Cached under the url, so a later still request for it skips the file.
        ImageCache.from(getContext()).put(url, drawable);
        setImageDrawable(drawable);
    }

    /**
     * Decodes the file (a GIF's first frame); null on failure.
     * Opens the stream itself: decodeFile's close fails under Robolectric's native graphics on JDK 17.
     */
    private static Bitmap decodeBitmap(String fileName) {
        try {
            InputStream in = new FileInputStream(fileName);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, fileName + " " + e.getMessage());
            return null;
        }
    }

    /**
     * Downloads url into fileName; true on success.
     */
    private static boolean download(String url, String fileName) {
        File file = new File(fileName);
        // A temp file per thread: two pages of the same image download at once
        File temp = new File(fileName + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, url + " status " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // Renamed only when complete, so a partial file never counts as cached
            return temp.renameTo(file);
        } catch (IOException e) {
            LogUtil.e(TAG, url + " " + e.getMessage());
            // Drops a partial temp file. On a non-200 reply none was created.
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including the early non-200 return.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The movie's own size, within the parent's limits.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
                resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        // Scale to fit, centred
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        // Loops over the duration: a 1000 ms GIF, 2500 ms after start, shows its frame at 500 ms.
        int time = (int) ((SystemClock.uptimeMillis() - movieStart) % movie.duration());
        movie.setTime(time);
        canvas.save();
        // A 100x50 movie in a 300x300 view: scale is min(3, 6) = 3, it is drawn at 300x150 and
        // shifted down (300 - 150) / 2 = 75.
        canvas.translate((getWidth() - movie.width() * scale) / 2,
                (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Redrawing every frame keeps the GIF playing until setUrl clears the movie.
        invalidate();
    }
}
