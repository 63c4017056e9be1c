/*
 * Wraps the YouTube Data API live-streaming calls in one shared instance that holds a YouTube
 * client and one YoutubeData record. The two insert methods create a broadcast and a stream and
 * store their ids, the stream name and the ingestion address in YoutubeData. bindBroadcast then
 * links the two stored ids, so both inserts must succeed first. transitBroadcast and the two
 * status checks read the same stored ids and report through the Error enum. Their failures, and
 * status checks that do not yet match, go through checkRetryCount, which sleeps and calls the same
 * method again using one shared counter. Once the broadcast is confirmed live, the watch URL and
 * RTMP target are sent to DeviceManager and FINISH is returned.
 */
package com.elvefen.faces.android.streaming.youtube;

import android.accounts.Account;
import android.text.TextUtils;

import com.elvefen.faces.android.db.nimdao.DeviceDataDao;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class YoutubeManager {
	private final static String TAG = "YoutubeManager";
    /**
     * The counter is incremented before this comparison, so counts 1 to 4 retry and the fifth
     * consecutive failure returns EXCEPTION: five attempts in all.
     */
    private final static int MAX_RETRY_COUNT = 5;
	/**
	 * Milliseconds passed to Thread.sleep, which blocks the calling thread; the four retries of
	 * one call add at least 12 seconds.
	 */
	private final static int RETRY_SLEEP_TIME = 3000;
	private YoutubeData mYoutubeData;
	/**
	 * Created when the class is initialized, so initYoutube runs then; getInstance normally just
	 * returns this object.
	 */
	private static YoutubeManager mYoutubeManager = new YoutubeManager();
	private YouTube mYoutube;
	/**
	 * One counter shared by all three retry kinds. It is reset to 0 on a successful attempt or
	 * when the limit is reached.
	 */
	private int mCurrentRetryCount = 0;
	/**
	 * The lifecycle status a broadcast check waits for. It is kept in a field so a retry through
	 * retryYoutubeApiByKey can check against it again.
	 */
	private String mCheckStatus;

    /**
     * Compared with the reason of the first error detail in insertLiveBroadcast to pick
     * NOT_ENABLED or AUTH_EXCETION.
     */
    private static final String YOUTUBE_ERROR_NOT_ENABLED = "liveStreamingNotEnabled";
    private static final String YOUTUBE_ERROR_NOT_AUTHORIZED = "insufficientLivePermissions";
    private static final String YOUTUBE_ERROR_INVALID_TRANSITION = "invalidTransition";

    /**
     * Part lists sent with requests. The stream list request uses the cdn variant without
     * contentDetails because it only needs the stream status.
     */
    public static final String YOUTUBE_API_PART = "id,snippet,contentDetails,status";
    public static final String YOUTUBE_API_PART_INCLUDE_CDN = "id,snippet,cdn,contentDetails,status";
    public static final String YOUTUBE_API_PART_INCLUDE_CDN_NO_CONTENTDETAIL = "id,snippet,cdn,status";

    public static final String YOUTUBE_STREAM_FORMAT = "720p";
    public static final String YOUTUBE_STREAM_INGESTION_TYPE = "rtmp";
    public static final String YOUTUBE_LIVE_URL_FORMAT = "https://www.youtube.com/watch?v=%s";

    public static final String YOUTUBE_BROADCAST_PROJECTION = "360";

	/**
	 * initYoutube can fail when no account is stored, leaving mYoutube null; checkYoutube tries
	 * again before each insert.
	 */
	private YoutubeManager() {
		initYoutube();
		mYoutubeData = new YoutubeData();
	}

    public static YoutubeManager getInstance() {
		if (mYoutubeManager == null) {
			mYoutubeManager = new YoutubeManager();
		}
		return mYoutubeManager;
	}

    /**
     * Builds an OAuth2 credential for the youtube scope, using the account found from the stored
     * "key.sso.account" config value. Returns false and leaves mYoutube unchanged when no account
     * resolves.
     */
    private boolean initYoutube() {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(Freepp.context,
				Collections.singleton("https://www.googleapis.com/auth/youtube"));
		Account account = Util.getAccount(Freepp.getConfig().getString("key.sso.account", ""));
		if (account == null) {
			Print.e(TAG, "Cannot get account");
			return false;
		}
		credential.setSelectedAccount(account);
		new GoogleCredential();
		NetHttpTransport transport = new NetHttpTransport();
		JacksonFactory factory = new JacksonFactory();
		mYoutube = new YouTube.Builder(transport, factory, credential).setApplicationName("GoogleSignInSample")
				.build();
		return true;
	}

	public YouTube getYoutube() {
		return mYoutube;
	}

	public void setYoutube(YouTube youtube) {
		this.mYoutube = youtube;
	}

	/**
	 * Called only by the two insert methods. If initialization fails again, mYoutube stays null
	 * and the request throws, which those methods catch and return as EXCEPTION.
	 */
	private void checkYoutube() {
		if (mYoutube == null) 
			initYoutube();
	}

	public YoutubeData getYoutubeData() {
		return mYoutubeData;
	}

	public void setYoutubeData(YoutubeData youtubeData) {
		this.mYoutubeData = youtubeData;
	}

	public String getCheckStatus() {
		return mCheckStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.mCheckStatus = checkStatus;
	}
	
	/**
	 * An empty deviceId falls back to the device id held in YoutubeData. The method returns true
	 * only when the stored STREAM_BOUND_ID value is non-empty.
	 */
	public boolean hadBoundStreamId(String deviceId) {
        Map<DeviceDataDao.KeyEnum, ?> deviceData = TextUtils.isEmpty(deviceId) ? DeviceManager.getInstance()
                .getDeviceDataDao().queryData(mYoutubeData.getDeviceId()) : DeviceManager.getInstance()
                .getDeviceDataDao().queryData(deviceId);
        CharSequence boundStreamId = (CharSequence) deviceData.get(DeviceDataDao.KeyEnum.STREAM_BOUND_ID);
        if (TextUtils.isEmpty(boundStreamId)) {
            return false;
        }
        return true;
	}

	/** Create live broadcast. **/
    public Error insertLiveBroadcast(String name, String privacyType, String part) {
		// The scheduled start is set to the current time, with low latency on and the projection
		// constant. On success only the new broadcast id is stored, and bindBroadcast uses it
		// later.
		try {
			LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
			broadcastSnippet.setTitle(name);
			broadcastSnippet.setScheduledStartTime(new com.google.api.client.util.DateTime(new Date()));

			LiveBroadcastStatus status = new LiveBroadcastStatus();
			status.setPrivacyStatus(privacyType);

			LiveBroadcast broadcast = new LiveBroadcast();
			broadcast.setKind("youtube#liveBroadcast");
			broadcast.setSnippet(broadcastSnippet);
			broadcast.setStatus(status);

			LiveBroadcastContentDetails broadcastContentDetails = new LiveBroadcastContentDetails();
			broadcastContentDetails.setEnableLowLatency(true);
			broadcastContentDetails.setProjection(YOUTUBE_BROADCAST_PROJECTION);
			broadcast.setContentDetails(broadcastContentDetails);
			checkYoutube();
			LiveBroadcast returnedBroadcast = mYoutube.liveBroadcasts().insert(part, broadcast).execute();
			mYoutubeData.setBroadcastId(returnedBroadcast.getId());
			Print.d(TAG, "Broadcasts.Insert Id : " + returnedBroadcast.getId());
		} catch (GoogleJsonResponseException e) {
		    Print.w(TAG, "insertLiveBroadcast:g", e);
		    // An HTTP error can arrive without a parsed JSON error body; without this check the
		    // lines below would throw.
		    if (e.getDetails() == null) {
		        return YoutubeManager.Error.EXCEPTION;
		    }
		    // Only the first error reason is inspected: liveStreamingNotEnabled maps to
		    // NOT_ENABLED, insufficientLivePermissions maps to AUTH_EXCETION, and any other reason
		    // maps to EXCEPTION.
		    if (e.getDetails().getErrors().get(0).getReason()
                    .equals(YOUTUBE_ERROR_NOT_ENABLED)) {
                return YoutubeManager.Error.NOT_ENABLED;
            } else if(e.getDetails().getErrors().get(0).getReason()
                    .equals(YOUTUBE_ERROR_NOT_AUTHORIZED)){
                return YoutubeManager.Error.AUTH_EXCETION;
            }
			return YoutubeManager.Error.EXCEPTION;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		} catch (Throwable t) {
			t.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		}
		return YoutubeManager.Error.NORMAL;
	}

	/** Create live stream. **/
	public Error insertLiveStream(String name, String streamFormat, String ingestionType, String part) {
		// Stores the stream id, stream name and ingestion address from the response; these are
		// later joined into the RTMP target. Reading getCdn() needs the response to carry cdn
		// data, so the part string should include cdn. Any failure here, including a null cdn,
		// returns EXCEPTION.
		try {
			checkYoutube();
			LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
			streamSnippet.setTitle(name);

			CdnSettings cdnSettings = new CdnSettings();
			cdnSettings.setFormat(streamFormat);
			cdnSettings.setIngestionType(ingestionType);

			LiveStream stream = new LiveStream();
			stream.setKind("youtube#liveStream");
			stream.setSnippet(streamSnippet);
			stream.setCdn(cdnSettings);

			LiveStream returnedStream = mYoutube.liveStreams().insert(part, stream).execute();
			mYoutubeData.setStreamingId(returnedStream.getId());

			String streamName = returnedStream.getCdn().getIngestionInfo().getStreamName();
			String address = returnedStream.getCdn().getIngestionInfo().getIngestionAddress();
			mYoutubeData.setStreamName(streamName);
			mYoutubeData.setStreamAddress(address);
			Print.d(TAG, "LiveStreams.Insert" + " Id : " + returnedStream.getId() + " StreamName :  "
					+ streamName + " Address : " + address);
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			e.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		} catch (Throwable t) {
			t.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		}
		return YoutubeManager.Error.NORMAL;
	}

	/** Bind live stream. **/
	public Error bindBroadcast(String part) {
		try {
			YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(
					mYoutubeData.getBroadcastId(), part);
			liveBroadcastBind.setStreamId(mYoutubeData.getStreamingId());
			LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();
			Print.d(TAG, " Bind Broadcast Id : " + returnedBroadcast.getId() + " Bound Stream Id: "
					+ returnedBroadcast.getContentDetails().getBoundStreamId());
			mYoutubeData.setBroadcastId(returnedBroadcast.getId());
			String boundStreamId = returnedBroadcast.getContentDetails().getBoundStreamId();
			mYoutubeData.setBoundStreamId(boundStreamId);
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			e.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		} catch (Throwable t) {
			t.printStackTrace();
			return YoutubeManager.Error.EXCEPTION;
		}
		return YoutubeManager.Error.NORMAL;
	}

	/** Transit broadcast to the given status. **/
	public Error transitBroadcast(String broadcastStatus) {
		try {
			YouTube.LiveBroadcasts.Transition lbTransition = mYoutube.liveBroadcasts().transition(broadcastStatus,mYoutubeData.getBroadcastId(), YOUTUBE_API_PART);
			LiveBroadcast returnedBroadcast = lbTransition.execute();
			Print.d(TAG, "Transition Broadcast Id : " + returnedBroadcast.getId() + " Bound Stream Id: "
					+ returnedBroadcast.getContentDetails().getBoundStreamId());
			mCurrentRetryCount = 0;
		} catch (GoogleJsonResponseException e) {
		    Print.w(TAG, "GoogleJsonResponseException ", e);
		    return checkRetryCount(RetryKey.TRANSITION, broadcastStatus);
		} catch (java.io.IOException e) {
		    Print.w(TAG, "IOException ", e);
			return checkRetryCount(RetryKey.TRANSITION, broadcastStatus);
        } catch (Throwable t) {
            Print.w(TAG, "Throwable ", t);
            return checkRetryCount(RetryKey.TRANSITION, broadcastStatus);
        }
        return YoutubeManager.Error.NORMAL;
    }

    /** Transit broadcast to testing or live, depending on the testing flag. **/
    public Error transitBroadcast() {
        Print.d(TAG, "isTestingStatus : " + mYoutubeData.isTestingStatus());
        if (mYoutubeData.isTestingStatus()) {
            return transitBroadcast(YoutubeManager.BroadcastStatus.TESTING);
        }
        return transitBroadcast(YoutubeManager.BroadcastStatus.LIVE);
    }

    /** Get current streaming status. **/
    public Error getCurrentStreamingStatus(String streamingId) {
        if (streamingId != null) {
            mYoutubeData.setStreamingId(streamingId);
        }
        try {
            YouTube.LiveStreams.List streamsList = mYoutube.liveStreams().list(YOUTUBE_API_PART_INCLUDE_CDN_NO_CONTENTDETAIL);
            streamsList.setId(mYoutubeData.getStreamingId());
            LiveStreamListResponse liveStreamListResponse = streamsList.execute();
            return getCurrentStreamingStatusResult(liveStreamListResponse);
        } catch (GoogleJsonResponseException e) {
            Print.w(TAG, "getCurrentStreamingStatus:g", e);
            return YoutubeManager.Error.AUTH_EXCETION;
        } catch (java.io.IOException e) {
            Print.w(TAG, "getCurrentStreamingStatus:exception", e);
            return checkRetryCount(RetryKey.GET_STREAM_STATUS, null);
        } catch (Throwable t) {
            Print.w(TAG, "getCurrentStreamingStatus:throwable ", t);
            return checkRetryCount(RetryKey.GET_STREAM_STATUS, null);
        }
    }

    private Error getCurrentStreamingStatusResult(LiveStreamListResponse liveStreamListResponse) {
        Print.d(TAG, "liveStreamListResponse : " + liveStreamListResponse);
        if (liveStreamListResponse != null) {
            // Only the first item is examined. An empty item list throws here, and the caller's
            // catch turns that into a retry.
            final String streamStatus = liveStreamListResponse.getItems().get(0).getStatus().getStreamStatus();
            // Only "active" counts as success; for example, "ready" or "inactive" leads to a
            // 3-second wait and another query, up to the retry limit.
            if (YoutubeManager.StreamingStatus.ACTIVE.equals(streamStatus)) {
                mCurrentRetryCount = 0;
                return YoutubeManager.Error.NORMAL;
            } else {
                return checkRetryCount(RetryKey.GET_STREAM_STATUS, null);
            }
        } else {
            return checkRetryCount(RetryKey.GET_STREAM_STATUS, null);
        }
    }

	/** Get current broadcast status. **/
	public Error getCurrentBroadcastStatus(String checkStatus, String broadcastId) {
		if (broadcastId != null) {
			mYoutubeData.setBroadcastId(broadcastId);
		}
		mCheckStatus = checkStatus;
		try {
			YouTube.LiveBroadcasts.List broadcastsList = mYoutube.liveBroadcasts().list(YoutubeManager.YOUTUBE_API_PART);
			broadcastsList.setId(mYoutubeData.getBroadcastId());
			LiveBroadcastListResponse liveBroadcastListResponse = broadcastsList.execute();
			return getCurrentBroadcastStatusResult(liveBroadcastListResponse);
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
		    Print.w(TAG, "getBroadcastStatus:g", e);
			return YoutubeManager.Error.AUTH_EXCETION;
		} catch (java.io.IOException e) {
		    Print.w(TAG, "getBroadcastStatus:exception", e);
		    return checkRetryCount(RetryKey.GET_BROADCAST_STATUS, null);
	    } catch (Throwable t) {
	        Print.w(TAG, "getBroadcastStatus:throwable ", t);
	        return checkRetryCount(RetryKey.GET_BROADCAST_STATUS, null);
        }
    }

    private Error getCurrentBroadcastStatusResult(LiveBroadcastListResponse liveBroadcastListResponse) {
        Print.d(TAG, "liveBroadcastListResponse : " + liveBroadcastListResponse);
        if (liveBroadcastListResponse != null) {
            List<LiveBroadcast> resultList = liveBroadcastListResponse.getItems();
            String status = resultList.get(0).getStatus().getLifeCycleStatus();
            // On a match the counter resets. Only a LIVE target pushes data to the device and
            // returns FINISH; any other matched target, such as testing, falls through to NORMAL.
            if (status.equals(mCheckStatus)) {
                mCurrentRetryCount = 0;
                if (YoutubeManager.BroadcastStatus.LIVE.equals(mCheckStatus)) {
                    // The broadcast id serves as the video id in the watch URL. The RTMP string is
                    // the ingestion address directly followed by the stream name, with no
                    // separator added, and it is sent along with the device id and bound stream
                    // id.
                    mYoutubeData.setLiveVideoId(resultList.get(0).getId());
                    String liveUrl = String.format(YoutubeManager.YOUTUBE_LIVE_URL_FORMAT, mYoutubeData.getLiveVideoId());
                    String rtmpInfo = String.format("%s%s", mYoutubeData.getStreamAddress(), mYoutubeData.getStreamName());
                    DeviceManager.getInstance().requestSetDevLiveStream(liveUrl, rtmpInfo, mYoutubeData.getDeviceId(), mYoutubeData.getBoundStreamId(), true);
                    return YoutubeManager.Error.FINISH;
                }
            } else {
                return checkRetryCount(RetryKey.GET_BROADCAST_STATUS, null);
            }
        } else {
            return checkRetryCount(RetryKey.GET_BROADCAST_STATUS, null);
        }
        return YoutubeManager.Error.NORMAL;
    }

    private static enum RetryKey {
        TRANSITION, GET_BROADCAST_STATUS, GET_STREAM_STATUS;
    }

	/** Waits and repeats the call for the given key until the retry limit is reached. **/
	private Error checkRetryCount(RetryKey retryKey, String broadcastStatus) {
		mCurrentRetryCount++;
		if (mCurrentRetryCount < MAX_RETRY_COUNT) {
			try {
				Thread.sleep(RETRY_SLEEP_TIME);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return retryYoutubeApiByKey(retryKey, broadcastStatus);
		}
        return getDefaultError();
    }

    /**
     * The status retries pass null ids so the stored ids are reused, and the broadcast retry
     * passes the saved mCheckStatus.
     */
    private Error retryYoutubeApiByKey(RetryKey retryKey, String broadcastStatus) {
        switch (retryKey) {
            case TRANSITION:
                return transitBroadcast(broadcastStatus);
            case GET_BROADCAST_STATUS:
                return getCurrentBroadcastStatus(mCheckStatus, null);
            case GET_STREAM_STATUS:
                return getCurrentStreamingStatus(null);
            default:
                return getDefaultError();
        }
    }

    /**
     * Resets the counter so the next operation starts its own retry sequence from zero.
     */
    private Error getDefaultError() {
       mCurrentRetryCount = 0;
       return YoutubeManager.Error.EXCEPTION;
    }

    /**
     * Results returned to callers: NORMAL means the step succeeded, and FINISH means the broadcast
     * is live and the device request was sent.
     */
    public static enum Error {
        NORMAL, 
        NOT_ENABLED, 
        EXCEPTION, 
        AUTH_EXCETION, 
        NOT_EXIST, 
        FINISH, 
        INVALID;
    }

    /**
     * Lifecycle strings used both as transition targets and for comparison with getLifeCycleStatus
     * in the broadcast check.
     */
    public class BroadcastStatus {
        public static final String ABANDONED = "abandoned";
        public static final String COMPLETED = "completed";
        public static final String CREATED = "created";
        public static final String LIVE = "live";
        public static final String LIVE_STARTING = "liveStarting";
        public static final String READY = "ready";
        public static final String RECLAIMED = "reclaimed";
        public static final String REVOKED = "revoked";
        public static final String TESTING = "testing";
        public static final String TEST_STARTING = "testStarting";
    }

    public class PrivacyStatus {
        public static final String PUBLIC = "public";
        public static final String UNLISTED = "unlisted";
        public static final String PRIVATE = "private";
    }

    /**
     * Of these, only ACTIVE is checked, by the stream status check.
     */
    public class StreamingStatus {
        public static final String ACTIVE = "active";
        public static final String CREATED = "created";
        public static final String ERROR = "error";
        public static final String INACTIVE = "inactive";
        public static final String READY = "ready";
    }

    public class YoutubeErrorCode {
        public static final int GET_LIVE_STATUS_FAILED = -991;
        public static final int TRANSIT_STATUS_TO_LIVE_FAILED = -992;
        public static final int GET_TESTING_STATUS_FAILED = -993;
        public static final int TRANSIT_STATUS_TO_TESTING_FAILED = -994;
        public static final int GET_STREAM_STATUS_FAILED = -995;
        public static final int SEND_PARAM_FAILED = -996;
        public static final int BIND_BROADCAST_STREAM_FAILED = -997;
        public static final int INSERT_STREAM_FAILED = -998;
        public static final int SAVE_DATA_TO_SERVER_FAILED = -990;
        public static final int INSERT_BROADCAST_FAILED = -999;
    }

    public class DeviceState {
        public static final String START = "0";
        public static final String STOP = "1";
    }
}
