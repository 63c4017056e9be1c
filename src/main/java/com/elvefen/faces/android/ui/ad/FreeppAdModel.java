/*
 * Mutable per-screen ad state: the close time in epoch milliseconds, where 0 means no pending
 * wait, and whether the ad may show.
 */
package com.elvefen.faces.android.ui.ad;

public class FreeppAdModel{
	
	private long m_cancelTime = 0;
	
	private boolean m_showFlag = false;
	
	public FreeppAdModel(boolean showFlag){
		m_showFlag = showFlag;
	}
	
	public long getCancelTime(){
		return m_cancelTime;
	}
	
	public void setCancelTime(long cancelTime){
		m_cancelTime = cancelTime;
	}
	
	public boolean getShowFlag(){
		return m_showFlag;
	}
	
	public void setShowFlag(boolean showFlag){
		m_showFlag = showFlag;
	}
}
