/*
 * Aggregates a call's periodic VE samples into averaged records and writes them to the call log
 * through AnalyzeUtils. One shared instance keeps the running state, and its public instance
 * methods are synchronized. callStart must run first, because addVeData and callEnd return early
 * until it has. callEnd writes the final sample and then the AnalyzeAppModel, and that second
 * write triggers packaging and upload. Levels are summed after multiplying by 100, so the integer
 * average keeps two decimals.
 */
package com.quarovex.freeppmobile.android.call.analyze.model;

import com.quarovex.freeppmobile.android.utility.Print;

public class AnalyzeManager {
	private AnalyzeVEModel m_lastVEData;
	/**
	 * Running sum of level*100 over m_count samples. Dividing gives the average scaled by 100; for
	 * example, levels 3 and 4 give 700/2 = 350.
	 */
	private int m_totalLevel = 0;
	private int m_count = 1;
	private int m_noChangeCnt = 0;

	private int m_videoEnableFlag = 0;
	private int m_video_count = 1;
	private int m_video_totalLevel = 0;
	
	private static final AnalyzeManager INSTANCE = new AnalyzeManager();
	private boolean isStartCollectVeData;


	private String TAG = getClass().getSimpleName();

	public static AnalyzeManager getInstance() {
		return INSTANCE;
	}


	public synchronized void callStart(AnalyzeVEModel model){
		Print.i("AnalyzeManager", "call start ");
		this.isStartCollectVeData = true;
		m_lastVEData = model;
		// Mutates the passed model: its level is replaced by level*100 before the first write, so
		// 5 becomes 500.
		m_totalLevel = model.getLevel()*100;
		m_count = 1;
		m_video_totalLevel = model.getVideoLevel() * 100;
		m_video_count = 1;

		m_lastVEData.setLevel(m_totalLevel);
		AnalyzeUtils.writeAnalyzeVEModelToLocalFile(m_lastVEData);
	}

	private void reFillVeData(AnalyzeVEModel lastModel){
		lastModel.setVideoEnableFlag(m_videoEnableFlag);
	}

	/**
	 * When the flag is 1, sets m_lastVEData's video level to the average scaled by 100; otherwise
	 * it copies lastModel's raw level. With a count of 1, the sum is rebuilt from lastModel alone.
	 */
	private void setVideoTotalLevel(AnalyzeVEModel lastModel){
		// flag 1 means video is enabled
		if (m_videoEnableFlag == 1){
			if (m_video_count == 1 ){
				m_video_totalLevel = lastModel.getVideoLevel() * 100;
				m_lastVEData.setVideoLevel(m_video_totalLevel);
			}else {
				m_lastVEData.setVideoLevel(m_video_totalLevel / m_video_count);
			}
		}else{
			m_lastVEData.setVideoLevel(lastModel.getVideoLevel());
		}
	}

	public synchronized void addVeData(AnalyzeVEModel model){

		if(!this.isStartCollectVeData){
			Print.w(TAG, "addVeData but not start, so return.");
			this.m_noChangeCnt = 0;
			return;
		}

		// Stamps the current video flag onto each incoming sample before it is compared or stored.
		reFillVeData(model);

		final int callType = model.getCallType();
		final int lastCallType = m_lastVEData.getCallType();

		final String oppsiteAdrr = model.getOppsiteCommunicationAddress();
		final String lastOppsiteAddr = m_lastVEData.getOppsiteCommunicationAddress();

		final int audioEncodingType = model.getAudioEncodingType();
		final int lastAudioEncodingType = m_lastVEData.getAudioEncodingType();

		final int videoEncodingType = model.getVideoEncodingType();
		final int lastVideoEncodingType = m_lastVEData.getVideoEncodingType();



		// A change in call type, remote address, or audio or video encoding writes out the
		// previous sample's record with its averaged levels.
		if( callType != lastCallType  || oppsiteAdrr.equals(lastOppsiteAddr) == false
				|| audioEncodingType != lastAudioEncodingType || videoEncodingType != lastVideoEncodingType ){//write last data to file.
			m_noChangeCnt = 0;
			Print.i(TAG, "Vedata changed so write lastVEData. totalLevel = " + this.m_totalLevel + ", count = " + this.m_count);
			m_lastVEData.setLevel(m_totalLevel/m_count);
			setVideoTotalLevel(m_lastVEData);
			AnalyzeUtils.writeAnalyzeVEModelToLocalFile(m_lastVEData);
			Print.i(TAG, "Video Level " + m_lastVEData.getVideoLevel());

		}else{//current data not changed
			m_noChangeCnt++;
			Print.i(TAG, "current Vedata no changed count = " + m_noChangeCnt);
		}

		// After five unchanged samples in a row, the latest record is written again and the
		// counter restarts.
		if(m_noChangeCnt == 5){   // 10s -- 5
			Print.i(TAG, "Vedata has 10s no changed so need to record,  m_noChangeCnt = " + m_noChangeCnt);
			m_noChangeCnt = 0;

			m_lastVEData.setLevel(m_totalLevel/m_count);
			setVideoTotalLevel(m_lastVEData);
			AnalyzeUtils.writeAnalyzeVEModelToLocalFile(m_lastVEData);
			Print.i(TAG, "Video Level " + m_lastVEData.getVideoLevel());

		}

		// Only the remote address decides whether the sums continue or restart, so after an
		// encoding change the averages still include earlier samples.
		if(model.getOppsiteCommunicationAddress().equals(m_lastVEData.getOppsiteCommunicationAddress())){
			m_totalLevel += model.getLevel()*100;
			m_count ++;
			m_video_totalLevel += model.getVideoLevel() * 100;
			m_video_count ++;
		}else{
			m_totalLevel = model.getLevel()*100;
			m_count = 1;
			m_video_totalLevel = model.getVideoLevel() * 100;
			m_video_count = 1;
		}

		m_lastVEData = model;
	}

	public synchronized void callEnd(AnalyzeAppModel model){
		if(!this.isStartCollectVeData){
			Print.w(TAG, "callEnd but not start, so return.");
			return;
		}else{
			this.isStartCollectVeData = false;
		}

		Print.i("AnalyzeManager", "call end so write lastVeData");
		// Only the audio level is averaged here; the final record keeps the video level its sample
		// carried.
		m_lastVEData.setLevel(m_totalLevel/m_count);
		AnalyzeUtils.writeAnalyzeVEModelToLocalFile(m_lastVEData);

		Print.i("AnalyzeManager", "call end so write AnalyzeAppModel");
		AnalyzeUtils.writeAnalyzeAppModelToLocalFile(model);

	}

	public synchronized void setStartVideoFlag(int flag){
		this.m_videoEnableFlag = flag;
	}

}
