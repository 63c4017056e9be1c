/*
 * Stand-in for the JieCao player's standard view (see JCVideoPlayer): the player with a thumbnail
 * that shows while no video plays.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class JCVideoPlayerStandard extends JCVideoPlayer {
    public ImageView thumbImageView;

    public JCVideoPlayerStandard(Context context) {
        this(context, null);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbImageView = new ImageView(context);
        textureViewContainer.addView(thumbImageView);
    }

    @Override
    protected void onStateChanged() {
        thumbImageView.setVisibility(currentState == CURRENT_STATE_PLAYING ? View.GONE : View.VISIBLE);
    }
}
