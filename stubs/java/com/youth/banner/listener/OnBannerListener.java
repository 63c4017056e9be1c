// Replacement for com.youth.banner (not served): told which slide was tapped.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
