/*
 * Stand-in for the product's native library libcmobile (ETSI UPER codec and intercor logger),
 * which can't be had. On the wire each message is the JSON that Converter reads: the uper*ToJson
 * decoders hand the payload back as UTF-8 text and jsonStationToUper returns the JSON's bytes.
 * The on* callbacks take their JSON and keep nothing. The logger keeps the actions it is given
 * and hands them out once, one per line, through getEncodedLogs, then null.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define GEO(name) JNICALL Java_com_tallevio_cmobile_backend_geomessaging_JniGeomessagingListener_##name
#define LOG(name) JNICALL Java_com_tallevio_cmobile_backend_logging_JniActionSender_##name

static jstring utf8_string(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL)
        return NULL;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jbyteArray utf8_bytes(JNIEnv *env, jstring text) {
    if (text == NULL)
        return NULL;
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
    return (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* geomessaging */

JNIEXPORT void GEO(init)(JNIEnv *env, jobject self) {}

#define DECODER(name) \
    JNIEXPORT jstring GEO(name)(JNIEnv *env, jobject self, jbyteArray uper) { return utf8_string(env, uper); }
DECODER(uperCamToJson)
DECODER(uperDenmToJson)
DECODER(uperIvimToJson)
DECODER(uperMapToJson)
DECODER(uperSpatToJson)
DECODER(uperPoimToJson)

JNIEXPORT jbyteArray GEO(jsonStationToUper)(JNIEnv *env, jobject self, jstring station) {
    return utf8_bytes(env, station);
}

#define CALLBACK(name) \
    JNIEXPORT void GEO(name)(JNIEnv *env, jobject self, jstring json) {}
CALLBACK(onLocalStationUpdated)
CALLBACK(onStationAdded)
CALLBACK(onStationUpdated)
CALLBACK(onStationDeleted)
CALLBACK(onEventAdded)
CALLBACK(onEventUpdated)
CALLBACK(onEventDeleted)
CALLBACK(onIviAdded)
CALLBACK(onIviUpdated)
CALLBACK(onIviDeleted)
CALLBACK(onIntersectionAdded)
CALLBACK(onIntersectionUpdated)
CALLBACK(onIntersectionDeleted)
CALLBACK(onPoiAdded)
CALLBACK(onPoiUpdated)
CALLBACK(onPoiDeleted)

/* logger: the actions kept since the last getEncodedLogs, one per line */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *kept = NULL;
static size_t kept_length = 0;

static void keep(JNIEnv *env, jstring action) {
    const char *text = (*env)->GetStringUTFChars(env, action, NULL);
    size_t length = strlen(text);
    pthread_mutex_lock(&lock);
    kept = realloc(kept, kept_length + length + 1);
    memcpy(kept + kept_length, text, length);
    kept[kept_length + length] = '\n';
    kept_length += length + 1;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, action, text);
}

#define ACTION(name) \
    JNIEXPORT void LOG(name)(JNIEnv *env, jobject self, jstring action) { keep(env, action); }
ACTION(manageTlmAction)
ACTION(manageDenmAction)
ACTION(manageCamAction)
ACTION(managePoiAction)
ACTION(manageIviAction)

JNIEXPORT jbyteArray LOG(getEncodedLogs)(JNIEnv *env, jobject self) {
    jbyteArray logs = NULL;
    pthread_mutex_lock(&lock);
    if (kept_length > 0) {
        logs = (*env)->NewByteArray(env, (jsize) kept_length);
        (*env)->SetByteArrayRegion(env, logs, 0, (jsize) kept_length, (const jbyte *) kept);
        free(kept);
        kept = NULL;
        kept_length = 0;
    }
    pthread_mutex_unlock(&lock);
    return logs;
}

JNIEXPORT void LOG(startLogging)(JNIEnv *env, jobject self, jlong frequency) {}

JNIEXPORT void LOG(stopLogging)(JNIEnv *env, jobject self) {}

JNIEXPORT void LOG(setMinimumLoggingModelId)(JNIEnv *env, jobject self, jint tlm, jint denm, jint ivi, jint cam,
                                              jint poi) {}

JNIEXPORT jboolean LOG(changeStationId)(JNIEnv *env, jobject self, jlong stationId) {
    return JNI_TRUE;
}
