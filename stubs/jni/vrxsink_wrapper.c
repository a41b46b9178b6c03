/*
 * Stand-in for libvrxsink_wrapper.so, the sink agent behind com.brileno.netplaytv.vrxsink
 * through which the matrix-manager server commands this box. It is a plain stand-in, not
 * the real agent: it listens on TCP (VRXSINK_ADDR, default 127.0.0.1, and VRXSINK_PORT,
 * default 9093), passes each '\r'-ended command to vrxsink.exec_command and writes the
 * answer back. Box hardware calls are only logged, and its licence check refuses every answer.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

struct sink {
    char *intpath, *mac, *ip, *prod;
    int started, running, stop;
    int lfd, cfd;               /* listening and client socket, -1 when none */
    pthread_mutex_t lock;       /* guards cfd, stop, the strings and socket writes */
    pthread_t thr;
    JavaVM *vm;
    jobject obj;                /* global ref, kept while the agent runs */
    jmethodID exec;
};

#define FN(name) Java_com_brileno_netplaytv_vrxsink_##name

static struct sink *obj(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    (*env)->DeleteLocalRef(env, cls);
    return fid ? (struct sink *)(intptr_t)(*env)->GetLongField(env, thiz, fid) : NULL;
}

/* Writes to the connected client, if any; the caller holds s->lock. */
static void write_locked(struct sink *s, const char *p, size_t n)
{
    while (s->cfd >= 0 && n > 0) {
        ssize_t w = send(s->cfd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR)
            continue;
        if (w <= 0)
            break;
        p += w;
        n -= w;
    }
}

static void run_command(JNIEnv *env, struct sink *s, const char *cmd)
{
    jstring js = (*env)->NewStringUTF(env, cmd);
    jstring r = js ? (*env)->CallObjectMethod(env, s->obj, s->exec, js) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    } else if (r != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, r, NULL);
        if (c != NULL) {
            pthread_mutex_lock(&s->lock);
            write_locked(s, c, (size_t)(*env)->GetStringUTFLength(env, r));
            pthread_mutex_unlock(&s->lock);
            (*env)->ReleaseStringUTFChars(env, r, c);
        }
    }
    (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, js);
}

/* Serves one client at a time until Close() shuts the listening socket. */
static void *agent(void *arg)
{
    struct sink *s = arg;
    JNIEnv *env;
    char buf[4096], *cmd = NULL;
    size_t len = 0, cap = 0;

    if ((*s->vm)->AttachCurrentThread(s->vm, (void **)&env, NULL) != JNI_OK) {
        fprintf(stderr, "vrxsink stand-in: cannot attach the agent thread\n");
        return NULL;
    }
    for (;;) {
        int c = accept(s->lfd, NULL, NULL), stop;
        ssize_t n;

        pthread_mutex_lock(&s->lock);
        stop = s->stop;
        if (c >= 0 && !stop)
            s->cfd = c;
        pthread_mutex_unlock(&s->lock);
        if (stop) {
            if (c >= 0)
                close(c);
            break;
        }
        if (c < 0) {
            if (errno == EINTR || errno == ECONNABORTED)
                continue;
            perror("vrxsink stand-in: accept");
            break;
        }
        len = 0;
        while ((n = recv(c, buf, sizeof buf, 0)) > 0 || (n < 0 && errno == EINTR)) {
            ssize_t i;
            for (i = 0; i < n; i++) {
                if (buf[i] == '\n')
                    continue;
                if (buf[i] == '\r') {
                    if (len > 0) {
                        cmd[len] = '\0';
                        run_command(env, s, cmd);
                    }
                    len = 0;
                    continue;
                }
                if (len + 1 >= cap) {
                    char *m = realloc(cmd, cap ? cap * 2 : 256);
                    if (m == NULL)
                        continue;
                    cmd = m;
                    cap = cap ? cap * 2 : 256;
                }
                cmd[len++] = buf[i];
            }
        }
        pthread_mutex_lock(&s->lock);
        s->cfd = -1;
        pthread_mutex_unlock(&s->lock);
        close(c);
    }
    free(cmd);
    s->started = 0;
    (*s->vm)->DetachCurrentThread(s->vm);
    return NULL;
}

static void sink_close(JNIEnv *env, struct sink *s)
{
    if (!s->running)
        return;
    pthread_mutex_lock(&s->lock);
    s->stop = 1;
    if (s->cfd >= 0)
        shutdown(s->cfd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    shutdown(s->lfd, SHUT_RDWR);
    pthread_join(s->thr, NULL);
    close(s->lfd);
    s->lfd = -1;
    (*env)->DeleteGlobalRef(env, s->obj);
    s->obj = NULL;
    s->running = 0;
    s->started = 0;
}

static void store(JNIEnv *env, struct sink *s, char **dst, jstring v)
{
    const char *c = v ? (*env)->GetStringUTFChars(env, v, NULL) : NULL;
    char *copy = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, v, c);
    pthread_mutex_lock(&s->lock);
    free(*dst);
    *dst = copy;
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jlong JNICALL FN(NewObj)(JNIEnv *env, jobject thiz)
{
    struct sink *s = calloc(1, sizeof *s);
    if (s == NULL)
        return 0;
    s->lfd = s->cfd = -1;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong)(intptr_t)s;
}

