/*
 * Holds one screen's ad state: the close time in milliseconds, zero when no reload is pending, and
 * whether ads may show.
 */
package com.quarovex.freeppmobile.android.ui.ad;

public class FreeppAdModel {

	private long m_cancelTime = 0;
	private boolean m_showFlag = false;

	public FreeppAdModel(boolean showFlag) {
		m_showFlag = showFlag;
	}

	public long getCancelTime() {
		return m_cancelTime;
	}

	public void setCancelTime(long time_cancel) {
		m_cancelTime = time_cancel;
	}

	public boolean getShowFlag() {
		return m_showFlag;
	}

	public void setShowFlag(boolean flag_show) {
		m_showFlag = flag_show;
	}
}
