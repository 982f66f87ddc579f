/*
 * Posted by SurfaceListener to take a destroyed texture view out of the layout on the main-thread
 * handler.
 */
package com.elvovia.ad;

import android.view.TextureView;

final class ViewRemover implements Runnable {
    final SurfaceListener listener;
    final TextureView view;

    ViewRemover(SurfaceListener listener, TextureView view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void run() {
        ViewUtil.removeView(view);
    }
}
