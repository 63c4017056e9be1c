package com.elvefen.faces.android.ui.setting;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Debug rows of the settings list. "show_type" 0 ("View DB") lists the app's databases with each
 * table and its row count; 1 ("View SP") lists every shared preferences file with its keys and
 * values.
 */
public class ShowContentsActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ShowContentsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_contents);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);

        int showType = getIntent().getIntExtra("show_type", 0);
        TextView tvContents = (TextView) findViewById(R.id.tv_contents);
        tvContents.setText(showType == 0 ? describeDatabases() : describePreferences());
    }

    private String describeDatabases() {
        StringBuilder sb = new StringBuilder();
        for (String name : databaseList()) {
            if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
                continue;
            }
            sb.append(name).append('\n');
            SQLiteDatabase db = null;
            Cursor tables = null;
            try {
                db = SQLiteDatabase.openDatabase(getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[]{"table"});
                while (tables.moveToNext()) {
                    String table = tables.getString(0);
                    Cursor count = db.rawQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"", null);
                    count.moveToFirst();
                    sb.append("  ").append(table).append(": ").append(count.getLong(0)).append('\n');
                    count.close();
                }
            } catch (Exception e) {
                sb.append("  ").append(e.getMessage()).append('\n');
            } finally {
                if (tables != null) {
                    tables.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        return sb.toString();
    }

    private String describePreferences() {
        StringBuilder sb = new StringBuilder();
        File dir = new File(getApplicationInfo().dataDir, "shared_prefs");
        String[] files = dir.list();
        if (files == null) {
            return "";
        }
        java.util.Arrays.sort(files);
        for (String file : files) {
            if (!file.endsWith(".xml")) {
                continue;
            }
            String name = file.substring(0, file.length() - 4);
            sb.append(name).append('\n');
            SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(sp.getAll()).entrySet()) {
                sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }
}
