/*
 * A test screen with three buttons that add, update and delete one phone contact through
 * CamtalkContactUtil, using sample values fixed in onCreate. The buttons are meant to be pressed
 * in order: update finds the contact by name and renames it to newName, and delete passes newName,
 * so delete is aimed at the contact as update left it.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.ui.device.util.CamtalkContactUtil;

public class CamTalkDeviceContactTestActivity extends Activity implements
		View.OnClickListener {
	private static String TAG = CamTalkDeviceContactTestActivity.class
			.getSimpleName();

	private Button btnAddContact;
	private Button btnUpdateContact;
	private Button btnDelContact;

	private String name;
	private String organization;
	private String phone;
	private String fax;
	private String email;
	private String address;
	private String website;
	private String im;
	private String imProtocol;
	/**
	 * Target name for the update step, and the name the delete step passes.
	 */
	private String newName;
	/**
	 * Set only in the update branch, so it stays null until update is first pressed.
	 */
	private String note;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camtalk_contact_test);
		btnAddContact = (Button) findViewById(R.id.btn_contact_add);
		btnUpdateContact = (Button) findViewById(R.id.btn_contact_update);
		btnDelContact = (Button) findViewById(R.id.btn_contact_del);

		btnAddContact.setOnClickListener(this);
		btnUpdateContact.setOnClickListener(this);
		btnDelContact.setOnClickListener(this);

		// Sample values. They are assigned on every onCreate, so a recreated activity starts again
		// from these rather than from any updated values.
		name = "1234test";
		organization = "SampleOrg";
		phone = "+8971001234";
		fax = "+15555550100";
		email = "test@sample.example";
		address = "12345示例市示例路1號";
		website = "www.sample.example";
		im = "+8971007214";
		imProtocol = "Camtalk";

		newName = "4567test";

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_contact_add:
			Toast.makeText(getApplicationContext(),
					name + " should added to contact", Toast.LENGTH_SHORT)
					.show();
			CamtalkContactUtil.addContact(getApplicationContext(), name,
					organization, phone, fax, email, address, website, im,imProtocol);
			break;
		case R.id.btn_contact_update:
			// These assignments overwrite the fields, so a later add press sends the updated
			// phone, email, website and organization instead of the first sample values.
			phone = "+8971004567";
			email = "testUpdate@sample.example";
			website = "www.sampleUpdate.example";
			organization = "SampleOrgUpdate";
			note = "12345示例市示例路2號";
			Toast.makeText(getApplicationContext(),
					name + " should modified to " + newName,
					Toast.LENGTH_SHORT).show();
			CamtalkContactUtil.updateContact(getApplicationContext(), name,
					newName, phone, email, website, organization, note);
			break;
		case R.id.btn_contact_del:
			Toast.makeText(getApplicationContext(),
					newName + " should deleted from contact",
					Toast.LENGTH_SHORT).show();
			// Deletes by newName, not name, matching the rename done by the update branch.
			CamtalkContactUtil
					.delContact(getApplicationContext(), newName);
			break;

		default:
			break;
		}
	}

}
