/*
 * Hosts a three-tab contact screen for searching by ID or name, scanning a QR code and inviting
 * friends, with the fragments added in the same order as the SEARCH_BY_ID_NAME, SEARCH_BY_QRCODE
 * and INVITE_FRIEND positions. The QR tab acts as a launcher: selecting it starts the scanner
 * activity, asking for the camera permission first when needed, and the pager then falls back to
 * the first tab. The invitation fragment forwards its clicks to onClick. There, email and SMS
 * invites ask for the contacts permission, open the contact picker through startSelectContacts,
 * and finish in onActivityResult by composing a message for the chosen target. Permission answers
 * come back through onRequestPermissionsResult, which resumes the step that made the request.
 */
package com.elvefen.faces.android.ui.contact;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.QRCodeUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;

import zl.view.activity.CaptureActivity;

public class FriendSearchInviteActivity extends BaseFragmentActivity implements View.OnClickListener
{
    /**
     * Tab positions, matching the order in which initView adds the three fragments; the tab and
     * page listeners compare against them.
     */
    public static final int SEARCH_BY_ID_NAME = 0;
    public static final int SEARCH_BY_QRCODE = 1;
    public static final int INVITE_FRIEND = 2;

    private static final String TAG = FriendSearchInviteActivity.class.getSimpleName();
    public static final String INTENT_KEY_FLAG_BIND_DEVICE = "key.flag.bind.device";

    /**
     * Request code for the camera permission asked for when the QR tab is opened;
     * onRequestPermissionsResult starts the scanner on a grant.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 555;
    /**
     * Request codes for the contacts permission, one per invite channel, so a grant can reopen the
     * picker in the matching mode: PHONE leads to mode 1 and EMAIL to mode 0.
     */
    public static final int READ_PERMISSION_GET_CONTACT_PHONE = 50;
    public static final int READ_PERMISSION_GET_CONTACT_EMAIL = 51;

    /**
     * Request codes for SelectContactsActivity; startSelectContacts picks one from the mode, and
     * onActivityResult branches on it.
     */
    public static final int INTENT_RESULT_INVITE_SMS = 40;
    public static final int INTENT_RESULT_INVITE_EMAIL = 41;

