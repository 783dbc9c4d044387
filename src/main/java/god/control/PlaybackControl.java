/*
 * Declares the playback contract that LocalPlayer implements: starting a track along with the one
 * to follow it, pausing, stopping, seeking, volume, a play counter and a state code, plus a nested
 * listener told when the count or the state changes.
 */
package god.control;

public interface PlaybackControl {
    public void setPlayCount(int playCount);

    public void play(int resId, int nextResId);

    public void setPlaybackListener(PlaybackListener playbackListener);

    public void stopPlayback(boolean notify);

    public int getPlayCount();

    public void seekTo(int position);

    public boolean supportsSeek();

    public boolean isPlaying();

    public boolean isPaused();

    public void pause();

    public void setVolume(int volume);

    public int getPlaybackState();

    int getDuration();

    void release();

    public void stop();


    public interface PlaybackListener {

        public void onCountChanged(int playCount);

        public void onStateChanged(int newState);
    }
}
