package com.talbevel.contacts;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;
    /**
     * Plain HTTP. Newer Android versions block cleartext traffic unless the app's network security
     * config allows it.
     */
    private String videoUrl;
    private String tag = "VideoActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoUrl = getString(R.string.video_url);

        setContentView(R.layout.activity_video);

        videoView = (VideoView) findViewById(R.id.video_view);

        Uri uri = Uri.parse(videoUrl);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // If the video is not ready yet, VideoView holds the start request and plays once the
        // video is prepared.
        videoView.start();

    }


}
