/*
 * Fills the screen with a VideoView that plays the URI passed in the "link" extra.
 */
package com.misalia.mtestbychanmyae

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/** Plays the video at the "link" extra. */
class WatchVideo : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        // The MediaController gives the video its pause and seek controls.
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("link")))
        videoView.start()
    }
}
