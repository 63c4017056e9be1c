/*
 * Stand-in for libVideoEngineJni.so (com.elvefen.faces.jni.FreePPJNI), the JNI side of the
 * device's older IAX voice/video engine. No audio, camera or IAX server here: initialize answers
 * true, register and the video set-up calls answer 0 (done), dail hands out a
 * new call number, the statistics answer 0 (no media), strings answer "" and the rest does nothing.
 */
#include <jni.h>

static int next_call = 0;

JNIEXPORT jboolean JNICALL Java_com_elvefen_faces_jni_FreePPJNI_initialize(JNIEnv *env, jobject a0, jobject a1, jobject a2, jint a3, jint a4, jint a5) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_shutdown(JNIEnv *env, jobject a0) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_answer(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getRelayToken(JNIEnv *env, jobject a0, jint a1) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getCallInfo(JNIEnv *env, jobject a0, jint a1) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_unregister(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_register(JNIEnv *env, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setcallerid(JNIEnv *env, jobject a0, jstring a1, jstring a2, jstring a3) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_dail(JNIEnv *env, jobject a0, jstring a1, jstring a2, jstring a3, jstring a4, jstring a5) { return ++next_call; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_hangup(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_mute(JNIEnv *env, jobject a0, jint a1, jint a2) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_hold(JNIEnv *env, jobject a0, jint a1, jint a2) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_sendDtmf(JNIEnv *env, jobject a0, jint a1, jstring a2, jint a3) {  }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getCodec(JNIEnv *env, jobject a0, jint a1) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setCodecFormat(JNIEnv *env, jobject a0, jint a1, jint a2) { return 0; }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getVersion(JNIEnv *env, jobject a0) { return (*env)->NewStringUTF(env, "stand-in"); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_GetJniVersion(JNIEnv *env, jobject a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_VideoInit(JNIEnv *env, jobject a0, jobject a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ConfigVideo(JNIEnv *env, jobject a0, jint a1, jint a2, jint a3, jint a4, jint a5) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ReConfigVideo(JNIEnv *env, jobject a0, jint a1, jint a2, jint a3, jint a4) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StartVideo(JNIEnv *env, jobject a0, jint a1, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StopVideo(JNIEnv *env, jobject a0, jint a1, jint a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PreviewVideo(JNIEnv *env, jobject a0, jboolean a1, jint a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_AddLocalSurface(JNIEnv *env, jobject a0, jint a1, jobject a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_AddRemoteRenderer(JNIEnv *env, jobject a0, jint a1, jobject a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetRotation(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_removeRemoteRenderer(JNIEnv *env, jobject a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetCamera(JNIEnv *env, jobject a0, jint a1, jint a2) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_DisableModule(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_TestVideo(JNIEnv *env, jobject a0) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getNetLevel(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getVideoNetLevel(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_TXRTCPStatistics(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_RXRTCPStatistics(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT jstring JNICALL Java_com_elvefen_faces_jni_FreePPJNI_getNetStat(JNIEnv *env, jobject a0, jint a1) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_GetNetQualityInfo(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_refreshNetwork(JNIEnv *env, jobject a0) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetIaxDebug(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_setIaxRegInterval(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetEcMode(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_ChangeNetStatus(JNIEnv *env, jobject a0, jint a1) {  }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PlayFileToMic(JNIEnv *env, jobject a0, jint a1, jstring a2, jint a3, jint a4, jint a5) { return 0; }
JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_FreePPJNI_StopFileToMic(JNIEnv *env, jobject a0, jint a1) { return 0; }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_SetVolumeScale(JNIEnv *env, jobject a0, jint a1, jfloat a2) {  }
JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_FreePPJNI_PPCallSetVEProcessProperty(JNIEnv *env, jobject a0, jint a1, jint a2, jint a3, jfloat a4, jint a5, jint a6, jint a7, jint a8, jfloat a9, jint a10, jint a11, jint a12, jint a13, jfloat a14, jfloat a15, jint a16, jfloat a17, jint a18, jint a19) {  }