/* A running agent is closed first. */
JNIEXPORT void JNICALL FN(KillObj)(JNIEnv *env, jobject thiz, jlong h)
{
    struct sink *s = (struct sink *)(intptr_t)h;
    if (s == NULL)
        return;
    sink_close(env, s);
    free(s->intpath);
    free(s->mac);
    free(s->ip);
    free(s->prod);
    pthread_mutex_destroy(&s->lock);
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

#define SETSTR(name, field) \
    JNIEXPORT void JNICALL FN(Set_1##name)(JNIEnv *env, jobject thiz, jstring v) \
    { struct sink *s = obj(env, thiz); if (s) store(env, s, &s->field, v); }

SETSTR(intpath, intpath)
SETSTR(mac, mac)
SETSTR(ip, ip)
SETSTR(prod, prod)

/* Box hardware: only logged. */
#define HW(jname, label) \
    JNIEXPORT void JNICALL FN(jname)(JNIEnv *env, jobject thiz, jint v) \
    { if (obj(env, thiz)) fprintf(stderr, "vrxsink stand-in: " label " %d\n", (int)v); }

HW(Enable_1watchdog, "Enable_watchdog")
HW(Send_1CEC, "Send_CEC")
HW(Set_1led, "Set_led")

JNIEXPORT void JNICALL FN(Open)(JNIEnv *env, jobject thiz)
{
    struct sink *s = obj(env, thiz);
    const char *addr = getenv("VRXSINK_ADDR"), *ps = getenv("VRXSINK_PORT");
    int port = ps ? atoi(ps) : 9093, fd, one = 1;
    struct sockaddr_in sa;
    jclass cls;

    if (s == NULL || s->running)
        return;
    if (addr == NULL)
        addr = "127.0.0.1";
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons((uint16_t)port);
    if (port <= 0 || port > 65535 || inet_pton(AF_INET, addr, &sa.sin_addr) != 1) {
        fprintf(stderr, "vrxsink stand-in: bad address %s:%s\n", addr, ps ? ps : "9093");
        return;
    }
    fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0
            || bind(fd, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(fd, 1) < 0) {
        fprintf(stderr, "vrxsink stand-in: cannot listen on %s:%d: %s\n", addr, port, strerror(errno));
        if (fd >= 0)
            close(fd);
        return;
    }
    /* Looked up here, on a Java thread, for use on the agent thread. */
    cls = (*env)->GetObjectClass(env, thiz);
    s->exec = (*env)->GetMethodID(env, cls, "exec_command", "(Ljava/lang/String;)Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (s->exec == NULL || (*env)->GetJavaVM(env, &s->vm) != JNI_OK) {
        close(fd);
        return;
    }
    s->obj = (*env)->NewGlobalRef(env, thiz);
    s->lfd = fd;
    s->stop = 0;
    s->started = 1;
    s->running = 1;
    if (pthread_create(&s->thr, NULL, agent, s) != 0) {
        fprintf(stderr, "vrxsink stand-in: cannot start the agent thread\n");
        close(fd);
        s->lfd = -1;
        (*env)->DeleteGlobalRef(env, s->obj);
        s->obj = NULL;
        s->started = 0;
        s->running = 0;
    }
}

/* Harmless when not open or called twice. */
JNIEXPORT void JNICALL FN(Close)(JNIEnv *env, jobject thiz)
{
    struct sink *s = obj(env, thiz);
    if (s)
        sink_close(env, s);
}

JNIEXPORT jint JNICALL FN(Get_1started)(JNIEnv *env, jobject thiz)
{
    struct sink *s = obj(env, thiz);
    return s ? s->started : 0;
}

JNIEXPORT void JNICALL FN(WriteSink)(JNIEnv *env, jobject thiz, jstring data)
{
    struct sink *s = obj(env, thiz);
    const char *c;

    if (s == NULL || data == NULL)
        return;
    c = (*env)->GetStringUTFChars(env, data, NULL);
    if (c == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    write_locked(s, c, (size_t)(*env)->GetStringUTFLength(env, data));
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, data, c);
}

/* Sends "<prod> <mac> <ip>\r" to the connected client, if any. */
JNIEXPORT void JNICALL FN(SendID)(JNIEnv *env, jobject thiz)
{
    struct sink *s = obj(env, thiz);
    const char *prod, *mac, *ip;
    char *line;
    int n;

    if (s == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    prod = s->prod ? s->prod : "";
    mac = s->mac ? s->mac : "";
    ip = s->ip ? s->ip : "";
    n = snprintf(NULL, 0, "%s %s %s\r", prod, mac, ip);
    line = malloc(n + 1);
    if (line != NULL) {
        snprintf(line, n + 1, "%s %s %s\r", prod, mac, ip);
        write_locked(s, line, n);
        free(line);
    }
    pthread_mutex_unlock(&s->lock);
}
