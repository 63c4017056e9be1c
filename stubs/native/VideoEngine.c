/*
 * Stand-in for libVideoEngine.so, the device build of the media engine core (audio/video
 * capture, codecs, RTP). com.quarovex.freeppmobile.jni.FreePPJNI loads it before
 * libMediaEngineJni.so; on the JVM there is no audio or camera device, so this library only has
 * to load. The JNI entry points live in MediaEngineJni.c.
 */
int video_engine_stand_in_version(void) { return 1; }