    private TabLayout m_tabs;
    private ViewPager m_pager;
    private TabsPagerAdapter m_tabsAdapter;
    private RelativeLayout titleBar;
    private ImageButton btnBack;
    /**
     * Kept so the delayed runnables in the page listener can start the scanner from this activity.
     */
    private Context m_context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_searchview2);
        m_context = this;

        initView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Email invite: with READ_CONTACTS already granted, the picker opens at once in mode
            // 0; otherwise the permission is requested and onRequestPermissionsResult opens the
            // picker after a grant.
            case R.id.rl_invite_email:
            {
                if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS))
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                            READ_PERMISSION_GET_CONTACT_EMAIL);
                }
                else
                {
                    startSelectContacts(0);
                }
            }
            break;

            // SMS invite follows the same path, using mode 1 and its own request code.
            case R.id.rl_invite_sms:
            {
                if (!PermissionUtil.isPermissionGranted(this, Manifest.permission.READ_CONTACTS))
                {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                            READ_PERMISSION_GET_CONTACT_PHONE);
                }
                else
                {
                    startSelectContacts(1);
                }
            }
            break;

            // Generic invite: writes the current profile's QR code to the image directory,
            // recycles the bitmap once it is written, and hands the invitation text and subject to
            // any app that accepts a plain-text ACTION_SEND.
            case R.id.rl_invite_other:
            {
                Bitmap qrcode = QRCodeUtil.createQrcodeBitmap(this, Util.getCurrentProfileId());
                ImageUtil.saveBitmapAndNoRelease(SDCardUtil.IMAGE_PATH +
                        Util.getCurrentProfileId() + "_qrcode_full.jpg", qrcode);
                if (qrcode != null && !qrcode.isRecycled())
                {
                    qrcode.recycle();
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.STRID_081_005));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.STRID_081_006));
                intent.setType("text/plain");
                startActivity(intent);
            }
            break;

            default:
                break;
        }
    }

    private void initView()
    {
        titleBar = (RelativeLayout) findViewById(R.id.toggle_bar);
        titleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        btnBack = (ImageButton) findViewById(R.id.btn_title_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }

        });

        m_tabs = (TabLayout) findViewById(R.id.tabs);
        m_tabs.setSelectedTabIndicatorColor(ThemeUtils.getColorByIndex());
        // Unselected tabs use this gray for their text and, through onTabUnselected, for their
        // icon tint; the selected tab uses the theme color for both.
        int tabTextColorNormal = getResources().getColor(R.color.trgb_ffa5a5a5);
        int tabTextColorSelected = ThemeUtils.getColorByIndex();
        m_tabs.setTabTextColors(ThemeUtils.createColorStateList(tabTextColorNormal, tabTextColorSelected, tabTextColorSelected,
                tabTextColorNormal));
        m_pager = (ViewPager) findViewById(R.id.pager);

        m_tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        FriendSearchByIdOrNameFragment friendSearchByIdOrNameFragment = new FriendSearchByIdOrNameFragment();
        FriendSearchByQRCodeFragment friendSearchByQRCodeFragment = new FriendSearchByQRCodeFragment();
        FriendSearchInvitationFragment friendSearchInvitationFragment = new FriendSearchInvitationFragment();
        friendSearchInvitationFragment.setOnClickListener(this);
        m_tabsAdapter.addFragment(friendSearchByIdOrNameFragment);
        m_tabsAdapter.addFragment(friendSearchByQRCodeFragment);
        m_tabsAdapter.addFragment(friendSearchInvitationFragment);
        m_pager.setAdapter(m_tabsAdapter);
        m_tabs.setupWithViewPager(m_pager);

        // Index 0 starts tinted because it is the tab selected at start; index 1 falls to the
        // default case and gets the QR icon, and index 2 keeps its untinted invite icon.
        for (int i = 0; i < m_tabs.getTabCount(); ++i)
        {
            Drawable drawable;
            switch (i)
            {
                case 0:
                    drawable = getResources().getDrawable(R.drawable.contact_toolbar_ico_nickname);
                    ThemeUtils.applyColorByIndex(drawable);
                    break;

                case 2:
                    drawable = getResources().getDrawable(R.drawable.contact_toolbar_ico_invite);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.addcontact_ico_qr);
                    break;
            }
            m_tabs.getTabAt(i).setIcon(drawable);
        }
        m_tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            public void onTabSelected(TabLayout.Tab tab)
            {
                int position = tab.getPosition();
                // The QR tab is entered without smooth scrolling because the page is left again
                // right after the scanner starts; the other tabs scroll normally.
                if (position == SEARCH_BY_QRCODE)
                {
                    m_pager.setCurrentItem(position, false);
                }
                else
                {
                    m_pager.setCurrentItem(position);
                }
                ThemeUtils.applyColorByIndex(tab.getIcon());
            }

            public void onTabUnselected(TabLayout.Tab tab)
            {
                ThemeUtils.applyColor(getResources().getColor(R.color.trgb_ffa5a5a5), tab.getIcon());
            }

            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });
        m_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int state)
            {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            public void onPageSelected(int position)
            {
                if (position == SEARCH_BY_QRCODE)
                {
                    // From Android 6.0 the camera permission is granted at run time, so it is
                    // checked first; if it is missing, the request result handler starts the
                    // scanner instead of this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        List<String> reqPermission = PermissionUtil.checkPermission(FriendSearchInviteActivity.this,
                                Manifest.permission.CAMERA);
                        if (reqPermission.size() != 0)
                        {
                            requestPermissions(reqPermission.toArray(new String[reqPermission.size()]),
                                    READ_PERMISSION_FROM_CAMERA);
                        }
                        else
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    m_context.startActivity(new Intent(m_context, CaptureActivity.class));
                                }
                            }, 200L);
                        }
                    }
                    else
                    {
                        // Before Android 6.0 the permission comes with installation, so the
                        // scanner is started after the same 200 ms delay.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                m_context.startActivity(new Intent(m_context, CaptureActivity.class));
                            }
                        }, 200L);
                    }
                    // Return to the first tab after the scanner has been launched
                    m_pager.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs 1000 ms after the page was selected, later than the 200 ms
                            // scanner launch, and without animation; it runs even while the
                            // permission dialog is showing.
                            m_pager.setCurrentItem(SEARCH_BY_ID_NAME, false);
                        }
                    }, 1000L);
                }
            }
        });
        // Selects the first tab after both listeners are registered.
        m_tabs.getTabAt(0).select();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks from SelectContactsActivity are ignored.
        if (resultCode != RESULT_OK)
        {
            return;
        }

        switch (requestCode)
        {
            case INTENT_RESULT_INVITE_SMS:
            {
                // The picker returns the chosen phone number or address under the "target" extra.
                String phone = data.getStringExtra("target");
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phone, null));
                intent.putExtra("sms_body", getString(R.string.STRID_081_005));
                // The intent is started only when some app can handle it, which avoids an
                // ActivityNotFoundException on devices without one.
                if (intent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intent);
                }
            }
            break;
            case INTENT_RESULT_INVITE_EMAIL:
            {
                String email = data.getStringExtra("target");
                // The QR image is written again to the same path the generic invite uses, so the
                // attached file shows the current profile.
                Bitmap qrcode = QRCodeUtil.createQrcodeBitmap(this, Util.getCurrentProfileId());
                String path = SDCardUtil.IMAGE_PATH +
                        Util.getCurrentProfileId() + "_qrcode_full.jpg";
                ImageUtil.saveBitmapAndNoRelease(path, qrcode);
                if (qrcode != null && !qrcode.isRecycled())
                {
                    qrcode.recycle();
                }
                // The current profile's name fills both placeholders of the invitation template,
                // which is then rendered from HTML into the message body.
                String nickName = ((MyProfile) NIMProfileManager.getInstance().getCurrentLocalProfiles()
                        .get(Util.getCurrentProfileId())).getName();
                String content = String.format(Locale.getDefault(), getString(R.string.STRID_081_007),
                        nickName, nickName);
                Print.d(TAG, content);
                Intent intentMail = new Intent(Intent.ACTION_SEND);
                intentMail.setData(Uri.parse("mailto:"));
                intentMail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intentMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.STRID_081_006));
                intentMail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
                intentMail.setType("plain/HTML");

                if (Build.VERSION.SDK_INT >= 24)
                {
                    Uri uri = FileProvider.getUriForFile(Freepp.context,
                            Freepp.context.getPackageName() + ".android7.fileprovider", new File(path));
                    intentMail.putExtra(Intent.EXTRA_STREAM, uri);
                    intentMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else
                {
                    intentMail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                }

                if (intentMail.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(intentMail);
                }
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array means the request was interrupted, so nothing is resumed; each
        // branch below reads only the first result.
        if (grantResults.length <= 0)
        {
            return;
        }

        switch (requestCode)
        {
            // A camera grant starts the scanner directly, without the delay used by the page
            // listener; a denial shows a dialog that leads to settings.
            case READ_PERMISSION_FROM_CAMERA:
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startActivity(new Intent(this, CaptureActivity.class));
                }
                else
                {
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                }
            }
            break;
            // Contacts grants reopen the picker in the mode that made the request: 1 for SMS and 0
            // for email.
            case READ_PERMISSION_GET_CONTACT_PHONE:
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSelectContacts(1);
                }
                else
                {
                    showGoSettingDialog(getString(R.string.STRID_024_028), getString(R.string.STRID_998_024));
                }
            }
            break;

            case READ_PERMISSION_GET_CONTACT_EMAIL:
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSelectContacts(0);
                }
                else
                {
                    showGoSettingDialog(getString(R.string.STRID_024_028), getString(R.string.STRID_998_024));
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Mode 1 selects the SMS request code and mode 0 the email one, and any other value starts
     * nothing; the picker also receives the mode under the "mode" extra.
     */
    private void startSelectContacts(int mode)
    {
        Intent i = new Intent(this, SelectContactsActivity.class);
        i.putExtra("mode", mode);
        if (mode == 1)
        {
            startActivityForResult(i, INTENT_RESULT_INVITE_SMS);
        }
        else if (mode == 0)
        {
            startActivityForResult(i, INTENT_RESULT_INVITE_EMAIL);
        }
    }
}
