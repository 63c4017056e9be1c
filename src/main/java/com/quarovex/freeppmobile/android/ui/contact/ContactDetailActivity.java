/*
 * Shows one contact's details in a single fragment chosen by the intent's tab extra, and keeps it
 * current. The contact id, number and tab are read from the intent before the fragment is created.
 * While the activity is resumed it listens on the contact event channel, and on resume and on each
 * data change or sync result it runs a background query. The query looks the contact up by id,
 * falls back to the number, stores the result for getContact and tells the fragment to refresh.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.quarovex.freeppmobile.android.ui.BaseFragment;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.utility.FreePPAsyncTask;
import com.elvefen.faces.android.utility.Print;

import java.util.HashSet;
import java.util.Set;

public class ContactDetailActivity extends BaseFragmentActivity implements  Handler.Callback
{
    public static final String KEY_TAB = "key.tab";
    public static final String KEY_ID = "key.contactId";
    public static final String KEY_NUMBER = "key.number";
    public static final int TAB_CALLLOG = 0;
    public static final int TAB_CONTACT = 1;
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private String TAG = getClass().getSimpleName();
    private Contact mContact;
    /**
     * Holds -1 when the intent carries no contact id.
     */
    private long mContactId;
    private String mContactNumber;
    /**
     * Fragment hosted in fragment_container; it receives each query result.
     */
    private BaseFragment mLastFragment;

    private QueryContactSyncTask mQuertContactInfor;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_detail);
        // Must run before the fragment is picked, since it sets mCurTab.
        resolveIntentData();
        // The tab's fragment is the one told of each query result; FragmentCallLog reads the
        // number from its arguments under the intent's KEY_NUMBER.
        mLastFragment = mCurTab == TAB_CALLLOG ? new FragmentCallLog() : new FragmentContactDetail();
        mLastFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mLastFragment).commit();
    }

    private void resolveIntentData()
    {
        mContactId = getIntent().getLongExtra(KEY_ID, -1);
        mContactNumber = getIntent().getStringExtra(KEY_NUMBER);
        // Without a tab extra, the contact detail fragment is shown.
        mCurTab = getIntent().getIntExtra(KEY_TAB, TAB_CONTACT);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Subscribing here and dropping all subscriptions in onPause limits event handling to when
        // the activity is in the foreground, and refreshUi then picks up changes made while it was
        // paused.
        UiEventCenter.subscribe("CONTACT_IN_EVENT_CENTER", this);
        refreshUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UiEventCenter.unSubscribeAll(this);
    }

    private void refreshUi()
    {
        startQueryContactInfor();
    }

    /**
     * Returns a new empty set on every call.
     */
    public Set<String> getContactNumbers()
    {
        return new HashSet<String>();
    }

    public Contact getContact()
    {
        return mContact;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // A data change, or a sync that ends either way, triggers a fresh query; false is returned
        // for every message.
        switch (msg.what)
        {
        case ContactUiMessage.CONTACT_DATA_CHANGED:
        case ContactUiMessage.SYNCONTACT_SUCCESS:
        case ContactUiMessage.SYNCONTACT_ERROR:
            startQueryContactInfor();
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Set from the intent in resolveIntentData, to TAB_CALLLOG, TAB_CONTACT or whatever tab value
     * the intent carries.
     */
    private int mCurTab;

    private void startQueryContactInfor()
    {
        // Cancels any earlier query before starting a new task, so only the newest query is the
        // one the field tracks.
        if (mQuertContactInfor != null)
        {
            mQuertContactInfor.cancel(true);
        }
        mQuertContactInfor = new QueryContactSyncTask();
        mQuertContactInfor.execute();
    }

    final class QueryContactSyncTask extends FreePPAsyncTask<Void, Void, Contact>
    {
        @Override
        protected Contact doInBackground(Void... params)
        {
            // Looks up by id first; a null result falls back to the number from the intent.
            Contact content = ContactManagerImpl.getInstance().queryContactById(mContactId);
            if (content == null)
            {
                content = ContactManagerImpl.getInstance().queryContactByNumber(mContactNumber);
            }
            return content;
        }

        @Override
        protected void onPostExecute(Contact result)
        {
            super.onPostExecute(result);

            // Results that arrive after the activity has begun finishing are dropped without
            // touching the fragment.
            if (isFinishing())
            {
                Print.d(TAG, "QueryContactSyncTask end, but ContactActivity was finish.");
                return;
            }

            mContact = result;
            // The tab's fragment receives code 9010000 to refresh from getContact().
            Message msg = Message.obtain();
            msg.what = ContactUiMessage.CONTACT_DATA_CHANGED;
            if (mLastFragment != null)
            {
                mLastFragment.dispatcherEvent(msg);
            }
        }
    }
}
