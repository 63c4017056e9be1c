// Replacement for com.youth.banner (not served): puts one image source into a slide's view.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

public interface ImageLoaderInterface<T extends View> extends Serializable {

    void displayImage(Context context, Object path, T imageView);

    /** The view for one slide, or null for a plain ImageView. */
    T createImageView(Context context);
}
