// Stand-in for the AppLovin SDK: video playback events.
package videoads;

public interface VideoPlaybackListener {

    void videoStarted(AppLovinAd ad);

    void videoStopped(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
