/*
 * Runs a QR scanner screen: camera decoding runs through the CaptureActivityHandler built with
 * this activity, and a picked gallery image is decoded by readQRCode, with both passing the
 * decoded text to handleDecode. handleDecode sorts the text by Util.getIDType and starts a group
 * lookup, a QR pre-login request, a group template request or a profile search; on success these
 * open another screen and finish this one. When the activity was started for a result, the text is
 * returned to the caller instead. The isFind flag lets only one decode be acted on until a failure
 * or an answer clears it. The camera opens only once onResume has run and the preview surface
 * exists, and it closes in onPause.
 */
package zl.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.GroupUiMessage;
import com.elvefen.faces.android.manager.message.nim.NIMProfileUiMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.SystemInfo;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.becomes.QrCodeAddGroupActivity;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.me.QRCodeShowActivity;
import com.elvefen.faces.android.ui.qrcode.QRcodeLoginActivity;
import com.elvefen.faces.android.ui.qrcode.QrPreLoginResponse;
import com.elvefen.faces.android.ui.recommendgroup.bean.GetGroupTemplateInfoBack;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.GalleryUtils;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import zl.scancode.utils.camera.CameraManager;
import zl.scancode.utils.decoding.CaptureActivityHandler;
import zl.scancode.utils.decoding.InactivityTimer;
import zl.view.ViewfinderView;

