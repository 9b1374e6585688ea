// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragmentX (no registry serves it): an
// androidx Fragment showing a plain black player area. The stand-in's YouTube service is always present, so
// initialize reports success (on the main thread) with a fresh, unrestored player.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragmentX extends Fragment implements YouTubePlayer.Provider {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout playerView = new FrameLayout(inflater.getContext());
    playerView.setBackgroundColor(Color.BLACK);
    return playerView;
  }

  @Override
  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    new Handler(Looper.getMainLooper()).post(
        () -> listener.onInitializationSuccess(this, new StandInYouTubePlayer(), false));
  }
}
