/*
 * Shows a service-benefits page whose every tappable element leads to the same life-services
 * screen. onCreate sets the layout, tints the header container with the theme color, registers
 * this activity as the click listener for fourteen views and then calls initView to build an
 * auto-playing image banner. The banner takes three local drawables and shows each one through the
 * inner GlideImageLoader. Tapping a slide reaches OnBannerClick, which logs its position and opens
 * the same life-services screen as the other entries.
 */
package com.elvefen.faces.android.ui.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.elvefen.faces.android.R;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

public class ServiceBenefitsActivity extends Activity implements OnBannerListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_benefits);
        findViewById(R.id.iv_life_pay).setOnClickListener(this);
        findViewById(R.id.iv_limited_time).setOnClickListener(this);
        findViewById(R.id.iv_popular_activities).setOnClickListener(this);
        findViewById(R.id.iv_more).setOnClickListener(this);
        findViewById(R.id.tv_more_group).setOnClickListener(this);
        findViewById(R.id.tv_more_activity).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        RelativeLayout rl = findViewById(R.id.rl);
        // The color is read once, so the header keeps it until the activity is recreated.
        rl.setBackgroundColor(ThemeUtils.getColorByIndex());
        ImageView iv1 = findViewById(R.id.iv1);
        ImageView iv2 = findViewById(R.id.iv2);
        ImageView iv3 = findViewById(R.id.iv3);
        ImageView iv4 = findViewById(R.id.iv4);
        ImageView iv5 = findViewById(R.id.iv5);
        ImageView iv6 = findViewById(R.id.iv6);
        ImageView iv7 = findViewById(R.id.iv7);
        ImageView iv8 = findViewById(R.id.iv8);
        iv1.setOnClickListener(this);
        iv2.setOnClickListener(this);
        iv3.setOnClickListener(this);
        iv4.setOnClickListener(this);
        iv5.setOnClickListener(this);
        iv6.setOnClickListener(this);
        iv7.setOnClickListener(this);
        iv8.setOnClickListener(this);
        // initView runs after setContentView because it looks up the banner view in the inflated
        // layout.
        initView();
    }

    @Override
    public void onClick(View v) {
        // Every case except back starts LifeServicesActivity with a bare intent and no extras, so
        // the target screen cannot tell which entry was tapped.
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.iv_life_pay:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv_limited_time:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv_popular_activities:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv_more:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv1:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv2:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv3:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv4:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv5:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv6:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv7:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.iv8:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.tv_more_group:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
            case R.id.tv_more_activity:
                startActivity(new Intent(this,LifeServicesActivity.class));
                break;
        }
    }

    /**
     * Configures and starts the banner in the layout with three local images, a two-second slide
     * interval and this activity as its click listener.
     */
    private void initView() {
        Banner banner = (Banner) findViewById(R.id.banner);
        //本地图片例子
        List<String> path = new ArrayList<>();
        // The images are drawable resource ids, not URLs; each Integer reaches
        // GlideImageLoader.displayImage as its path, and Glide loads an Integer as a resource id.
        List<Integer> images = new ArrayList<>();
        images.add(R.drawable.banner_1);
        images.add(R.drawable.banner_2);
        images.add(R.drawable.banner_3);
        //设置 banner 样式
        banner.setBannerStyle(1);
        //设置 banner 图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置 banner 显示的图片
        banner.setImages(images);
        //设置 banner 动画效果
        banner.setBannerAnimation(Transformer.Default);
        //设置 banner 轮播时间
        banner.setDelayTime(2000);
        //设置 banner 是否自动轮播
        banner.isAutoPlay(true);
        //设置 banner 指示器的位置
        banner.setIndicatorGravity(6);
        // setOnBannerListener returns the banner, so start is chained onto it; it comes after
        // every setting above so the slides are built from the full configuration.
        banner.setOnBannerListener(this).start();

    }

    /* 监听 banner 视图点击事件 */
    @Override
    public void OnBannerClick(int position) {
        // position is the index of the tapped slide in the images list, so with three images it
        // runs from 0 to 2; it is only logged, and every slide opens the same screen.
        Log.i("tag", "你点了第" + position + "张轮播图");
        startActivity(new Intent(this,LifeServicesActivity.class));
    }

    /**
     * Adapts Glide to the banner's loader interface; Banner calls displayImage once for each entry
     * passed to setImages.
     */
    private class GlideImageLoader extends ImageLoader implements ImageLoaderInterface {

        @Override
        public void displayImage(Context context, Object path, View imageView) {
            //Glide 加载图片简单用法
            Glide.with(context).load(path).into((ImageView) imageView);
        }

        @Override
        public View createImageView(Context context) {
            return null;
        }
    }
}
