// Stand-in for the video player's ad renderer interface and its listener.
package com.brightcove.player.ads;

public interface AdPlayer<T> {

    void addListener(Listener<T> listener);

    void loadAd(T ad);

    void playAd();

    void pauseAd();

    void seekTo(long time);

    void skipAd();

    void release();

    interface Listener<T> {

        void onAdProgress(long position, T ad);

        void onDurationChanged(long duration);

        void onAdStarted(T ad);

        void onAdCompleted(T ad);

        void onAdPaused(T ad);

        void onAdResumed(T ad);

        void onAdSkipped(T ad);

        void onError(T ad, Exception exception);

        default void onError(Exception exception) {
        }
    }
}
