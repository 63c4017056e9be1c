/*
 * Test screen for file transfer: the user picks an image from the media store, uploads it as an
 * avatar, and downloads a file from a typed URL into the app's external files folder. Progress
 * arrives through the upload and download listeners registered with NIMHttpCallbackManager and is
 * shown as a percentage. Final results arrive as messages on the subscribed file topic. A
 * successful upload writes its URL into the URL field, so a download pressed afterwards fetches
 * that file; the path text view likewise links file selection to the avatar upload.
 */
package com.elvefen.faces.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.FileDownloadProgress;
import com.elvefen.faces.android.http.FileUploadProgress;
import com.elvefen.faces.android.http.HttpDownloadCallbackListener;
import com.elvefen.faces.android.http.HttpUploadCallbackListener;
import com.elvefen.faces.android.http.NIMHttpCallbackManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.FilePushMessage;
import com.elvefen.faces.android.manager.nim.FileManager;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

public class UploadTestActivity extends Activity implements HttpUploadCallbackListener, HttpDownloadCallbackListener,
        View.OnClickListener, Handler.Callback {
    private final String TAG = getClass().getSimpleName();

    TextView ulPerTextView, dlPerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_upload_file);

        // Subscribing with this activity as the Handler.Callback routes file push messages to
        // handleMessage; onDestroy unsubscribes with the same topic.
        UiEventCenter.subscribe("NIM_FILE_TOPIC", this);

        NIMHttpCallbackManager.getInstance().registUpLoadListener(this);
        NIMHttpCallbackManager.getInstance().registDownLoadListener(this);

        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        UiEventCenter.unSubscribe("NIM_FILE_TOPIC", this);

        NIMHttpCallbackManager.getInstance().unregistUpLoadListener(this);

        super.onDestroy();
    }

    private void findViews() {
        ((Button) findViewById(R.id.btn_select_file)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_avatar_upload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_image_upload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_download)).setOnClickListener(this);

        ulPerTextView = (TextView) findViewById(R.id.upload_percentage);
        dlPerTextView = (TextView) findViewById(R.id.download_percentage);
    }

    public void onClick(View view) {
        Intent intent = new Intent();
        int i = view.getId();
        // The avatar upload case sits in the else branch; every other button id is tested inside
        // this block, and ids that match none of them do nothing.
        if (i != R.id.btn_avatar_upload) {
            if (i == R.id.btn_select_file) {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The button id doubles as the request code, which onActivityResult compares
                // against to recognise this pick.
                startActivityForResult(intent, R.id.btn_select_file);
            } else if (i == R.id.btn_image_upload) {
                Toast.makeText(this, "[Not Implemented]", Toast.LENGTH_SHORT).show();
            } else if (i == R.id.btn_download) {
                Print.d(TAG, "[File DIR]" + this.getFilesDir());
                Print.d(TAG, "[File DIR]" + this.getExternalFilesDir(null));
                // Every download targets the same file name, test.jpg, in the app-specific
                // external directory.
                String savePath = this.getExternalFilesDir(null) + "/" + "test.jpg";

                String url = ((EditText) findViewById(R.id.edt_url)).getText().toString();
                FileManager.getInstance().downloadFile(url, savePath);
            }
        } else {
            // The path comes from the text view that onActivityResult fills, so a file should be
            // selected first; otherwise the view's current text is used.
            String filePath = ((TextView) findViewById(R.id.txt_file_path)).getText().toString();
            FileManager.getInstance().uploadAvatar(Util.getCurrentProfileId(), filePath, "avatar", "ExtraLarge");
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == R.id.btn_select_file) {
            if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                Log.d(TAG, "[Select Uri]" + uri);
                String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };
                // Asks the content resolver for the DATA column, which holds the file system path
                // of the picked image; only the first row is read.
                Cursor cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                Log.d(TAG, DatabaseUtils.dumpCursorToString(cursor));
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                ((TextView) findViewById(R.id.txt_file_path)).setText(filePath);
                cursor.close();
            }
        }
    }

    @Override
    public void uploadCallBackListener(FileUploadProgress ul) {
        Print.d(
                TAG,
                "[UL]requestId=" + ul.getRequestId() + ", type=" + ul.getType() + ", total=" + ul.getTotal()
                        + ", currentPos=" + ul.getCurrentPos() + ", percentage=" + ul.getPercentage());

        // Computes the percentage itself rather than using getPercentage. For example, 512 of 2048
        // bytes gives 25.0, which is cast to 25 and shown as 25%. A total of 0 makes the double
        // division infinite or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        ulPerTextView.setText(((int) (ul.getCurrentPos() * 100.0 / ul.getTotal())) + "%");
    }

    @Override
    public void downloadCallBackListener(FileDownloadProgress dl) {
        Print.d(
                TAG,
                "[DL]requestId=" + dl.getRequestId() + ", type=" + dl.getType() + ", total=" + dl.getTotal()
                        + ", currentPos=" + dl.getCurrentPos() + ", percentage=" + dl.getPercentage());

        // Same calculation as the upload percentage, written to the download label.
        dlPerTextView.setText(((int) (dl.getCurrentPos() * 100.0 / dl.getTotal())) + "%");
    }

    @Override
    public boolean handleMessage(Message msg) {
        String requestCode, identity, url, path;
        int msgId = msg.what;
        Bundle data = msg.getData();
        switch (msgId) {
            case FilePushMessage.MSG_UPLOAD_WHAT:
                requestCode = data.getString("key.request.code");
                identity = data.getString("key.id");
                Print.d(TAG, "code=" + requestCode + ", id=" + identity);
                // Only the success code leads to the URL being read and copied into the download
                // field; other codes are just logged.
                if (requestCode.equals("UploadFile.Success")) {
                    url = data.getString("key.url");
                    Print.d(TAG, "url=" + url);
                    ((EditText) findViewById(R.id.edt_url)).setText(url);
                }
                break;
            case FilePushMessage.MSG_DOWNLOAD_FILE_WHAT:
                requestCode = data.getString("key.request.code");
                Print.d(TAG, "code=" + requestCode);
                // On download success, the saved path, URL and id are shown together in the save
                // path field.
                if (requestCode.equals("DownloadFile.Success")) {
                    path = data.getString("key.path");
                    url = data.getString("key.url");
                    identity = data.getString("key.id");
                    String msgStr = "filepath=" + path + ", url=" + url + ", identity=" + identity;
                    Print.d(TAG, msgStr);
                    ((EditText) findViewById(R.id.edt_save_path)).setText(msgStr);
                }
                break;

            default:
                break;
        }
        // Returning true marks every message as handled, whatever its what value.
        return true;
    }
}
