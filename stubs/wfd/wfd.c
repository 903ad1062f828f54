/*
 * Stand-in for the phone's native WFD sink library "wfd" behind com.dortenia.miracastplayer.wfdsink.
 * It only keeps the control connection to the source: startSink opens a TCP connection to the
 * source's control port, waitSink blocks until the source closes it or stopSink is called, and
 * sendUIBC writes UIBC packets to it. No RTSP session, decoding or local stream is made here.
 * queryWfdType reads the Java system property wfd.type (2, its own sink, when unset), and
 * queryUIBC reports a 1920x1080 stream once connected.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int sinkFd = -1;

JNIEXPORT void JNICALL Java_com_dortenia_miracastplayer_wfdsink_startSink(JNIEnv *env, jobject self, jstring ip, jint port)
{
    const char *addr = (*env)->GetStringUTFChars(env, ip, NULL);
    struct sockaddr_in source = { .sin_family = AF_INET, .sin_port = htons(port) };
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (inet_pton(AF_INET, addr, &source.sin_addr) == 1
            && connect(fd, (struct sockaddr *)&source, sizeof(source)) == 0)
        sinkFd = fd;
    else
        close(fd);
    (*env)->ReleaseStringUTFChars(env, ip, addr);
}

JNIEXPORT void JNICALL Java_com_dortenia_miracastplayer_wfdsink_waitSink(JNIEnv *env, jobject self)
{
    char buf[512];
    int fd = sinkFd;
    if (fd < 0)
        return;
    while (recv(fd, buf, sizeof(buf), 0) > 0)
        ;
    if (sinkFd == fd)
        sinkFd = -1;
    close(fd);
}

JNIEXPORT void JNICALL Java_com_dortenia_miracastplayer_wfdsink_stopSink(JNIEnv *env, jobject self, jint stopUI)
{
    /* wakes waitSink, which closes the connection */
    int fd = sinkFd;
    sinkFd = -1;
    if (fd >= 0)
        shutdown(fd, SHUT_RDWR);
}

JNIEXPORT jint JNICALL Java_com_dortenia_miracastplayer_wfdsink_queryWfdType(JNIEnv *env, jobject self)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "wfd.type"));
    if (value == NULL)
        return 2;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    jint type = atoi(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return type;
}

JNIEXPORT jint JNICALL Java_com_dortenia_miracastplayer_wfdsink_queryUIBC(JNIEnv *env, jclass cls)
{
    return sinkFd < 0 ? -1 : (1920 << 16) | 1080;
}

JNIEXPORT void JNICALL Java_com_dortenia_miracastplayer_wfdsink_sendUIBC(JNIEnv *env, jclass cls, jbyteArray packet, jint n)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, packet, NULL);
    if (sinkFd >= 0)
        send(sinkFd, bytes, n, MSG_NOSIGNAL);
    (*env)->ReleaseByteArrayElements(env, packet, bytes, JNI_ABORT);
}
