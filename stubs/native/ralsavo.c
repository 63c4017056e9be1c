/*
 * Stand-in for libralsavo.so, the Android-only native library of the RalsaVo antivirus SDK.
 * It holds the two natives the Java path calls, done the plain way:
 *  - DefaultAvSignatureDBHelper.getDataBase(): opens the signature database "mallist" through the
 *    helper's own getWritableDatabase(String) with the empty password, i.e. as a plain (unkeyed)
 *    SQLCipher database (net.sqlcipher stand-in, on android.database.sqlite).
 *  - DefaultAvSignatureDBWithRawUpdater.updateDB(path, data, length): writes the raw signature
 *    file (a plain SQLite database, as the avraw asset ships) to the database path; data that is
 *    not such a database (no SQLite header, no malware_info table) or falls short of it (fewer bytes
 *    than the page size times the page count its header gives: a cut-off download) is refused with
 *    false, and the file is left as it was.
 */
#define _GNU_SOURCE /* memmem */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jobject JNICALL
Java_com_ralsavo_antivirus_sdk_av_impl_DefaultAvSignatureDBHelper_getDataBase(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID open = (*env)->GetMethodID(env, cls, "getWritableDatabase",
                                         "(Ljava/lang/String;)Lnet/sqlcipher/database/SQLiteDatabase;");
    if (open == NULL)
        return NULL; /* NoSuchMethodError is pending */
    jstring password = (*env)->NewStringUTF(env, "");
    /* an exception thrown by the Java side stays pending and reaches the caller */
    return (*env)->CallObjectMethod(env, self, open, password);
}

JNIEXPORT jboolean JNICALL
Java_com_ralsavo_antivirus_sdk_av_impl_DefaultAvSignatureDBWithRawUpdater_updateDB(JNIEnv *env, jobject self,
        jstring path, jbyteArray data, jlong length)
{
    if (path == NULL || data == NULL || length <= 0 || length > (*env)->GetArrayLength(env, data))
        return JNI_FALSE;

    static const char header[] = "SQLite format 3"; /* with its NUL: the file's first 16 bytes */
    static const char table[] = "malware_info";
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *h = (const unsigned char *) bytes;
    if (length < 100 /* the header */ || memcmp(bytes, header, sizeof header) != 0
            || memmem(bytes, (size_t) length, table, sizeof table - 1) == NULL
            /* page size at 16 (1 meaning 65536), page count at 28, both big-endian */
            || length < ((h[16] << 8 | h[17]) == 1 ? 65536 : (h[16] << 8 | h[17]))
                        * (jlong) ((unsigned long) h[28] << 24 | h[29] << 16 | h[30] << 8 | h[31])) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        return JNI_FALSE; /* not a whole signature database: the old file stays */
    }

    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *out = file == NULL ? NULL : fopen(file, "wb");
    if (file != NULL)
        (*env)->ReleaseStringUTFChars(env, path, file);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        return JNI_FALSE;
    }

    size_t written = fwrite(bytes, 1, (size_t) length, out);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    int closed = fclose(out);

    return (written == (size_t) length && closed == 0) ? JNI_TRUE : JNI_FALSE;
}
