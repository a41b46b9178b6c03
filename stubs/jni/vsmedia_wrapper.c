/*
 * Stand-in for libvsmedia_wrapper.so, the box's native media engine behind
 * com.brileno.netplaytv.vsmedia. It is a plain stand-in, not the real engine:
 * it only keeps the values the Java side sets and hands them back. It decodes,
 * renders and plays nothing, and its licence check refuses every answer.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct vsm {
    char *url, *intpath;
    int audio_en, started, encrypted, live, crop_mode, adjust_display;
    int force_lowlat, force_passthrough, fullscreen, lowlat, debug;
    int drift_adj, sync_at, aidx, fload_idx, rotation, use_hwaccel, use_rat;
    int paused, shown, muted;
    float target, lowlat_target, audio_delay, analyze, crop_win[4];
};

#define FN(name) Java_com_brileno_netplaytv_vsmedia_##name

/* The state of this Java object, read from its nativeHandle field; NULL when 0. */
static struct vsm *obj(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return fid ? (struct vsm *)(intptr_t)(*env)->GetLongField(env, thiz, fid) : NULL;
}

static void setstr(JNIEnv *env, char **dst, jstring s)
{
    const char *c;
    free(*dst);
    *dst = NULL;
    if (s == NULL)
        return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return;
    *dst = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jlong JNICALL FN(NewObj)(JNIEnv *env, jobject thiz)
{
    return (jlong)(intptr_t)calloc(1, sizeof(struct vsm));
}

JNIEXPORT void JNICALL FN(KillObj)(JNIEnv *env, jobject thiz, jlong h)
{
    struct vsm *s = (struct vsm *)(intptr_t)h;
    if (s == NULL)
        return;
    free(s->url);
    free(s->intpath);
    free(s);
}

/* A new challenge on every call. */
JNIEXPORT jint JNICALL FN(Init)(JNIEnv *env, jobject thiz)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jint)(ts.tv_sec ^ ts.tv_nsec);
}

/* The stand-in holds no licence key, so no answer is accepted. */
JNIEXPORT jint JNICALL FN(Enable)(JNIEnv *env, jobject thiz, jbyteArray answer)
{
    return 0;
}

/* Setters and getters that only store and return a value; the first argument is the
   JNI-escaped name (each '_' written as '_1'). */
#define SET(name, field, jt) \
    JNIEXPORT void JNICALL FN(Set_1##name)(JNIEnv *env, jobject thiz, jt v) \
    { struct vsm *s = obj(env, thiz); if (s) s->field = v; }
#define GET(name, field, jt) \
    JNIEXPORT jt JNICALL FN(Get_1##name)(JNIEnv *env, jobject thiz) \
    { struct vsm *s = obj(env, thiz); return s ? s->field : 0; }
#define FLAG(name, field, val) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz) \
    { struct vsm *s = obj(env, thiz); if (s) s->field = val; }

SET(audio_1en, audio_en, jint)                     GET(audio_1en, audio_en, jint)
SET(lowlat_1target, lowlat_target, jfloat)         GET(lowlat_1target, lowlat_target, jfloat)
SET(target, target, jfloat)                        GET(target, target, jfloat)
SET(encrypted, encrypted, jint)                    GET(encrypted, encrypted, jint)
SET(live, live, jint)                              GET(live, live, jint)
SET(crop_1mode, crop_mode, jint)                   GET(crop_1mode, crop_mode, jint)
SET(adjust_1display, adjust_display, jint)         GET(adjust_1display, adjust_display, jint)
SET(force_1lowlat, force_lowlat, jint)             GET(force_1lowlat, force_lowlat, jint)
SET(force_1passthrough, force_passthrough, jint)   GET(force_1passthrough, force_passthrough, jint)
SET(fullscreen, fullscreen, jint)                  GET(fullscreen, fullscreen, jint)
GET(started, started, jint)
SET(audio_1delay, audio_delay, jfloat)
SET(drift_1adj, drift_adj, jint)
SET(sync_1at, sync_at, jint)
SET(aidx, aidx, jint)
SET(fload_1idx, fload_idx, jint)
SET(rotation, rotation, jint)
SET(analyze, analyze, jfloat)
SET(use_1hwaccel, use_hwaccel, jint)
SET(use_1rat, use_rat, jint)
SET(lowlat, lowlat, jint)

FLAG(SetNormlat, lowlat, 0)
FLAG(SetLowlat, lowlat, 1)
FLAG(Open, started, 1)
FLAG(Close, started, 0)
FLAG(Play, paused, 0)
FLAG(Pause, paused, 1)
FLAG(Show, shown, 1)
FLAG(Hide, shown, 0)
FLAG(UnMute, muted, 0)
FLAG(Mute, muted, 1)

JNIEXPORT void JNICALL FN(Set_1crop_1win)(JNIEnv *env, jobject thiz,
        jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    struct vsm *s = obj(env, thiz);
    if (s == NULL)
        return;
    s->crop_win[0] = x1;
    s->crop_win[1] = y1;
    s->crop_win[2] = x2;
    s->crop_win[3] = y2;
}

JNIEXPORT void JNICALL FN(Set_1url)(JNIEnv *env, jobject thiz, jstring url)
{
    struct vsm *s = obj(env, thiz);
    if (s)
        setstr(env, &s->url, url);
}

JNIEXPORT void JNICALL FN(Set_1intpath)(JNIEnv *env, jobject thiz, jstring path)
{
    struct vsm *s = obj(env, thiz);
    if (s)
        setstr(env, &s->intpath, path);
}

JNIEXPORT jstring JNICALL FN(Get_1url)(JNIEnv *env, jobject thiz)
{
    struct vsm *s = obj(env, thiz);
    return s && s->url ? (*env)->NewStringUTF(env, s->url) : NULL;
}

/* Stores the level; above 0 the state is reported through the static vsmedia.debugVal. */
JNIEXPORT void JNICALL FN(Set_1debug)(JNIEnv *env, jobject thiz, jint level)
{
    struct vsm *s = obj(env, thiz);
    const char *fmt = "url=%s started=%d target=%g live=%d audio=%d";
    const char *url;
    jclass cls;
    jmethodID mid;
    jstring text;
    char *buf;
    int n;

    if (s == NULL)
        return;
    s->debug = level;
    if (level <= 0)
        return;
    url = s->url ? s->url : "";
    n = snprintf(NULL, 0, fmt, url, s->started, s->target, s->live, s->audio_en);
    buf = malloc(n + 1);
    if (buf == NULL)
        return;
    snprintf(buf, n + 1, fmt, url, s->started, s->target, s->live, s->audio_en);
    cls = (*env)->GetObjectClass(env, thiz);
    mid = (*env)->GetStaticMethodID(env, cls, "debugVal", "(Ljava/lang/String;)V");
    text = (*env)->NewStringUTF(env, buf);
    if (mid && text)
        (*env)->CallStaticVoidMethod(env, cls, mid, text);
    free(buf);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

/* Nothing is rendered: the surface and the frame time are taken and dropped. */
JNIEXPORT void JNICALL FN(Set_1surface)(JNIEnv *env, jobject thiz, jobject surface)
{
}

JNIEXPORT void JNICALL FN(doFrameNative)(JNIEnv *env, jobject thiz, jlong frameTimeNanos)
{
}
