/*
 * getContext returns the very Context that was given to the constructor.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the APICloud host's web view, which no registry serves: it only carries the
 * Android context that a module is made on.
 */
public class UZWebView {
    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
