/*
 * Lets the user pick two server endpoints, the main host:port and the JSC host:port, from
 * autocomplete fields that start out showing the values HttpUtil currently holds. onCreate builds
 * the views and then attaches the suggestion lists. The continue button checks both fields and,
 * only if both pass, writes them back into HttpUtil through JmcUrlPort and JscUrlPort, each of
 * which ends with LogoutManagerImpl.changeAccount(). Two dialog methods offer the same edit for
 * one endpoint at a time, with the same check and the same writes. The alert shown afterwards asks
 * the user to restart the app.
 */
package com.elvefen.faces.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.LogoutManagerImpl;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;

import java.util.Locale;

public class WelcomeSettingServiceActivity extends BaseActivity
{

	private AutoCompleteTextView mJmcUrlPort = null;
	/**
	 * Suggestions offered by the main-server field; each is already in host:port form, so picking
	 * one passes the button's check unchanged.
	 */
	private String jmc_url_port[] = new String[] { "192.168.4.160:8080", "node1.example:8080", "node2.example:80", "node3.example:80", "10.5.88.157:8080", "192.168.4.198:8080", "192.168.4.52:8080", "node4.example:80", "node5.example:80", "node6.example:443", "203.0.113.1:80", "203.0.113.2:80", "192.168.4.172:8080", "node7.example:443", "203.0.113.3:80"};
	private AutoCompleteTextView mJscUrlPort;
	private String jsc_url_port[] = new String[] { "node8.example:443", "node9.example:443", "10.5.88.158:80", "node10.example:80", "node11.example:80"};
	private TextView mAddress;
	private Button mBtn;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_setting_service);
		// initViews must come before eventsViews, since the adapters are set on fields that are
		// only looked up there.
		initViews();
		eventsViews();
	}

	private void eventsViews()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jmc_url_port);
		mJmcUrlPort.setAdapter(adapter);

		ArrayAdapter<String> adapter_jsc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, jsc_url_port);
		mJscUrlPort.setAdapter(adapter_jsc);
	}

	private void initViews()
	{
		mJmcUrlPort = (AutoCompleteTextView) findViewById(R.id.jmc_url_port);
		mJscUrlPort = (AutoCompleteTextView) findViewById(R.id.jsc_url_port);
		mAddress = (TextView) findViewById(R.id.address);
		mBtn = (Button) findViewById(R.id.btn_ctn);
		mJmcUrlPort.setTextColor(Color.parseColor("#2975CC"));
		mJscUrlPort.setTextColor(Color.parseColor("#2975CC"));
		// The %d conversion needs an integral port, e.g. host a.example with port 8080 gives
		// a.example:8080, the same shape the button's check accepts.
		String httpAddress = String.format(Locale.getDefault(), "%s:%d", HttpUtil.getCurrentHttpHost(), HttpUtil.getCurrentPortSetting());
		mJmcUrlPort.setText(httpAddress);
		String jscAddress = String.format(Locale.getDefault(), "%s:%d", HttpUtil.getJSCHttpHost(), HttpUtil.getJSCCurrentPort());
		mJscUrlPort.setText(jscAddress);
		mBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Nothing is written unless both fields read host:port with a numeric port.
				if (!mJmcUrlPort.getText().toString().matches("[^:]+:\\p{Nd}{1,5}") || !mJscUrlPort.getText().toString().matches("[^:]+:\\p{Nd}{1,5}"))
				{
					showAlertDialogWithOK(null, getString(R.string.welcome_server_host_port), null);
					return;
				}
				// Both endpoints are written only after both fields passed; each call ends in its
				// own changeAccount(), so one click calls it twice.
				JmcUrlPort();
				JscUrlPort();
				// Shown after the writes; the message asks the user to restart the app after
				// confirming.
				showAlertDialogWithOK("温馨提醒", "輸入Server URL with Port,\n按下確定後請重開app", null);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The button's window is the screen's, so this holds also when no view has focus.
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Fixed reference text listing internal, paid and JSC servers; the fields are not filled
		// from it.
		mAddress.setText("内网服务器:\n192.168.4.172:8080\n花钱服务器：\nnode7.example:443\nnode6.example:443\n" + "\nJSC服务器：\nnode9.example:443\nnode8.example:443\n10.5.88.158:80\nnode10.example:80\nnode11.example:80");
	}

	/**
	 * Precondition: the field has already passed the host:port check, so split(":") yields exactly
	 * two parts; text without a colon would make datas[1] throw.
	 */
	private void JmcUrlPort()
	{
		String[] datas = mJmcUrlPort.getText().toString().split(":");
		String rootCsHost = datas[0];
		String port = datas[1];

		HttpUtil.setCurrentHttpHost(rootCsHost);

		HttpUtil.setCurrentWebSocketHost(String.format(Locale.getDefault(), "http://%s:%s/msg/", rootCsHost, port));
		HttpUtil.setCurrentPort(Integer.valueOf(port));

		LogoutManagerImpl.getInstance().changeAccount();
	}

	/**
	 * Same parsing and precondition as JmcUrlPort, but only the host and port are stored; no
	 * websocket address is derived for JSC.
	 */
	private void JscUrlPort()
	{
		String[] datas = mJscUrlPort.getText().toString().split(":");
		String jscHttpHost = datas[0];
		String port = datas[1];

		HttpUtil.setJSCHttpHost(jscHttpHost);
		HttpUtil.setJSCCurrentPort(Integer.valueOf(port));

		LogoutManagerImpl.getInstance().changeAccount();
	}

	/**
	 * Single-field dialog for the main server, prefilled with the current host:port and the cursor
	 * placed after it; on OK it repeats the check and the writes of JmcUrlPort.
	 */
	private void modifyServerHostDialog()
	{
		final EditText rootCs = new EditText(this);
		String jscHttpHost = HttpUtil.getJSCHttpHost();
		String address = String.format(Locale.getDefault(), "%s:%d", HttpUtil.getCurrentHttpHost(), HttpUtil.getCurrentPortSetting());
		rootCs.setText(address);
		rootCs.setEnabled(true);
		rootCs.setBackgroundResource(R.drawable.bg_editor);
		rootCs.setSelection(address.length());
		AlertDialog dialog = new AlertDialog.Builder(this, DialogFactory.getDialogStyle(this)).setTitle("輸入Server URL with port,\n按下確定後請重開app").setPositiveButton(getString(R.string.STRID_000_001), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// On a failed check nothing is stored; the input dialog still closes, since
				// AlertDialog buttons dismiss it after onClick.
				if (!rootCs.getText().toString().matches("[^:]+:\\p{Nd}{1,5}"))
				{
					showAlertDialogWithOK(null, getString(R.string.welcome_server_host_port), null);
					return;
				}
				String[] datas = rootCs.getText().toString().split(":");
				String rootCsHost = datas[0];
				String port = datas[1];
				HttpUtil.setCurrentHttpHost(rootCsHost);
				HttpUtil.setCurrentWebSocketHost(String.format(Locale.getDefault(), "http://%s:%s/msg/", rootCsHost, port));
				HttpUtil.setCurrentPort(Integer.valueOf(port));

				LogoutManagerImpl.getInstance().changeAccount();
			}
		}).setNegativeButton(getString(R.string.STRID_000_002), null).setView(rootCs).create();
		// Asks for the keyboard to show as soon as the dialog opens, since the text field is the
		// dialog's only content.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}

	/**
	 * Dialog form of the JSC host setting; parsing matches JscUrlPort, and an entry that is not
	 * host:port with a numeric port is refused as the button refuses it.
	 */
	private void modifyJSCServerHostDialog()
	{
		final EditText rootCs = new EditText(this);
		String jscHttpHost = HttpUtil.getJSCHttpHost();
		// Prefilled from the stored JSC host and port, in the same host:port shape the check
		// accepts.
		String address = String.format(Locale.getDefault(), "%s:%d", jscHttpHost, HttpUtil.getJSCCurrentPort());
		rootCs.setText(address);
		rootCs.setEnabled(true);
		rootCs.setBackgroundResource(R.drawable.bg_editor);
		rootCs.setSelection(address.length());
		AlertDialog dialog = new AlertDialog.Builder(this, DialogFactory.getDialogStyle(this)).setTitle("輸入JSCServer URL with \nport,按下確定後請重開app").setPositiveButton(getString(R.string.STRID_000_001), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (!rootCs.getText().toString().matches("[^:]+:\\p{Nd}{1,5}"))
				{
					showAlertDialogWithOK(null, getString(R.string.welcome_server_host_port), null);
					return;
				}
				String[] datas = rootCs.getText().toString().split(":");
				String jscHttpHost = datas[0];
				String port = datas[1];
				HttpUtil.setJSCHttpHost(jscHttpHost);
				HttpUtil.setJSCCurrentPort(Integer.valueOf(port));

				// Reached only when the check passed and both JSC values were stored.
				LogoutManagerImpl.getInstance().changeAccount();
			}
		}).setNegativeButton(getString(R.string.STRID_000_002), null).setView(rootCs).create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
	}
}
