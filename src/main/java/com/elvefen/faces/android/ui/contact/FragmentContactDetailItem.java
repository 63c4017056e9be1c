/*
 * Shows a contact's phone entries as a list and turns taps into calls, messages or clipboard
 * copies. The rows come from the static ContactDetailCallLogActivity.contactDataList, which the
 * inner adapter captures once when onActivityCreated builds it; a null list is replaced by an
 * empty one and the empty note is shown instead. Tapping a row dials through ContactManagerImpl
 * when it reports a Freepp number, and otherwise starts the system-call reminder action. Each
 * row's detail button opens a dialog whose entries depend on three things: whether the number is a
 * Freepp number, whether outbound calling is enabled, and the device type in the contact's vCard.
 * The setup order matters: onCreateView finds the views, then onActivityCreated makes the adapter,
 * which writes to the empty note, and then onStart loads the resources that getView reads.
 */
package com.elvefen.faces.android.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.ContactData;
import com.elvefen.faces.android.entity.DeviceType;
import com.elvefen.faces.android.entity.VcardUiEntity;
import com.elvefen.faces.android.manager.impl.ContactManagerImpl;
import com.elvefen.faces.android.ui.outbound.OutboundManager;
import com.elvefen.faces.android.ui.reminder.ReminderBroadcast;
import com.elvefen.faces.android.manager.impl.VcardManagerImpl;
import com.elvefen.faces.android.utility.SystemIntent;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class FragmentContactDetailItem extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener {

    private ListView listview;
    private ListAdapter listAdapter;
    /**
     * Set in onStart and read by getView to resolve phone-type labels, so rows must not be bound
     * before onStart has run.
     */
    private Resources res;
    /**
     * Registered as the ListView's empty view, so the list shows it when the adapter has no rows.
     * The adapter constructor and onStart also set its visibility directly.
     */
    private TextView emptyNote_TextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.contact_detail_calllog_list, container, false);
        listview = (ListView) view.findViewById(R.id.list_calllog);
        // The list draws no dividers of its own; each row has a divider image, and getView shows
        // it only on the last row.
        listview.setDividerHeight(0);
        emptyNote_TextView =  (TextView) view.findViewById(R.id.txt_empty);
        listview.setEmptyView(emptyNote_TextView);
        // Taps on a row body go to onItemClick, while the detail button inside each row has its
        // own listener set in getView.
        listview.setOnItemClickListener(this);
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }
    
    @Override
	public void onDetach() {
        // Reset the support library's private child fragment manager through reflection.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    	super.onDetach();
	}


	/**
	 * Refreshes the list and then sets the note's visibility from the static field each time the
	 * fragment becomes visible.
	 */
	@Override
    public void onStart() {
        super.onStart();
        res = getActivity().getResources();    
        // This redraws rows from the list that the adapter captured at construction. If the static
        // field is later assigned a new list, the adapter keeps its old reference.
        listAdapter.notifyDataSetChanged();
        // This test reads the static field, not the adapter's list, so a null field shows the note
        // even though the adapter then holds an empty list.
        if (ContactDetailCallLogActivity.contactDataList == null) {
            emptyNote_TextView.setVisibility(View.VISIBLE);
        }else {
            emptyNote_TextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The view's note is reset with the view: a fragment removed before it was shown (the
        // unknown number's remove-and-replace) is destroyed without one.
        super.onDestroyView();
        emptyNote_TextView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because its constructor may write to emptyNote_TextView, which
        // onCreateView has to set first.
        listAdapter = new ListAdapter(getActivity());
        listview.setAdapter(listAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(null);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactData contactData = (ContactData) listAdapter.getItem(position);
        // data1 holds the number in both branches. The non-Freepp path sends it under the extra
        // "key.mobile.number", which is the same action and key that the detail dialog's
        // system-call entry uses.
        if (ContactManagerImpl.getInstance().isFreeppNumber(contactData.getData1())){
            ContactManagerImpl.getInstance().freeppDial(contactData.getData1());
        }else{
            Intent intent = new Intent(ReminderBroadcast.ACTION_REMIND_SYSTEM_CALL);
            intent.putExtra("key.mobile.number", contactData.getData1());
            getActivity().startActivity(intent);
        }
    }

    /**
     * These are positions in the Freepp-number dialog. The switches compare `which` against these
     * values, so each case's action follows the order of the array shown for that branch, not the
     * constant's name.
     */
    private static final int ITEM_ID_FREEPPCALL = 0;
    private static final int ITEM_ID_FREEPPMSG = 1;
    private static final int ITEM_ID_NOMALCALL = 2;
    private static final int ITEM_ID_COPYNUMBER = 3;
    private static final int ITEM_ID_CANCAL = 4;
    
    /**
     * These are positions in the non-Freepp dialog and are read the same way. In the five-entry
     * outbound list, the last entry is matched by the literal 4.
     */
    private static final int ITEM1_ID_GSMCALL = 1;
    private static final int ITEM1_ID_INVITE =0;
    private static final int ITEM1_ID_COPYNUMBER =2;
    private static final int ITEM1_ID_CANCAL = 3;
    /**
     * Binds the contact entries to rows and builds a detail dialog for each row. Its list is the
     * same object as the activity's static field, unless that field was null when the adapter was
     * built.
     */
    class ListAdapter extends BaseAdapter {
        ArrayList<ContactData> contactDataList;

        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
            contactDataList = ContactDetailCallLogActivity.contactDataList;
            // A null source list gets the empty-details text on the note and an empty list, so
            // getCount returns 0 instead of throwing.
            if (contactDataList == null) {
                emptyNote_TextView.setText(getString(R.string.STR_CONTACT_DETAILS_EMPTY));
                emptyNote_TextView.setVisibility(View.VISIBLE);
                contactDataList = new ArrayList<ContactData>();
            }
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as it is. The child views are looked up again on every bind
            // because no holder is kept.
            if (convertView == null) {
                view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.fragment_contact_detail_list_item, null);
            }
            TextView tvNumber = (TextView) view.findViewById(R.id.contact_number);
            TextView tvType = (TextView) view.findViewById(R.id.contact_type);
            Button btn_Detail = (Button) view.findViewById(R.id.detail_btn);
            ImageView lineDivider = (ImageView) view.findViewById(R.id.divider_all);
            btn_Detail.setClickable(true);
            // A new listener is set on every bind and replaces the one a recycled row carried, so
            // the dialog always uses this row's position.
            btn_Detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder groupDialogBuilder = new AlertDialog.Builder(v.getContext());
                    // The number and the data4 key are read when the button is pressed, using the
                    // position captured at bind time.
                    final String currentNumber = listAdapter.contactDataList.get(position).getData1();
                    groupDialogBuilder.setTitle(currentNumber);
                    
                    // data4 is the key for the vCard lookup. A null entity or a null device fails
                    // the Camtalk test, which selects the five-entry list when outbound is on.
                    final VcardUiEntity vcard = VcardManagerImpl.getInstances().getVcardUiEntity(listAdapter.contactDataList.get(position).getData4());
                    if (ContactManagerImpl.getInstance().isFreeppNumber(currentNumber)){
                        String sendsms = getResources().getString(R.string.STR_RECENTCALL_FREEPP_SEND_SMS);
                         String dialFreepp = getResources().getString(R.string.STR_CONTACT_DEVICE_FREEPPDAIL);
                         String nomalCall = getString(R.string.STR_OUTBOUND_SAVING_CODE);
                         String copyNumber = getString(R.string.STR_MMS_MSGlIST_COPY);
                         String cancal = getString(R.string.STR_VALIDATE_CANCEL);
                         String[] tmpString;
                         // There are three layouts. Outbound on with a Camtalk device gives four
                         // entries without nomalCall. Outbound on with any other device gives
                         // five, with nomalCall at index 2. Outbound off gives the same four
                         // entries as the Camtalk case.
                         if (OutboundManager.getInstance().isOuboundEnabled()){
                           //Outbound is enabled and the contact uses a Camtalk device.
                             if (vcard != null && vcard.getDevice() != null && vcard.getDevice().getDeviceType() == DeviceType.CAMTALK) {
                                 tmpString = new String[] { dialFreepp, sendsms, copyNumber, cancal };
                             }else{
                                //Outbound is enabled and the contact uses another device.
                                 tmpString = new String[] { dialFreepp, sendsms, nomalCall, copyNumber, cancal };
                             }
                         }else {
                             tmpString = new String[] { dialFreepp, sendsms, copyNumber, cancal };
                         }
                        groupDialogBuilder.setItems(tmpString, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The handler repeats the outbound and device tests so that it
                                // picks the switch matching the array that was shown.
                                if (OutboundManager.getInstance().isOuboundEnabled()) {
                                    if (vcard != null && vcard.getDevice() != null && vcard.getDevice().getDeviceType() == DeviceType.CAMTALK) {
                                        // In the four-entry list, index 2 is copyNumber and index
                                        // 3 is cancel. So the case valued 2 (ITEM_ID_NOMALCALL)
                                        // copies the number, and the case valued 3 dismisses.
                                        switch (which) {
                                        case ITEM_ID_FREEPPCALL:
                                            ContactManagerImpl.getInstance().freeppDial(currentNumber);
                                            break;
                                        case ITEM_ID_FREEPPMSG:
                                            ContactManagerImpl.getInstance().freeppMsg(currentNumber);
                                            break;
                                        case ITEM_ID_NOMALCALL:
                                            ClipboardManager clip = (ClipboardManager) v.getContext().getSystemService(
                                                    Context.CLIPBOARD_SERVICE);
                                            clip.setText(currentNumber);
                                            break;
                                        case ITEM_ID_COPYNUMBER:
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            break;
                                        }
                                    } else {
                                        // In the five-entry list, 0 is the Freepp call, 1 the
                                        // Freepp message, 2 the outbound dial, 3 the copy and 4
                                        // the cancel, so each constant matches its own entry here.
                                        switch (which) {
                                        case ITEM_ID_FREEPPCALL:
                                            ContactManagerImpl.getInstance().freeppDial(currentNumber);
                                            break;
                                        case ITEM_ID_FREEPPMSG:
                                            ContactManagerImpl.getInstance().freeppMsg(currentNumber);
                                            break;
                                        case ITEM_ID_NOMALCALL:
                                            OutboundManager.getInstance().dialOutboundCall(currentNumber);
                                            break;
                                        case ITEM_ID_COPYNUMBER:
                                            ClipboardManager clip = (ClipboardManager) v.getContext().getSystemService(
                                                    Context.CLIPBOARD_SERVICE);
                                            clip.setText(currentNumber);
                                            break;
                                        case ITEM_ID_CANCAL:
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            break;
                                        }
                                    }

                                } else {
                                    // With outbound off, the list is the same four entries as in
                                    // the Camtalk case, so index 2 copies the number and index 3
                                    // dismisses.
                                    switch (which) {
                                    case ITEM_ID_FREEPPCALL:
                                        ContactManagerImpl.getInstance().freeppDial(currentNumber);
                                        break;
                                    case ITEM_ID_FREEPPMSG:
                                        ContactManagerImpl.getInstance().freeppMsg(currentNumber);
                                        break;
                                    case ITEM_ID_NOMALCALL:
                                        ClipboardManager clip = (ClipboardManager) v.getContext().getSystemService(
                                                Context.CLIPBOARD_SERVICE);
                                        clip.setText(currentNumber);
                                        break;
                                    case ITEM_ID_COPYNUMBER:
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        break;
                                    }
                                }

                            }

                        }).create().show();
                    } else {
                        String inviteContact = getResources().getString(R.string.STR_INVITE_FRIENDS);
                        String gsmCall = getString(R.string.STR_CONTACT_GSM_CALL);
                        String copyNumber = getString(R.string.STR_MMS_MSGlIST_COPY);
                        String nomalCall = getString(R.string.STR_OUTBOUND_SAVING_CODE);
                        String cancal = getString(R.string.STR_VALIDATE_CANCEL);
                        String[] tmpString;
                       // Non-Freepp numbers get an invite entry first. Outbound adds nomalCall at
                       // index 2, which makes five entries.
                       if (OutboundManager.getInstance().isOuboundEnabled()) {
                           tmpString = new String[] { inviteContact, gsmCall, nomalCall, copyNumber, cancal };
                       }else {
                           tmpString = new String[] { inviteContact, gsmCall, copyNumber, cancal };
                       }
                        groupDialogBuilder.setItems(
                                tmpString,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (OutboundManager.getInstance().isOuboundEnabled()) {
                                            // In the five-entry list, 0 is the invite SMS, 1 the
                                            // system call, 2 (ITEM1_ID_COPYNUMBER) the outbound
                                            // dial, 3 (ITEM1_ID_CANCAL) the copy, and the literal
                                            // 4 the cancel.
                                            switch (which) {
                                            case ITEM1_ID_INVITE:
                                                // The invite text and the tapped number are passed
                                                // to SystemIntent.sendSms together.
                                                String content = getString(R.string.STR_SETTING_INVITE_SMS);
                                                SystemIntent.sendSms(v.getContext(), currentNumber, content);
                                                break;
                                            case ITEM1_ID_GSMCALL:
                                                Intent intent = new Intent(ReminderBroadcast.ACTION_REMIND_SYSTEM_CALL);
                                                intent.putExtra("key.mobile.number", currentNumber);
                                                getActivity().startActivity(intent);
                                                break;
                                            case ITEM1_ID_COPYNUMBER:
                                                OutboundManager.getInstance().dialOutboundCall(currentNumber);
                                                break;
                                            case ITEM1_ID_CANCAL:
                                                ClipboardManager clip = (ClipboardManager) v.getContext().getSystemService(
                                                        Context.CLIPBOARD_SERVICE);
                                                clip.setText(currentNumber);
                                                break;
                                            case 4:
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                break;
                                            }
                                        }else {
                                            // In the four-entry list, the entries are invite,
                                            // system call, copy at 2 and cancel at 3, so here the
                                            // constants match their entries.
                                            switch (which) {
                                            case ITEM1_ID_INVITE:
                                                String content = getString(R.string.STR_SETTING_INVITE_SMS);
                                                SystemIntent.sendSms(v.getContext(), currentNumber, content);
                                                break;
                                            case ITEM1_ID_GSMCALL:
                                                Intent intent = new Intent(ReminderBroadcast.ACTION_REMIND_SYSTEM_CALL);
                                                intent.putExtra("key.mobile.number", currentNumber);
                                                getActivity().startActivity(intent);
                                                break;
                                            case ITEM1_ID_COPYNUMBER:
                                                ClipboardManager clip = (ClipboardManager) v.getContext().getSystemService(
                                                        Context.CLIPBOARD_SERVICE);
                                                clip.setText(currentNumber);
                                                break;
                                            case ITEM1_ID_CANCAL:
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                break;
                                            }
                                        }

                                    }
                                }).create().show();
                    }
                }
            });

            // String concatenation gives text for any data1 value, and a null value renders as
            // "null".
            tvNumber.setText("" + contactDataList.get(position).getData1());
            // A nonzero data2 is treated as a standard phone type and turned into its localized
            // label through ContactsContract. A value of 0 falls back to the free text in data3.
            if (contactDataList.get(position).getData2() != 0) {
                int resId = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(contactDataList.get(position).getData2());
                String label = res.getString(resId);
                tvType.setText(label);
            } else {
                tvType.setText("" + contactDataList.get(position).getData3());
            }
            
            // Only the last row shows its divider. The single-row case is the same rule, since
            // that row is at position 0.
            if (contactDataList.size() == 1){
                lineDivider.setVisibility(View.VISIBLE);
            }else if (position == (contactDataList.size()) - 1) {
                lineDivider.setVisibility(View.VISIBLE);
            }else {
                lineDivider.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
