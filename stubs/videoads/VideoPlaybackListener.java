// Stand-in for the AppLovin SDK: video playback events.
package videoads;

public interface VideoPlaybackListener {

    void videoStarted(ContactEntry ad);

    void videoStopped(ContactEntry ad, double percentViewed, boolean fullyWatched);
}
