/*
 * Lets the user name a device number and saves it as a Camtalk contact through CamtalkDb. The
 * number arrives as the "e164Number" extra; tapping complete uses that number as the name when the
 * field is empty. It shows a toast when CamtalkDb reports the number already present and closes
 * the screen either way.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.Contact;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkDb;
import com.quarovex.freeppmobile.android.utility.SystemIntent;

public class CamtalkDevicesManualAddNameActivity extends Activity {
    private static String TAG = CamtalkDevicesManualAddNameActivity.class.getSimpleName();
    private EditText edtNickname;
    private String nickname;
    private String e164Number;
    private Button btn_complete;
    private Contact contact;
    /**
     * Set only by addCamtalkContact after it starts the system insert screen, so the next onResume
     * finishes this screen.
     */
    private boolean systemFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_devices_manualadd_name_activity);
        btn_complete = (Button) findViewById(R.id.btn_complete);
        edtNickname = (EditText) findViewById(R.id.editText1);
        e164Number = getIntent().getStringExtra("e164Number");
        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickname = edtNickname.getText().toString();
                if (nickname == null || "".equals(nickname)) {
                    nickname = e164Number;
                }
                boolean result = CamtalkDb.getInstance().addCamtalkContact(nickname, e164Number);
                if (!result) {
                    Toast.makeText(getApplicationContext(), e164Number + " is already in contacts",
                            Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (systemFlag) {
            finish();
        }
    }

    /**
     * Queries the contact store by number and keeps the result in contact, which addCamtalkContact
     * then checks before starting the insert.
     */
    @SuppressWarnings("unused")
    private boolean findContact(String number) {
        contact = ContactManagerImpl.getInstance().queryContactByNumber(number);
        return contact != null;
    }

    @SuppressWarnings("unused")
    private void addCamtalkContact(String number) {
        if (contact == null && !"".equals(number)) {
            SystemIntent.addOrInsertContact(this, number);
            systemFlag = true;
        }
    }
}
