/*
 * Shows a report-reason screen where the user picks one of four reasons before going on to
 * ReportDetailActivity. onCreate reads the report context from the launching intent into fields:
 * the reported pid, report type, moment id, conversation id and message id list. It then wires the
 * back button and the four reason rows. A tapped row sends the stored context plus its reason
 * string in a new intent started for a result. When that result comes back for the same request
 * code, this screen finishes, so the caller returns straight past it.
 */
package com.elvefen.faces.android.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;

public class ReportHomeActivity extends BaseActivity
{

    /**
     * Intent extra keys and values shared with callers and ReportDetailActivity; the type values
     * Moment, Message and Profile travel under REPORT_TYPE.
     */
    public static final String REPORT_TYPE = "reportType";

    public static final String REPORT_TYPE_MOMENT = "Moment";
    public static final String REPORT_TYPE_MESSAGE = "Message";
    public static final String REPORT_TYPE_PROFILE = "Profile";

    public static final String REPORTED_PID = "reportedPid";
    public static final String REPORT_MOMENT_ID = "MomentId";

    /**
     * Reason values passed under the "reason" extra; each reason row sends exactly one of these
     * four.
     */
    public static final String REPORT_REASON_ILLEGAL = "Illegal";
    public static final String REPORT_REASON_CHEAT = "Cheat";
    public static final String REPORT_REASON_HARASS = "Harass";

    public static final String REPORT_REASON_OTHER = "Other";

    /**
     * Request code matched in onActivityResult to close this screen once the detail screen
     * returns.
     */
    private static final int REPORT_DETAIL_REQUEST = 1000;

    private ImageView                  mIvBack;
    private View                       mRlReportHarass;
    private RelativeLayout             mRlReportIllegal;
    private View mRlReportCheat;
    private TextView                   mTvTile;
    private View mRlReportOther;
    private String                     m_currConvId = null;
    private ArrayList<String>          m_msgIdList  = null;
    private String reportedPid = "";
    private String reportType="";
    private String momentId="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_home);
        resolveIntent(getIntent());
        findViews();
    }

    private void findViews()
    {
        mTvTile = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.rl_title).setBackgroundColor(ThemeUtils.getColorByIndex());
        mIvBack = (ImageView) findViewById(R.id.btn_back);
        mIvBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });

        // The row with id rl_report_sex sends the Illegal reason and the row rl_report_money sends
        // Cheat; the row-to-reason mapping is fixed here by the listeners.
        mRlReportIllegal = (RelativeLayout) findViewById(R.id.rl_report_sex);
        mRlReportIllegal.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                gotoReportDetailActivity(REPORT_REASON_ILLEGAL);
            }
        });
        mRlReportCheat = findViewById(R.id.rl_report_money);
        mRlReportCheat.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                gotoReportDetailActivity(REPORT_REASON_CHEAT);
            }
        });
        mRlReportHarass = findViewById(R.id.rl_report_harass);
        mRlReportHarass.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                gotoReportDetailActivity(REPORT_REASON_HARASS);
            }
        });
        mRlReportOther = findViewById(R.id.rl_report_other);
        mRlReportOther.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                gotoReportDetailActivity(REPORT_REASON_OTHER);
            }
        });

    }

    private void resolveIntent(Intent intent)
    {
        // getStringExtra yields null for an absent key, so these fields can become null despite
        // their empty-string initial values; they are forwarded unchanged.
        reportedPid = intent.getStringExtra(REPORTED_PID);
        reportType = intent.getStringExtra(REPORT_TYPE);
        momentId = intent.getStringExtra(REPORT_MOMENT_ID);
        m_currConvId = intent.getStringExtra("conv_id");
        // The message id list is read only when the intent carries extras; otherwise m_msgIdList
        // stays null and is forwarded as null.
        if (intent.getExtras() != null)
        {
            m_msgIdList = intent.getExtras().getStringArrayList("message_id");
        }
    }

    private void gotoReportDetailActivity(String reason)
    {
        Intent sIntent = new Intent(this, ReportDetailActivity.class);
        // Uses the same extra keys this screen reads, so the detail screen gets the full context
        // this screen was given, plus the chosen reason.
        sIntent.putExtra("conv_id", this.m_currConvId);
        sIntent.putExtra("message_id", this.m_msgIdList);
        sIntent.putExtra("reason", reason);
        sIntent.putExtra(REPORTED_PID, reportedPid);
        sIntent.putExtra(REPORT_TYPE, reportType);
        sIntent.putExtra(REPORT_MOMENT_ID, momentId);
        startActivityForResult(sIntent, REPORT_DETAIL_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, closes this screen once the detail screen returns
        // for REPORT_DETAIL_REQUEST; other request codes are ignored.
        switch (requestCode)
        {
            case REPORT_DETAIL_REQUEST:
            {
                finish();
            }
                break;
            default:
                break;
        }

    }
}
