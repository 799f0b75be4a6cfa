package com.telvenor.ic.base.util;

import android.os.AsyncTask;

/**
 * Runs a Callback as an AsyncTask: onPrepare on the main thread, onStart on a worker thread, then
 * onFinish on the main thread.
 */
public class AsyncDataLoader extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onPrepare();

        void onStart();

        void onFinish();
    }

    private final Callback callback;

    /**
     * An AsyncTask can execute only once, so build a new loader for each load.
     */
    public AsyncDataLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPrepare();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This runs off the main thread, so it must not touch views. Show results in onFinish.
        callback.onStart();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onFinish();
    }
}
