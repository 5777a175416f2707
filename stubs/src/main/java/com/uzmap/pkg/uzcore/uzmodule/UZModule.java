/*
 * mContext is set once, from getContext of the web view.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the APICloud host's module base class: a module is made on a web view and keeps
 * its context.
 */
public class UZModule {
    protected Context mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }
}
