/*
 * Lets the user edit the alias of one friend, named by the "CURRENT_FRIEND_PID" extra, and save it
 * through NIMFriendManager. The field is prefilled with the current name or alias; a TextWatcher
 * updates a length counter, flags disallowed characters as an error, and keeps the latest
 * non-empty text in Alias with aliasEmpty. Save goes through only with no error and non-empty
 * text: it updates the stored FriendSetting and sends a set-friend request. The activity stays
 * subscribed to NIM_FRIEND_TOPIC from onCreate to onDestroy and closes itself when the set-friend
 * result reports success.
 */
package com.elvefen.faces.android.ui.contact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.NIMFriendUiMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

public class FriendAliasSettingActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

    private ImageView arrowBack;
    private TextView textCount;
    private EditText changeAlias;
    private Button saveBtn;
    private String friend_Pid;
    private String Alias;
    /**
     * Starts true and the watcher is attached after the prefill, so Save shows the alert until the
     * user has edited the text at least once.
     */
    private boolean aliasEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_friend_alias);
        // Paired with unSubscribe in onDestroy, so results are received for the whole life of the
        // activity, paused or not.
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC",this);

        friend_Pid = getIntent().getStringExtra("CURRENT_FRIEND_PID");
        findViewById(R.id.alias_title_bar).setBackgroundColor(ThemeUtils.getColorByIndex());
        arrowBack = (ImageView)findViewById(R.id.ivBack);
        arrowBack.setOnClickListener(this);
        saveBtn = (Button)findViewById(R.id.save_btn);
        ThemeUtils.applySubColorByIndex(saveBtn.getBackground());
        saveBtn.setOnClickListener(this);
        textCount = (TextView) findViewById(R.id.text_count);
        changeAlias = (EditText)findViewById(R.id.change_alias);
        changeAlias.setText(Util.getNameOrAlias(friend_Pid, Util.getCurrentProfileId()));
        // The counter always shows the length over a fixed 16, for example "5 / 16" for a
        // five-character alias.
        textCount.setText(changeAlias.length() + " / 16");
        changeAlias.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                textCount.setText(sequence.length() + " / 16");
                // The whole text must consist of characters other than backslash, double quote,
                // single quote, < and >; "Bob" passes, "Bo<b" sets the error, and empty text
                // clears it.
                if(sequence.toString().length() > 0 && !sequence.toString().matches("[^\\\\\"\\'\\<\\>]+$")) {
                    changeAlias.setError(getString(R.string.STRID_024_015));
                } else {
                    changeAlias.setError(null);
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textCount.setText(changeAlias.length() + " / 16");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field only sets aliasEmpty; Alias keeps its previous value, which
                // Save never uses while aliasEmpty is true.
                if (TextUtils.isEmpty(s.toString())) {
                    aliasEmpty = true;
                } else  {
                    aliasEmpty = false;
                    Alias = changeAlias.getText().toString();
                }
            }
        });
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
        super.onDestroy();
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                this.onBackPressed();
                break;
            case R.id.save_btn:
                if(changeAlias.getError() == null && !aliasEmpty) {
                    // The existing setting for this profile and friend is read, only its alias is
                    // changed, and the whole object is sent in the request.
                    FriendSetting friendSetting = NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(Util.getCurrentProfileId(),friend_Pid);
                    friendSetting.setAlias(Alias);
                    NIMFriendManager.getInstance().requestSetFriend(friendSetting);
                } else {
                    showAlertDialogWithOK("" , getString(R.string.STRID_024_014) , null);
                }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_SET_FRIEND_ALIAS_WHAT with "SetFriend.Success" closes the screen; other codes
        // leave it open for another try.
        String requestCode = msg.getData().getString("key.request.code");
        if(msg.what == NIMFriendUiMessage.MSG_SET_FRIEND_ALIAS_WHAT) { // set-friend result
            if (requestCode.equals("SetFriend.Success")) {
                finish();
            }
        }
        return false;
    }

}
