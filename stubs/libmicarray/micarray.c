/*
 * Stand-in for the microphone-array board behind com.melvovik.micarray.bean.Mic (JNI).
 * The board and its driver can't be had here: this plays a raw capture file in the board's
 * format instead, named by the Java system property "micarray.input". Each 4-byte group is
 * one sample: byte 0 the channel tag (0x00 left, 0x10 right, 0x20 side), byte 1 the low byte,
 * byte 2 the high byte, byte 3 zero. Reads are paced like the board: 16 kHz a channel.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

#define CHUNK 4096
/* Three channels of 4-byte groups at 16 kHz. */
#define BYTES_PER_SECOND (16000L * 3 * 4)

static FILE *input;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void close_input(void) {
    if (input != NULL) {
        fclose(input);
        input = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_melvovik_micarray_bean_Mic_InitMic(JNIEnv *env, jobject self) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                            (*env)->NewStringUTF(env, "micarray.input"));
    pthread_mutex_lock(&lock);
    close_input();
    if (path != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, path, NULL);
        input = fopen(name, "rb");
        (*env)->ReleaseStringUTFChars(env, path, name);
    }
    pthread_mutex_unlock(&lock);
}

/* Waits as long as the board takes to deliver a chunk, then returns up to a chunk of the file:
 * an empty array, never null, at its end, when nothing is open, or after CloseMic. */
JNIEXPORT jbyteArray JNICALL Java_com_melvovik_micarray_bean_Mic_ReadData(JNIEnv *env, jobject self) {
    struct timespec wait = {0, CHUNK * 1000000000L / BYTES_PER_SECOND};
    jbyte buffer[CHUNK];
    size_t n = 0;
    nanosleep(&wait, NULL);
    pthread_mutex_lock(&lock);
    if (input != NULL) {
        n = fread(buffer, 1, CHUNK, input);
    }
    pthread_mutex_unlock(&lock);
    jbyteArray data = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) n, buffer);
    return data;
}

JNIEXPORT void JNICALL Java_com_melvovik_micarray_bean_Mic_CloseMic(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    close_input();
    pthread_mutex_unlock(&lock);
}
