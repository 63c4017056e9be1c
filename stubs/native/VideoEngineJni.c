/*
 * Stand-in for libVideoEngineJni.so (com.elvefen.faces.jni.FreePPJNI), the JNI side of the
 * device's older IAX voice/video engine. No audio, camera or IAX server here: initialize answers
 * true, register and the video set-up calls answer 0 (done), dail hands out a
 * new call number, the statistics answer 0 (no media), strings answer "" and the rest does nothing.
 */
#include <jni.h>

static int next_call = 0;

JNIEXPORT jboolean JNICALL Java_com_elvefen_faces_jni_FreePPJNI_initialize(JNIEnv *env, jobject self, jobject listener, jobject context, jint audioCodec, jint videoCodec, jint useVideo) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_shutdown(JNIEnv *env, jobject self) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_answer(JNIEnv *env, jobject self, jint callid) {  }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getRelayToken(JNIEnv *env, jobject self, jint call_id) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getCallInfo(JNIEnv *env, jobject self, jint call_id) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_unregister(JNIEnv *env, jobject self, jint callid) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_register(JNIEnv *env, jobject self, jstring address, jstring username, jstring password, jstring displayname) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setcallerid(JNIEnv *env, jobject self, jstring address, jstring username, jstring password) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_dail(JNIEnv *env, jobject self, jstring context, jstring exten, jstring address, jstring username, jstring password) { return ++next_call; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_hangup(JNIEnv *env, jobject self, jint callid) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_mute(JNIEnv *env, jobject self, jint callId, jint muteVoice) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_hold(JNIEnv *env, jobject self, jint callId, jint holdFlag) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_sendDtmf(JNIEnv *env, jobject self, jint callId, jstring key, jint camera) {  }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getCodec(JNIEnv *env, jobject self, jint callId) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setCodecFormat(JNIEnv *env, jobject self, jint callId, jint format) { return 0; }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getVersion(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "stand-in"); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_GetJniVersion(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_VideoInit(JNIEnv *env, jobject self, jobject context) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ConfigVideo(JNIEnv *env, jobject self, jint h264_bitrate, jint fps, jint width, jint height, jint max_package_size) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ReConfigVideo(JNIEnv *env, jobject self, jint h264_bitrate, jint fps, jint width, jint height) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StartVideo(JNIEnv *env, jobject self, jint call_id, jint video) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StopVideo(JNIEnv *env, jobject self, jint call_id, jint video) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PreviewVideo(JNIEnv *env, jobject self, jboolean isFront, jint enable, jint mimic) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_AddLocalSurface(JNIEnv *env, jobject self, jint x, jobject surface) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_AddRemoteRenderer(JNIEnv *env, jobject self, jint x, jobject surface) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetRotation(JNIEnv *env, jobject self, jint rot) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_removeRemoteRenderer(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetCamera(JNIEnv *env, jobject self, jint legacy, jint camId) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_DisableModule(JNIEnv *env, jobject self, jint moduleType) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_TestVideo(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getNetLevel(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getVideoNetLevel(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_TXRTCPStatistics(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_RXRTCPStatistics(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getNetStat(JNIEnv *env, jobject self, jint call_id) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_GetNetQualityInfo(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_refreshNetwork(JNIEnv *env, jobject self) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetIaxDebug(JNIEnv *env, jobject self, jint enable) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setIaxRegInterval(JNIEnv *env, jobject self, jint interval) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetEcMode(JNIEnv *env, jobject self, jint level) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ChangeNetStatus(JNIEnv *env, jobject self, jint type) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PlayFileToMic(JNIEnv *env, jobject self, jint call_id, jstring file, jint stopLocal, jint startRemote, jint times) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StopFileToMic(JNIEnv *env, jobject self, jint call_id) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetVolumeScale(JNIEnv *env, jobject self, jint call_id, jfloat enable) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PPCallSetVEProcessProperty(JNIEnv *env, jobject self, jint call_id, jint module, jint ns_enable, jfloat ns_level, jint echo, jint vad_enable, jint vad_firstThreshold, jint vad_finalThreshold, jfloat vad_gain, jint ec_NLM_ER_threshold, jint ec_full_length_delay, jint aec_enable, jint aec_channels, jfloat aec_scaling, jfloat ec_stationary_noise_cap_ammount, jint ec_tail_delay, jfloat ec_echo_floor, jint aec_suppress_level, jint ec_dtd_hold_delay) {  }