/**
 * Scans QR codes with the camera or from a gallery image and handles the decoded result.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,View.OnClickListener,Handler.Callback {

    /**
     * Scale passed to MediaPlayer.setVolume for both channels, so the beep plays at a tenth of the
     * music stream's current volume.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    public static final int MESSAGE_IMAGE_RESULT = 3;
    private String TAG = CaptureActivity.class.getSimpleName();
    /**
     * Request code for the storage permission asked before opening the gallery, matched in
     * onRequestPermissionsResult.
     */
    private final int READ_PERMISSION_FROM_ALBUM = 55;
    private final int READ_PERMISSION_FROM_CAMERA = 44;

    /**
     * Non-null only while the camera is open; initCamera creates it and onPause quits and clears
     * it, so getHandler returns null while paused.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera now or wait for the callback.
     */
    private boolean hasSurface;
    /**
     * Both are reset to null on each resume and passed to CaptureActivityHandler when it is built.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    /**
     * The re-encoded text of the last acted-on decode; the profile and group-template paths read
     * it.
     */
    private String result;
    private RelativeLayout rlTitleBar;
    /**
     * The id taken from the decoded text, with the profile-link prefix removed when present.
     */
    private String m_pid;
    private LinearLayout mLoadQRCodeBtn;
    private String m_requestId;
    /**
     * Guard set by handleDecode; while true, later decodes from the camera or the gallery are
     * ignored.
     */
    private boolean isFind = false;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start() plays the beep from its beginning.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scan);
        // Must run before any CameraManager.get(), which initCamera and onPause both call.
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        findViewById(R.id.back).setOnClickListener(this);
        mLoadQRCodeBtn = (LinearLayout) findViewById(R.id.load_from_gallery);
        mLoadQRCodeBtn.setBackgroundColor(ThemeUtils.getColorByIndex());
        mLoadQRCodeBtn.setOnClickListener(this);
        findViewById(R.id.iv_my_qr).setOnClickListener(this);

        // Registers for profile and group events; onDestroy removes both registrations so they do
        // not outlive the activity.
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Print.d(TAG, "onResume() ");
        // Without camera permission, a toast shows and the activity is asked to close.
        if(!PermissionUtil.isPermissionGranted(CaptureActivity.this,Manifest.permission.CAMERA)){
            Toast.makeText(CaptureActivity.this,getResources().getString(R.string.STRID_000_048),Toast.LENGTH_SHORT).show();
            finish();
        }

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Older Android versions need push-buffer surfaces for the camera preview; newer ones
            // set the type themselves.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }



        decodeFormats = null;
        characterSet = null;

        // The beep is only allowed in normal ringer mode; silent or vibrate mode leaves playBeep
        // false, so initBeepSound creates no player.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Decoding stops before the camera driver is closed, and clearing the field makes
        // initCamera build a new handler on the next resume.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Stops the inactivity timer before the activity is torn down.
        inactivityTimer.shutdown();

        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
    }

    /**
     * Handles a decoded barcode.
     *
     * @param rawResult The contents of the barcode.
     * @param bundle    The barcode image (not used)
     */
    public void handleDecode(Result rawResult, Bitmap bundle) {
        Print.d(TAG, "handleDecode ");
        // Only the first decode is acted on; isFind stays true until the lookup fails or cannot
        // start, so later camera results are ignored while a lookup is pending.
        if (!isFind) {
            try {
                isFind = true;
                // getBytes as ISO-8859-1 restores one raw byte per character, and those bytes are
                // then read as GB2312. A Chinese character that came back as two Latin-1
                // characters becomes one again; a character outside ISO-8859-1 becomes a question
                // mark.
                result = new String(rawResult.getText().toString().getBytes("iso_8859-1"), "gb2312");// 防止乱码
                Print.d(TAG, "result = " + result);
                // With the profile-link prefix, m_pid is the text after it, so the prefix followed
                // by abc gives abc. Any other text, ID type 5 or not, is used whole.
                if (result.startsWith("http://qrcode.example/qrc/?fp=")) {
                    m_pid = result.substring("http://qrcode.example/qrc/?fp=".length());
                } else if (Util.getIDType(result) == 5) {
                    m_pid = result;
                } else {
                    m_pid = result;
                }

                if(handler!= null){
                    // Asks the handler to resume previewing and decoding; new results are still
                    // dropped while isFind is true.
                    handler.sendEmptyMessage(R.id.restart_preview);
                }

                // An empty decode, or any decode for a caller that started the scanner for a
                // result (a web page's JsApiActivity), is not looked up; the raw text goes back to
                // the caller under "scan_result" and the activity closes.
                if (!TextUtils.isEmpty(m_pid) && getCallingActivity() == null) {
                    if (HttpUtil.isInternetAvailable()) {
                        // Type 7 is a group QR code, sent to GroupManager with this activity as
                        // listener. Type -1 is a login code, and type 27 is a group template id.
                        // Anything else is searched as a profile id.
                        if (Util.getIDType(result) == 7) {
                            Print.e(TAG, "handleDecode: result");
                            GroupManager.getInstance().requestGetGroupInfoQrCode(Util.getCurrentProfileId(), result, false, this);
                        } else if(Util.getIDType(result) == -1){
                            // Takes the part after the last slash, so a/b/xyz gives xyz; with no
                            // slash, lastIndexOf gives -1 and the whole text is kept.
                            String sid = m_pid.substring(m_pid.lastIndexOf("/") + 1);
                            if (HttpUtil.isInternetAvailable()) {
                                QrPreLogin(sid);
                            } else {
                                handleNoNetworkState();
                            }
                        }else if(Util.getIDType(result) == 27){
                            if (HttpUtil.isInternetAvailable()) {
                                GetGroupTemplateInfo(result);
                            }else {
                                handleNoNetworkState();
                            }
                        } else {
                            // The answer comes back as MSG_SEARCH_PROFILE_WHAT in handleMessage,
                            // which clears isFind on failure.
                            NIMProfileManager.getInstance().requestSearchProfileId(1, 0, m_pid);
                        }
                    } else {
                        handleNoNetworkState();
                    }
                } else {
                    // Hands the re-encoded text back under scan_result and closes, so the calling
                    // screen handles it.
                    Intent intent = new Intent();
                    intent.putExtra("scan_result", result);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offline, the scan is dropped so the next one is acted on. The camera waits for the next
     * resume, so a code still in view does not bring up the alert again at each frame.
     */
    @Override
    public void handleNoNetworkState() {
        isFind = false;
        // Dropping the pending restart leaves the preview stopped, so only the base class's
        // no-network handling follows.
        if (handler != null) {
            handler.removeMessages(R.id.restart_preview);
        }
        super.handleNoNetworkState();
    }

    /**
     * GroupManager tells that the scanned group's look-up has been answered; a group that is not
     * found posts no message, so the next scan is acted on again from here.
     */
    public void groupLookUpEnded() {
        isFind = false;
    }

    /**
     * 初始化提示音
     */
    private void initBeepSound() {
        // A player is built at most once per activity, since later resumes find mediaPlayer set.
        if (playBeep && mediaPlayer == null) {
            // Play the beep on the music stream.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            // The beep is a raw resource stored inside the package, so the player is given the
            // file descriptor with its start offset and length rather than a path.
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor is closed right after setDataSource, before the synchronous
                // prepare.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // A failed load leaves no player, so the beep check finds null and plays nothing.
                mediaPlayer = null;
            }
        }
    }

    /**
     * 播放提示音
     */
    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The camera opens once per surface lifetime; surfaceDestroyed clears the flag, so the next
     * resume waits for this callback again.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        // Redraws the scanning frame overlay through ViewfinderView.
        viewfinderView.drawViewfinder();

    }

    /**
     * An open failure returns quietly with handler still null, so nothing is decoded until a later
     * resume succeeds. An existing handler is kept rather than replaced.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.iv_my_qr:
                Intent etcIntent = new Intent(v.getContext(), QRCodeShowActivity.class);
                // Opens the user's own QR code screen for the current profile id.
                etcIntent.putExtra("pid", Util.getCurrentProfileId());
                startActivity(etcIntent);
                break;
            case R.id.load_from_gallery:
                // The returned list is what gets requested, so an empty list means storage access
                // is already granted and the gallery opens at once.
                List<String> list = PermissionUtil.checkPermission(CaptureActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (list.size() != 0) {
                    ActivityCompat.requestPermissions(CaptureActivity.this, (String[]) list.toArray(new String[list.size()]), READ_PERMISSION_FROM_ALBUM);
                } else {
                    Intent intent = new Intent();
                    // Limits the gallery to one picked image before it starts; onActivityResult
                    // reads only the first path.
                    Freepp.getConfig().put("key.gallery.select.max", 1);
                    Freepp.getConfig().put("key.gallery.select.type", false);
                    intent.setClass(CaptureActivity.this, GalleryThumbnailsMainActivity.class);
                    startActivityForResult(intent, MESSAGE_IMAGE_RESULT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int messageCode = msg.what;

        switch (messageCode) {
            case NIMProfileUiMessage.MSG_SEARCH_PROFILE_WHAT: {
                String requestCode = bundle.getString("key.request.code");

                // On success only the first profile in key.data is used; its fields are copied
                // into a FriendProfile, and a sort key is built before the invitation screen
                // opens.
                if (requestCode.equals("SearchProfile.Success")) {
                    ArrayList<MyProfile> resultArr = bundle.getParcelableArrayList("key.data");
                    FriendProfile friendProfile = new FriendProfile();
                    friendProfile.setPid(resultArr.get(0).getPid());
                    friendProfile.setName(resultArr.get(0).getName());
                    friendProfile.setNickname(resultArr.get(0).getNickname());
                    friendProfile.setLocale(resultArr.get(0).getLocale());
                    friendProfile.setAvatarUrl(resultArr.get(0).getAvatarUrl());

                    friendProfile.generateSortKey();

                    Intent intent = new Intent(CaptureActivity.this, FriendInvitationActivity.class);
                    intent.putExtra("remoteProfile", friendProfile);
                    intent.putExtra("method", "search");
                    intent.putExtra("sourceType", "nickname");
                    startActivity(intent);
                    finish();
                } else {
                    // A failed search shows a toast and clears isFind, so the next scan is acted
                    // on.
                    Toast.makeText(CaptureActivity.this, R.string.STRID_999_000, Toast.LENGTH_LONG).show();
                    isFind = false;
                }
            }
            break;
            case GroupUiMessage.MSG_GET_GROUPINFO_WHAT: {
                // The progress dialog is hidden for any group answer, but only
                // GetGroupInfoWithMembers.Success moves on.
                hideProDlg();
                Bundle groupBundle = msg.getData();
                String requestCode = groupBundle.getString("key.request.code");
                String number = groupBundle.getString("key.group.number", null);
                String name = groupBundle.getString("key.group.name", null);
                // This local result is the group id from the bundle and hides the field of the
                // same name.
                String result = groupBundle.getString("key.group.id", null);
                boolean exist = groupBundle.getBoolean("key.group.exist", false);
                if (TextUtils.equals("GetGroupInfoWithMembers.Success", requestCode)) {
                    // 拿到信息，跳转到群详情界面
                    initViewData(number, name, result, exist,"");
                }
            }
            break;

            default:
                break;
        }

        // Under the Handler.Callback contract, false reports the message as not consumed.
        return false;
    }

    /**
     * Opens the join-group screen and closes the scanner. The group QR path passes an empty gtid,
     * and the template path passes an empty result with exist false.
     */
    private void initViewData(String number, String name, String result, boolean exist,String gtid) {
        Intent intent = new Intent(CaptureActivity.this, QrCodeAddGroupActivity.class);
        intent.putExtra("number", number);
        intent.putExtra("name", name);
        intent.putExtra("result", result);
        intent.putExtra("exist", exist);
        intent.putExtra("gtid",gtid);
        startActivity(intent);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == READ_PERMISSION_FROM_ALBUM) {
            // grantResults holds one entry per permission asked for, and only storage was asked
            // for, so index 0 is that answer; an interrupted request hands an empty array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                Freepp.getConfig().put("key.gallery.select.max", 1);
                Freepp.getConfig().put("key.gallery.select.type", false);
                intent.setClass(CaptureActivity.this, GalleryThumbnailsMainActivity.class);
                startActivityForResult(intent, MESSAGE_IMAGE_RESULT);
            } else {
                // A refusal shows the same permission message used when the camera permission is
                // missing.
                Toast.makeText(CaptureActivity.this, getResources().getString(R.string.STRID_000_048), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns before data is read.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case MESSAGE_IMAGE_RESULT:
                List<String> resultList = data.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST);
                if (resultList.size() > 0) {
                    // The gallery image goes through handleDecode, so it obeys the same isFind
                    // guard as camera results; the null bitmap is the image argument handleDecode
                    // does not use.
                    Result url = readQRCode(resultList.get(0));
                    if (url != null) {
                        handleDecode(url, null);
                    } else {
                        Toast.makeText(this,getString(R.string.STRID_998_030), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the file cannot be decoded as a bitmap or when neither reader finds a
     * code.
     */
    public Result readQRCode(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if(bitmap == null){
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, so a 1080 by 1920 image needs 2,073,600 ints, about 8.3 MB.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bitmap is recycled once its pixels have been copied, since the luminance source
        // reads only the int array.
        bitmap.recycle();
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        // HybridBinarizer picks black and white thresholds per local block, which copes with
        // uneven lighting in photos.
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // MultiFormatReader with no hints tries every format it supports, not only QR.
            return reader.decode(bitmap1);
        } catch (NotFoundException e) {
            // Data modules that look like a finder pattern mislead the single reader (about 1 in 50
            // profile ids); the multi reader tries each set of three patterns.
            try {
                // decodeMultiple throws NotFoundException when it finds nothing, so index 0 is
                // only read from a non-empty array.
                return new QRCodeMultiReader().decodeMultiple(bitmap1)[0];
            } catch (NotFoundException e2) {
                Print.e(TAG, "decode exception", e2);
                return null;
            }
        }
    }

    /**
     * Builds the request envelope main {uid, tok, req {type USR, value {cid, tag, pid, cmd {type
     * QrPreLogin, value {dmid, sid, pid}}}}}; uid and tok fall back to empty strings when not
     * stored.
     */
    private void QrPreLogin(String randomSectionID) {
        try {
            JSONObject value = new JSONObject();
            value.put("dmid", "DEVICE_ID_PLACEHOLDER");//设备id
            value.put("sid", randomSectionID);
            value.put("pid", Util.getCurrentProfileId());//用户id
            JSONObject cmd = new JSONObject();
            cmd.put("type", "QrPreLogin");
            cmd.put("value", value);

            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            req_value.put("tag", generateNextTag());
            req_value.put("pid", Util.getCurrentProfileId());
            req_value.put("cmd", cmd);
            JSONObject req = new JSONObject();
            req.put("type", "USR");
            req.put("value", req_value);

            JSONObject main = new JSONObject();
            main.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            main.put("tok", Freepp.getConfig().getString("key.token", ""));
            main.put("req", req);
            QrPreLoginRequest(main.toString(), randomSectionID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void QrPreLoginRequest(String body, String randomSectionID) {
        // Tagging the request with this activity lets OkGo cancel it by that tag.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(body).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // isFind is cleared as soon as any answer arrives. A USR answer opens the login
                // confirmation with the session id, or shows a toast for any other result; a
                // non-USR answer ends with nothing shown.
                isFind = false;
                String s = response.body();
                QrPreLoginResponse data = new Gson().fromJson(s, QrPreLoginResponse.class);
                if (data.getRsp().getType().equals("USR")) {
                    if (data.getRsp().getValue().getRlt().getType().equals("QrPreLogin.Success")) {
                        //扫码登录确认
                        Intent qrcodeLoginIntent = new Intent(CaptureActivity.this, QRcodeLoginActivity.class);
                        qrcodeLoginIntent.putExtra("randomSectionID", randomSectionID);
                        startActivity(qrcodeLoginIntent);
                        finish();
                    } else {
                        Toast.makeText(CaptureActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "QrPreLogin异常:  " + response.getException());
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                BaseActivity.hideProDlg();
                // A network or server error hides the progress dialog, shows the same toast as a
                // refused pre-login and re-allows scanning.
                Toast.makeText(CaptureActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "QrPreLogin失败:  " + response.getException());
                isFind = false;
            }
        });
    }

    /**
     * Uses the same envelope as QrPreLogin but with request type PFL, command
     * GetGroupTemplateInfo, and value {locale, gtid}; the whole scanned text is the gtid and the
     * locale is lowercased.
     */
    private void GetGroupTemplateInfo(final String msg) {
        try {
            JSONObject main = new JSONObject();
            main.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            main.put("tok", Freepp.getConfig().getString("key.token", ""));
            JSONObject value = new JSONObject();
            value.put("locale", SystemInfo.getLanguageCodes().toLowerCase());
            value.put("gtid", msg);
            JSONObject cmd = new JSONObject();
            cmd.put("type", "GetGroupTemplateInfo");
            cmd.put("value", value);
            JSONObject req_value = new JSONObject();
            req_value.put("cid", Util.getClientID(Freepp.context));
            req_value.put("tag", generateNextTag());
            req_value.put("pid", Util.getCurrentProfileId());
            req_value.put("cmd", cmd);
            JSONObject req = new JSONObject();
            req.put("type", "PFL");
            req.put("value", req_value);
            main.put("req", req);
            requestGetGroupTemplateInfo(main.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestGetGroupTemplateInfo(String body) {
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this).upJson(body).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Both outcomes hide the dialog and clear isFind; only a PFL answer with
                // GetGroupTemplateInfo.Success opens a screen.
                BaseActivity.hideProDlg();
                isFind = false;
                GetGroupTemplateInfoBack modGroupBanned = new Gson().fromJson(response.body(), GetGroupTemplateInfoBack.class);
                if ("PFL".equals(modGroupBanned.getRsp().getType())) {
                    if ("GetGroupTemplateInfo.Success".equals(modGroupBanned.getRsp().getValue().getRlt().getType())) {
                        GetGroupTemplateInfoBack.RspBean.ValueBeanX.RltBean.ValueBean.InfoBean info = modGroupBanned.getRsp().getValue().getRlt().getValue().getInfo();
                        // The member count shown is the size of agids, so three ids give "3",
                        // alongside the template name and gtid.
                        initViewData(String.valueOf(info.getAgids().size()),info.getName(),"",false,info.getGtid());
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                BaseActivity.hideProDlg();
                // A failed template request hides the dialog and clears isFind with no message, so
                // the next scan is acted on.
                isFind = false;
            }
        });
    }
}
