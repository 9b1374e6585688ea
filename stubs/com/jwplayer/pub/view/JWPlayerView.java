// Stand-in for JW Player's JWPlayerView (no registry serves the SDK): the player's view, a plain black
// FrameLayout (no video surface) holding one JWPlayer.
package com.jwplayer.pub.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jwplayer.pub.api.JWPlayer;

public class JWPlayerView extends FrameLayout {
  private final JWPlayer player;

  public JWPlayerView(Context context) {
    this(context, null);
  }

  public JWPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.BLACK);
    player = new JWPlayer(context);
  }

  public JWPlayer getPlayer() {
    return player;
  }
}
