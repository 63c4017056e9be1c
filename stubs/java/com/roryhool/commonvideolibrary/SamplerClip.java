/*
 * Stand-in for roryhool's commonvideolibrary (not served here); see MediaHelper.
 */
package com.roryhool.commonvideolibrary;

import android.net.Uri;

/** The clip a resample reads from. */
public class SamplerClip {
    private final Uri mUri;

    public SamplerClip(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
