/*
 * Reports the player's position to the owning view's controller when playback completes.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdContentViewCompletionListener implements VideoPlayerView.CompletionListener {
    final AdContentView contentView;

    AdContentViewCompletionListener(@NonNull  AdContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onCompletion() {
        this.contentView.presenter.reportCompletion(this.contentView.getPosition());
    }
}
