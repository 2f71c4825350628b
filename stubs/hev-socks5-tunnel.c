/*
 * Stand-in for libhev-socks5-tunnel (tun2socks), the JNI library behind
 * com.belvetec.ang.service.TProxyService. Plain: it checks its config file and the TUN
 * descriptor and keeps the tunnel's state, but forwards no packets.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>

static int tun_fd = -1;

static void throw_state(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStartService(JNIEnv *env, jclass cls, jstring config_path, jint fd)
{
    const char *path = (*env)->GetStringUTFChars(env, config_path, NULL);
    FILE *config = path != NULL ? fopen(path, "r") : NULL;
    if (path != NULL)
        (*env)->ReleaseStringUTFChars(env, config_path, path);
    if (config == NULL) {
        throw_state(env, "cannot read config file");
        return;
    }
    fclose(config);
    if (fd < 0 || fcntl(fd, F_GETFD) == -1) {
        throw_state(env, "tun descriptor is not open");
        return;
    }
    tun_fd = fd;
}

JNIEXPORT void JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyStopService(JNIEnv *env, jclass cls)
{
    tun_fd = -1;
}

/* tx packets, tx bytes, rx packets, rx bytes: nothing is forwarded, so all stay 0 */
JNIEXPORT jlongArray JNICALL
Java_com_belvetec_ang_service_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls)
{
    if (tun_fd < 0)
        return NULL;
    return (*env)->NewLongArray(env, 4);
}
