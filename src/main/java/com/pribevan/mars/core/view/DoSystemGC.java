package com.pribevan.mars.core.view;

import android.os.AsyncTask;

/**
 * Asks for a garbage collection off the UI thread, once frames are gone.
 */
public class DoSystemGC extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        System.gc();
        return null;
    }
}
