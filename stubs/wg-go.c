/*
 * Stand-in for libwg-go, the native part of com.wireguard.android.backend.GoBackend (the
 * WireGuard Go implementation). Plain: it checks the TUN descriptor and the settings, keeps each
 * tunnel's settings under a handle and owns the descriptor until turned off; no packets move.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_TUNNELS 8

static struct tunnel {
    int used, tun_fd, sock4, sock6;
    char *settings;
} tunnels[MAX_TUNNELS];

static struct tunnel *find(jint handle)
{
    return handle >= 0 && handle < MAX_TUNNELS && tunnels[handle].used ? &tunnels[handle] : NULL;
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgTurnOn(JNIEnv *env, jclass cls, jstring name, jint tun_fd, jstring settings)
{
    if (tun_fd < 0 || fcntl(tun_fd, F_GETFD) == -1)
        return -1;
    const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
    if (text == NULL)
        return -1;
    int handle = -1;
    if (strncmp(text, "private_key=", 12) == 0 || strstr(text, "\nprivate_key=") != NULL) {
        for (int i = 0; i < MAX_TUNNELS; i++) {
            if (!tunnels[i].used) {
                tunnels[i] = (struct tunnel){ 1, tun_fd, socket(AF_INET, SOCK_DGRAM, 0),
                                              socket(AF_INET6, SOCK_DGRAM, 0), strdup(text) };
                handle = i;
                break;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, settings, text);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_wireguard_android_backend_GoBackend_wgTurnOff(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    if (t == NULL)
        return;
    close(t->tun_fd);
    if (t->sock4 >= 0)
        close(t->sock4);
    if (t->sock6 >= 0)
        close(t->sock6);
    free(t->settings);
    *t = (struct tunnel){ 0 };
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetSocketV4(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t != NULL ? t->sock4 : -1;
}

JNIEXPORT jint JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetSocketV6(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t != NULL ? t->sock6 : -1;
}

JNIEXPORT jstring JNICALL
Java_com_wireguard_android_backend_GoBackend_wgGetConfig(JNIEnv *env, jclass cls, jint handle)
{
    struct tunnel *t = find(handle);
    return t != NULL ? (*env)->NewStringUTF(env, t->settings) : NULL;
}

JNIEXPORT jstring JNICALL
Java_com_wireguard_android_backend_GoBackend_wgVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in");
}
