/*
 * Shows an introduction image chosen by the device's default locale. The whole locale string must
 * exactly equal one of three codes. For any other locale, such as "en_GB" or plain "zh", no image
 * is set here and the ImageView keeps whatever the layout gives it.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.quarovex.freeppmobile.android.R;

import java.util.Locale;

public class CamtalkFunctionSettingAboutIntroductionActivity extends Activity {
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camtalk_function_setting_about_introduction);
        
        image = (ImageView) findViewById(R.id.camtalk_introduce_image);
        
        if("zh_TW".equals(Locale.getDefault().toString())) {
            image.setImageResource(R.drawable.camtalk_dm_zh_tw);
        }else if("zh_CN".equals(Locale.getDefault().toString())) {
            image.setImageResource(R.drawable.camtalk_dm_zh_cn);
        }else if("en_US".equals(Locale.getDefault().toString())) {
            image.setImageResource(R.drawable.camtalk_dm_en_us);
        }
    }
}
