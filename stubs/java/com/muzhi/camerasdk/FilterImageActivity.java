/*
 * Stand-in for the muzhi camera SDK's FilterImageActivity (the SDK and its filter renderer are not
 * served): it applies no filter and hands the pictures of the "extra_camerasdk_parameter" extra
 * back unchanged with RESULT_OK.
 */
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FilterImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(PhotoPickActivity.EXTRA_PARAMETER, getIntent().getSerializableExtra(PhotoPickActivity.EXTRA_PARAMETER));
        setResult(RESULT_OK, result);
        finish();
    }
}
