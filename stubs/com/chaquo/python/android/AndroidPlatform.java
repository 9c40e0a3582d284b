// Stand-in for Chaquopy's AndroidPlatform (see ../Python.java): the context Python starts with.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }
}
