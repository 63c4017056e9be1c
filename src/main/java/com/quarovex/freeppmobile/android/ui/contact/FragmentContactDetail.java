/*
 * Lists the phone numbers of the contact held by the hosting ContactDetailActivity and turns taps
 * into calls, messages or clipboard copies. The fragment binds its list and empty-note views once
 * per view lifecycle in onViewCreated. It then reloads the adapter from the activity's contact on
 * resume, when shown again, and on a contact-data-changed message. Tapping a row dials at once,
 * while a row's detail button opens a dialog whose options depend on whether VcardManagerImpl
 * knows the number and whether outbound calling is enabled. The dialog keeps a parallel array of
 * event codes, so each chosen position maps to exactly one action.
 */
package com.quarovex.freeppmobile.android.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;
import com.elvefen.faces.android.entity.Contact;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.Device;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.manager.message.ContactUiMessage;
import com.elvefen.faces.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.BaseFragment;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SystemIntent;

import java.util.ArrayList;
import java.util.List;

public class FragmentContactDetail extends BaseFragment implements AdapterView.OnItemClickListener {

    private String TAG = getClass().getSimpleName();

    private TextView emptyNote_TextView;
    private ListView listview;
    private ContactListAdapter listAdapter;

    private ContactDetailActivity mDetailActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException if another activity hosts this fragment;
        // refreshUi reads the contact through this reference.
        mDetailActivity = (ContactDetailActivity) activity;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	refreshUi();
    }

    /**
     * This is called from onResume, onHiddenChanged and contact-change events. It returns early
     * while the fragment is hidden or has no view, and onHiddenChanged(false) then repeats the
     * refresh once it is shown again.
     */
    private void refreshUi() {
        if (isHidden() || getView() == null) {
            Print.d(TAG, "Current fragment not visable, so refresuUi()  do nothing.");
            return;
        }

        // The note is hidden first so that it is only forced visible in the no-contact branch
        // below.
        emptyNote_TextView.setVisibility(View.GONE);
        Contact c = mDetailActivity.getContact();
        if (c == null) {
            // Passing null empties the adapter's list, so rows of a previously shown contact do
            // not linger.
            listAdapter.dataChange(null);
            emptyNote_TextView.setVisibility(View.VISIBLE);
        } else {
            listAdapter.dataChange(c.getContactData());
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshUi();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.contactdetail_contact, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these lets ensureViewBound bind the new views when the view is recreated, since
        // its null check on listview decides whether binding runs.
        listview = null;
        emptyNote_TextView = null;
        listAdapter = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs before onResume, so refreshUi finds the adapter and views already bound.
        ensureViewBound();
    }

    private void ensureViewBound() {
        if (listview == null) {
            listview = (ListView) getView().findViewById(R.id.list);
            emptyNote_TextView = (TextView) getView().findViewById(R.id.emptyNote);
            // With an empty view set, the ListView itself shows the note whenever the adapter has
            // no rows.
            listview.setEmptyView(emptyNote_TextView);

            listview.setOnItemClickListener(this);

            listAdapter = new ContactListAdapter(getActivity());
            listview.setAdapter(listAdapter);

        }
    }


    @Override
    public void dispatcherEvent(Message msg) {
        // The base class handles the message first; this override only adds the refresh for
        // contact changes.
        super.dispatcherEvent(msg);

        switch (msg.what) {
            // contact data changed
            case ContactUiMessage.CONTACT_DATA_CHANGED:
                refreshUi();
                break;
            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the list built on the current adapter data, so it indexes
        // contactDataList directly.
        ContactData data = listAdapter.getItem(position);
        if (data != null) {
            String number = data.getData1();
            // Numbers known to VcardManagerImpl are dialed in-app; any other number goes to the
            // system-call reminder screen through a custom intent action, with the number in an
            // extra.
            if (VcardManagerImpl.getInstances().isExist(number)) {
                NotifiProcess.dial(number);
            } else {
                Intent intent = new Intent("action.remind.system.call");
                intent.putExtra("key.mobile.number", number);
                startActivity(intent);
            }
        }
    }

    private static class ContactListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * The adapter keeps its own list; dataChange replaces its contents, so later changes to
         * the caller's list do not show until the next dataChange.
         */
        private List<ContactData> contactDataList = new ArrayList<ContactData>();

        private String TAG = getClass().getSimpleName();

        private Context mContext;
        private ClipboardManager clip;

        public ContactListAdapter(Context context) {
            mContext = context;
            // This clipboard is only written by the copy-number dialog action.
            clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        public void dataChange(List<ContactData> contacts) {
            contactDataList.clear();
            if (contacts != null) {
                contactDataList.addAll(contacts);
            }
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return contactDataList.size();
        }

        @Override
        public ContactData getItem(int position) {
            return contactDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they are not stable across dataChange calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row gets a Holder stored in its tag; a recycled row reuses that Holder, which
            // avoids repeated view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contactdetail_contact_list_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ContactData data = getItem(position);

            if (data == null) {
                Print.w(TAG, "getView Data was null.");
            } else {
                holder.number.setText(data.getData1());

                // A non-zero Data2 is treated as a ContactsContract phone type and mapped to its
                // localized label resource (for example 2, TYPE_MOBILE, gives the mobile label).
                // Zero is TYPE_CUSTOM, so the free-text label in Data3 is shown instead.
                if (data.getData2() != 0) {
                    int resId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(contactDataList.get(position).getData2());
                    String label = mContext.getString(resId);
                    holder.numberType.setText(label);
                } else {
                    holder.numberType.setText(data.getData3());
                }

                // Only the last row gets the full-width divider. With three numbers, positions 0
                // and 1 show the partial line and position 2 shows the full line.
                if (position == contactDataList.size() - 1) {
                    holder.allLine.setVisibility(View.VISIBLE);
                    holder.partLine.setVisibility(View.GONE);
                } else {
                    holder.allLine.setVisibility(View.GONE);
                    holder.partLine.setVisibility(View.VISIBLE);
                }

                // The row's data travels in the button's tag because a single listener, the
                // adapter itself, serves every row's detail button.
                holder.detail.setTag(data);
                holder.detail.setOnClickListener(this);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            ContactData data = (ContactData) v.getTag();

            AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(mContext);

            String currentNumber = data.getData1();
            groupDialogBuilder.setTitle(currentNumber);

            // The vcard is looked up by Data4 and may be null, in which case no device is known
            // below.
            VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(data.getData4());

            final String outboundCall = mContext.getString(R.string.STR_OUTBOUND_SAVING_CODE);
            final String copyNumber = mContext.getString(R.string.STR_MMS_MSGlIST_COPY);
            final String cancel = mContext.getString(R.string.STR_VALIDATE_CANCEL);

            // Items and clickEvent grow in lockstep so that the dialog's chosen index maps to the
            // matching event code.
            List<String> items = new ArrayList<String>();
            List<Integer> clickEvent = new ArrayList<Integer>();
            if (VcardManagerImpl.getInstances().isExist(currentNumber)) {
                String freePPMMS = mContext.getString(R.string.STR_RECENTCALL_FREEPP_SEND_SMS);
                String freePPCall = mContext.getString(R.string.STR_CONTACT_DEVICE_FREEPPDAIL);
                items.add(freePPCall);
                clickEvent.add(DialogClickListener.EVENT_FREEPP_CALL);

                items.add(freePPMMS);
                clickEvent.add(DialogClickListener.EVENT_FREEPP_MMS);

                final Device device = vcard == null?null:vcard.getDevice();
                // For a known number, the outbound option appears only when outbound is enabled
                // and the vcard's device, if any, is not a CAMTALK device.
                if ((device == null || DeviceType.CAMTALK != device.getDeviceType())
                        && OutboundManager.getInstance().isOuboundEnabled()) {
                    items.add(outboundCall);
                    clickEvent.add(DialogClickListener.EVENT_OUTBOUND_CALL);
                }

            } else {
                String gsmInviteMms = mContext.getString(R.string.STR_INVITE_FRIENDS);
                String gsmCall = mContext.getString(R.string.STR_CONTACT_GSM_CALL);
                items.add(gsmInviteMms);
                clickEvent.add(DialogClickListener.EVENT_GSM_INVITEMMS);

                items.add(gsmCall);
                clickEvent.add(DialogClickListener.EVENT_GSM_CALL);

                if (OutboundManager.getInstance().isOuboundEnabled()) {
                    items.add(outboundCall);
                    clickEvent.add(DialogClickListener.EVENT_OUTBOUND_CALL);
                }
            }

            // Copy and cancel are always the last two options. An unknown number with outbound
            // enabled gives labels invite, GSM call, outbound, copy and cancel, with events 4, 3,
            // 2, 5, 6.
            items.add(copyNumber);
            clickEvent.add(DialogClickListener.EVENT_COPY_NUMBER);

            items.add(cancel);
            clickEvent.add(DialogClickListener.EVENT_CANCEL);

            groupDialogBuilder.setItems(items.toArray(new String[items.size()]), new DialogClickListener(currentNumber, clickEvent.toArray(new Integer[clickEvent.size()])));
            groupDialogBuilder.create().show();

        }

        /**
         * This is an inner class rather than a static one so it can use the adapter's mContext and
         * clip.
         */
        private class DialogClickListener implements DialogInterface.OnClickListener {

            public static final int EVENT_FREEPP_CALL = 0;
            public static final int EVENT_FREEPP_MMS = 1;
            public static final int EVENT_OUTBOUND_CALL = 2;
            public static final int EVENT_GSM_CALL = 3;
            public static final int EVENT_GSM_INVITEMMS = 4;
            public static final int EVENT_COPY_NUMBER = 5;
            public static final int EVENT_CANCEL = 6;

            private final String number;
            private final Integer[] clickEvent;

            public DialogClickListener(String number, Integer[] clickEvent) {
                this.number = number;
                this.clickEvent = clickEvent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index chosen in the dialog selects the event code stored at the same index
                // when the items were built.
                processEvent(clickEvent[which]);
            }

            private void processEvent(int event) {
                // EVENT_CANCEL reaches the default branch and does nothing here; picking any item
                // from a setItems list already dismisses the dialog.
                switch (event) {
                    case EVENT_FREEPP_CALL:
                        NotifiProcess.dial(number);
                        break;
                    case EVENT_FREEPP_MMS:
                        ContactManagerImpl.getInstance().freeppMsg(number);
                        break;
                    case EVENT_OUTBOUND_CALL:
                        OutboundManager.getInstance().dialOutboundCall(number);
                        break;
                    case EVENT_GSM_CALL: {
                        // This is the same intent that onItemClick sends for numbers unknown to
                        // VcardManagerImpl.
                        Intent intent = new Intent("action.remind.system.call");
                        intent.putExtra("key.mobile.number", number);
                        mContext.startActivity(intent);

                    }
                    break;
                    case EVENT_GSM_INVITEMMS: {
                        // The invitation text comes from a string resource and is handed to
                        // SystemIntent.sendSms along with the number.
                        String content = mContext.getString(R.string.STR_SETTING_INVITE_SMS);
                        SystemIntent.sendSms(mContext, number, content);

                    }

                    break;
                    case EVENT_COPY_NUMBER: {
                        clip.setText(number);
                    }
                    break;
                    default:
                        break;
                }
            }
        }


        /**
         * The Holder caches the row's child views, including the two dividers whose visibility
         * getView toggles by position.
         */
        private static class Holder {
            TextView number;
            TextView numberType;
            View detail;
            View partLine;
            View allLine;

            Holder(View root) {
                number = (TextView) root.findViewById(R.id.contact_number);
                numberType = (TextView) root.findViewById(R.id.number_type);
                detail = root.findViewById(R.id.detail_btn);

                partLine = root.findViewById(R.id.divider_part);
                allLine = root.findViewById(R.id.divider_all);
            }
        }
    }


}
