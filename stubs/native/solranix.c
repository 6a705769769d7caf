/*
 * Stand-in for the solranix peer-to-peer media engine's native side (what solranix.Solranix calls),
 * built as the library go.Seq loads. It is a loopback peer: start() keeps the callback, what is
 * written out comes back as the peer's (audio as onPeerAudio, video as onVideo, keyframe when the
 * access unit holds an IDR slice), each signal is answered through onSignal, onPeerVideo(true) comes
 * with the first video back and onPeerVideo(false) at stop, and stop() drops the callback.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject callback;
static int peer_video;

/* A local reference to the callback, or NULL when no session runs. */
static jobject current(JNIEnv *env) {
    pthread_mutex_lock(&lock);
    jobject cb = callback ? (*env)->NewLocalRef(env, callback) : NULL;
    pthread_mutex_unlock(&lock);
    return cb;
}

static void call_void(JNIEnv *env, jobject cb, const char *name, const char *sig, ...) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    if (!m) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, cb, m, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_solranix_Solranix__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_solranix_Solranix_start(JNIEnv *env, jclass cls, jstring config, jobject cb) {
    jobject ref = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_lock(&lock);
    jobject old = callback;
    callback = ref;
    peer_video = 0;
    pthread_mutex_unlock(&lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_solranix_Solranix_stop(JNIEnv *env, jclass cls, jstring reason) {
    pthread_mutex_lock(&lock);
    jobject old = callback;
    int had_video = peer_video;
    callback = NULL;
    peer_video = 0;
    pthread_mutex_unlock(&lock);
    if (!old) return;
    if (had_video) call_void(env, old, "onPeerVideo", "(Z)V", JNI_FALSE);
    (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_solranix_Solranix_writeOutgoing(JNIEnv *env, jclass cls, jbyteArray data) {
    jobject cb = current(env);
    if (!cb || !data) return;
    call_void(env, cb, "onPeerAudio", "([B)V", data);
}

/* Whether an Annex-B access unit holds an IDR slice (NAL type 5). */
static int has_idr(const unsigned char *p, jsize n) {
    for (jsize i = 0; i + 3 < n; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1 && (p[i + 3] & 0x1f) == 5) return 1;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_solranix_Solranix_writeVideo(JNIEnv *env, jclass cls, jbyteArray frame, jlong width, jlong height) {
    jobject cb = current(env);
    if (!cb || !frame) return;
    jsize n = (*env)->GetArrayLength(env, frame);
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    int key = has_idr((const unsigned char *) bytes, n);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    pthread_mutex_lock(&lock);
    int first = !peer_video;
    peer_video = 1;
    pthread_mutex_unlock(&lock);
    if (first) call_void(env, cb, "onPeerVideo", "(Z)V", JNI_TRUE);
    call_void(env, cb, "onVideo", "([BJJZ)V", frame, width, height, key ? JNI_TRUE : JNI_FALSE);
}

/* Every signal but an answer is answered: {"kind":"answer","to":"<the signal>"}. */
JNIEXPORT void JNICALL Java_solranix_Solranix_handleSignal(JNIEnv *env, jclass cls, jstring signal) {
    jobject cb = current(env);
    if (!cb || !signal) return;
    const char *s = (*env)->GetStringUTFChars(env, signal, NULL);
    if (strstr(s, "\"answer\"") == NULL) {
        size_t len = strlen(s);
        char *out = malloc(len * 2 + 40);
        char *w = out + sprintf(out, "{\"kind\":\"answer\",\"to\":\"");
        for (size_t i = 0; i < len; i++) {
            if (s[i] == '"' || s[i] == '\\') *w++ = '\\';
            *w++ = s[i];
        }
        strcpy(w, "\"}");
        jstring answer = (*env)->NewStringUTF(env, out);
        free(out);
        call_void(env, cb, "onSignal", "(Ljava/lang/String;)V", answer);
    }
    (*env)->ReleaseStringUTFChars(env, signal, s);
}
