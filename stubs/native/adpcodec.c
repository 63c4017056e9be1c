/*
 * Stand-in for libadpcodec.so (com.elvefen.faces.jni.AdpPCMJni), the device's ADPCM voice-message
 * codec. The device library decodes an ADPCM WAV into a PCM WAV the player can play. This
 * stand-in has no ADPCM decoder: a file that is already a PCM WAV (format tag 1) is copied to the
 * output as it is and 0 is returned; anything else is left alone and -1 returned (nothing
 * converted).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int logging = 0;

static int copy_pcm_wav(const char *in, const char *out) {
    FILE *fi = fopen(in, "rb");
    if (!fi) return -1;
    unsigned char h[22];
    if (fread(h, 1, sizeof h, fi) != sizeof h || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0
            || h[20] != 1 || h[21] != 0) {
        fclose(fi);
        return -1;
    }
    FILE *fo = fopen(out, "wb");
    if (!fo) { fclose(fi); return -1; }
    fwrite(h, 1, sizeof h, fo);
    unsigned char buf[4096];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, fi)) > 0) fwrite(buf, 1, n, fo);
    fclose(fi);
    return fclose(fo) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_elvefen_faces_jni_AdpPCMJni_adpPcm2Wav(JNIEnv *env, jclass cls, jstring pcm, jstring wav) {
    if (!pcm || !wav) return -1;
    const char *in = (*env)->GetStringUTFChars(env, pcm, 0);
    const char *out = (*env)->GetStringUTFChars(env, wav, 0);
    int rc = copy_pcm_wav(in, out);
    if (logging) fprintf(stderr, "adpcodec: %s -> %s: %d\n", in, out, rc);
    (*env)->ReleaseStringUTFChars(env, pcm, in);
    (*env)->ReleaseStringUTFChars(env, wav, out);
    return rc;
}

JNIEXPORT void JNICALL Java_com_elvefen_faces_jni_AdpPCMJni_setLogging(JNIEnv *env, jclass cls, jboolean enable) {
    logging = enable ? 1 : 0;
}
