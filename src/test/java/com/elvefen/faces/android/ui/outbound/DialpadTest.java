/*
 * Robolectric tests of the outbound calling screens: typing on the dial pad, the add-contact offer
 * for an unknown number, the dial pad tab of the main screen, and the outbound setting the call
 * key leads to when outbound is off. Screens are opened through StartScreens, and started
 * activities are read with its nextStartedActivity helpers. Some tests call a helper once
 * beforehand and ignore the result, so the later call sees the activity the click started.
 * Outbound state is read back from the OutboundManager singleton.
 */
package com.elvefen.faces.android.ui.outbound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.MainActivity;
import com.elvefen.faces.android.ui.NavigatorBroadcast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The outbound dial pad and its settings: keys type the number; with outbound off the call key opens the settings, where it is turned on. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    /**
     * The dial pad tab of the outbound screen. Robolectric does not start a TabHost's activities,
     * so the tab's activity is made here with the outbound screen as its parent, as TabHost does.
     */
    private static Activity openDialpad() throws Exception {
        // The parent is opened first. The tab is then built, given its parent, and only then set
        // up, so code run during its creation already sees the parent.
        Activity main = StartScreens.open(OutBoundMainActivity.class.getName(), null, Duration.ofSeconds(1));
        ActivityController<CallLogDialpadActivity> tab = Robolectric.buildActivity(CallLogDialpadActivity.class);
        shadowOf(tab.get()).setParent(main);
        tab.setup();
        StartScreens.idle(Duration.ofSeconds(1));
        return tab.get();
    }

    @Test
    public void keysTypeTheNumberAndALeadingDoubleZeroBecomesPlus() throws Exception {
        Activity pad = openDialpad();
        EditText number = (EditText) pad.findViewById(R.id.editor_dialpad_number);

        // Keys 0, 0, 4, 4, 7 followed by one delete leave 0044, and the pad shows the leading 00
        // as a plus, so the field reads +44.
        for (int key : new int[]{R.id.zero, R.id.zero, R.id.four, R.id.four, R.id.seven}) {
            pad.findViewById(key).performClick();
        }
        pad.findViewById(R.id.delete_dialpad_number).performClick();
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals("+44", number.getText().toString());
    }

    @Test
    public void aNumberNoContactHoldsShowsAddToContactsWhichHandsTheNumberOver() throws Exception {
        Activity pad = openDialpad();
        View addContact = pad.findViewById(R.id.add_contact_view);
        // The test expects no contact to hold 55512, so the add-contact view becomes visible once
        // it is typed.
        for (int key : new int[]{R.id.five, R.id.five, R.id.five, R.id.one, R.id.two}) {
            pad.findViewById(key).performClick();
        }
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, addContact.getVisibility());
        // Takes any activity already started, so the read after the click returns the insert
        // intent.
        StartScreens.nextStartedActivity();
        addContact.performClick();
        // After item 0 is chosen, the started intent must be an insert that carries the typed
        // digits as its phone extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // a new contact
        Intent insert = StartScreens.nextStartedActivityIntent();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("55512", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void theMainScreensDialpadTabShowsThePadASecondTapHidesItAndAThirdShowsItAgain() throws Exception {
        // Opened with the call log navigation action so that the dial pad's tab is current;
        // openCurrentTab builds that tab's activity, which shows the pad at first.
        TabActivity main = (TabActivity) StartScreens.open(MainActivity.class.getName(),
                new Intent(NavigatorBroadcast.ACTION_NAVI_TO_CALLLOG), Duration.ofSeconds(1));
        Activity pad = StartScreens.openCurrentTab(main, Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, pad.findViewById(R.id.dialpad).getVisibility());

        // While its tab is current, tab0 acts as a toggle: the first tap sets the pad to GONE and
        // the next one makes it visible again.
        main.findViewById(R.id.tab0).performClick();
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals(View.GONE, pad.findViewById(R.id.dialpad).getVisibility());

        main.findViewById(R.id.tab0).performClick();
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals(View.VISIBLE, pad.findViewById(R.id.dialpad).getVisibility());
    }

    @Test
    public void withOutboundOffTheCallKeyOpensOutboundSettings() throws Exception {
        Activity pad = openDialpad();
        StartScreens.nextStartedActivity();

        // One digit is typed. The test relies on outbound being off here, so the call key opens
        // OutBoundSettingActivity instead of calling.
        pad.findViewById(R.id.one).performClick();
        pad.findViewById(R.id.btn_dialpad_invite_root).performClick();

        assertEquals(OutBoundSettingActivity.class.getName(), StartScreens.nextStartedActivity());
    }

    @Test
    public void turningOutboundOnAsksForTheCarrierCodeAndKeepsIt() throws Exception {
        Activity settings = StartScreens.open(OutBoundSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        settings.findViewById(R.id.outbound_view).performClick();

        // Tapping the outbound row brings up the carrier-code dialog, whose OK button starts
        // disabled.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.Button ok = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(false, ok.isEnabled()); // no code yet
        ((EditText) dialog.findViewById(R.id.edt_outboundNum)).setText(" 1795 ");
        // The typed code has spaces around it, but the kept router id is 1795, so the code is
        // trimmed before it is saved.
        ok.performClick();
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals(true, OutboundManager.getInstance().isOuboundEnabled());
        assertEquals("1795", OutboundManager.getInstance().getCurrentRouterId());
    }

    @Test
    public void theBackKeyLeavesTheCarrierCodeAskedForSoTheBoxIsNotLeftCheckedWithOutboundOff() throws Exception {
        Activity settings = StartScreens.open(OutBoundSettingActivity.class.getName(), null, Duration.ofSeconds(1));
        settings.findViewById(R.id.outbound_view).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        // Back must leave the dialog showing. Only its negative button closes it, and that leaves
        // the checkbox unchecked and outbound off.
        dialog.onBackPressed();
        StartScreens.idle(Duration.ofSeconds(1));

        assertEquals(true, dialog.isShowing());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        assertEquals(false, ((android.widget.CheckBox) settings.findViewById(R.id.outbound_isable)).isChecked());
        assertEquals(false, OutboundManager.getInstance().isOuboundEnabled());
    }
}
