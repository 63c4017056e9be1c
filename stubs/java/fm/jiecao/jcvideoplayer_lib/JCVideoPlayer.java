/*
 * Stand-in for the JieCao video player library (fm.jiecao.jcvideoplayer_lib). The app was built on a
 * build of it with a videoScaleType field that no served version has, so this plain player stands in:
 * it keeps the url and the playing state and shows the thumbnail or the video area; it renders no video.
 * Called members only.
 */
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class JCVideoPlayer extends FrameLayout implements View.OnClickListener {
    public static final int SCREEN_LAYOUT_NORMAL = 0;
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PLAYING = 2;

    private static JCVideoPlayer playing;

    public ImageView startButton;
    public FrameLayout textureViewContainer;
    public int widthRatio;
    public int heightRatio;
    public int videoScaleType;
    public String url;
    public int currentScreen;
    public int currentState = CURRENT_STATE_NORMAL;

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureViewContainer = new FrameLayout(context);
        addView(textureViewContainer);
        startButton = new ImageView(context);
        startButton.setOnClickListener(this);
        addView(startButton);
    }

    /**
     * The extra objects are kept nowhere; the real standard player shows the first of them as the
     * video's title.
     */
    public void setUp(String url, int screen, Object... objects) {
        this.url = url;
        this.currentScreen = screen;
    }

    @Override
    public void onClick(View v) {
        if (v == startButton && url != null && !url.isEmpty()) {
            releaseAllVideos();
            currentState = CURRENT_STATE_PLAYING;
            playing = this;
            onStateChanged();
        }
    }

    protected void onStateChanged() {
    }

    /** Stops the video that plays, if any. */
    public static void releaseAllVideos() {
        if (playing != null) {
            playing.currentState = CURRENT_STATE_NORMAL;
            playing.onStateChanged();
            playing = null;
        }
    }

    /** The stand-in has no full screen mode, so back is never taken by the player. */
    public static boolean backPress() {
        return false;
    }
}
