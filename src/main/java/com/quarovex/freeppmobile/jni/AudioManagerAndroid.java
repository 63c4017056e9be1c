/*
 * Gathers the device's audio output parameters and picks a playback stream for calls. The
 * constructor reads the output sample rate and frames per buffer from system audio properties,
 * keeping defaults when they are unavailable, and records whether the low-latency audio feature is
 * present. The private getters return those cached values. getStreamType matches the lowercased
 * brand and model against a short list and, on a match, switches the shared static STREAM_TYPE to
 * the music stream.
 */
package com.quarovex.freeppmobile.jni;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.quarovex.freeppsdk.util.Print;

import java.util.Locale;

class AudioManagerAndroid {

	// Fallback values used when the device does not report its own.
	private static final int DEFAULT_SAMPLING_RATE = 16000;
	private static final int DEFAULT_FRAMES_PER_BUFFER = 960;

	private boolean mAudioLowLatencySupported;
	private int mAudioLowLatencyOutputFrameSize;
	private int mNativeOutputSampleRate;

  @SuppressLint("NewApi")
  private AudioManagerAndroid(Context context) {
    AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

    mNativeOutputSampleRate = DEFAULT_SAMPLING_RATE;
    mAudioLowLatencyOutputFrameSize = DEFAULT_FRAMES_PER_BUFFER;
    // The output properties are queried only on API level 17 and above. On older releases the
    // defaults of 16000 Hz and 960 frames stay, and each property also keeps its default when the
    // platform returns null.
    if (Build.VERSION.SDK_INT >= 17) {
      String outputSampleRate =
          mAudioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
      if (null != outputSampleRate)
        mNativeOutputSampleRate = Integer.parseInt(outputSampleRate);
      String outputFrames =
          mAudioManager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
      if (null != outputFrames)
        mAudioLowLatencyOutputFrameSize = Integer.parseInt(outputFrames);
    }

    mAudioLowLatencySupported =
    		context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
  }

	private int getNativeOutputSampleRate() {
		return mNativeOutputSampleRate;
	}

	private boolean isAudioLowLatencySupported() {
		return mAudioLowLatencySupported;
	}

	private int getAudioLowLatencyOutputFrameSize() {
		return mAudioLowLatencyOutputFrameSize;
	}

  /**
   * Starts as the voice-call stream; getStreamType can only move it to the music stream, never
   * back.
   */
  private static int STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;

  public  int getStreamType(){
    Print.i("getStreamType","=============getStreamType================");
    String model = android.os.Build.MODEL;
    // Stripping spaces and then lowercasing turns a model such as "HUAWEI G520-0000" into
    // "huaweig520-0000", the form the Huawei check expects.
    model=model.replaceAll(" +","");
    String brand = android.os.Build.BRAND;
    if(null != model){
      model = model.toLowerCase(Locale.getDefault());
    } else {
      model = "unknown";
    }
    if(null != brand){
      brand = brand.toLowerCase(Locale.getDefault());
    } else {
      brand = "unknown";
    }

    // 0 keeps the voice-call stream and 1 selects music. Only the Xiaomi brand or the two listed
    // Sony and Huawei models yield 1.
    int streamType = 0;
    Print.i("getStreamType","model:"+model+", brand:"+brand);
    if("xiaomi".equals(brand)){
      streamType = 1;
    } else if("sony".equals(brand)){
      if("l36h".equals(model)){
        streamType = 1;
      }
    } else if("huawei".equals(brand)){
      if("huaweig520-0000".equals(model)){
        streamType = 1;
      }
    }

    Print.i("getStreamType","streamType = "+streamType);
    if(1 == streamType){
      STREAM_TYPE = AudioManager.STREAM_MUSIC;
    }
    return streamType;
  }
}
