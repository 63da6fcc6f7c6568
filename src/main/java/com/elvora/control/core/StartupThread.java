/*
 * Starts QuickSetService on a separate thread by calling start2 with the given context.
 * QuickSetService.instance must be non-null when the thread runs.
 */
package com.elvora.control.core;

import android.content.Context;

class StartupThread extends Thread {

    private final Context context;

    StartupThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        QuickSetService.instance.start2(context);
    }
}
