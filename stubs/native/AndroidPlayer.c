// Stand-in for libAndroidPlayer (the app's native renderer and audio engine, C++ in the real app, not available
// here): it implements every external fun of the app's Kotlin files and prints one line per call, with its
// arguments, through java.lang.System.out: "[AndroidPlayer] name(arg, arg, ...)". Strings are printed as they are
// (line breaks as \n), byte arrays as [90 3C 64] (hex), boolean arrays as [true, false], string arrays and
// MIDIDevice arrays through java.util.Arrays.toString, MIDIOutConnection arrays as the list of their getName().
// It keeps the PlayerViewManager that setEventCallback registered and answers each dispatchAction(name) by calling
// its onEvent with {"type":"<name>","data":{}}.

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ====== Growing text buffer ====== */

typedef struct {
    char *data;
    size_t length;
    size_t capacity;
} Text;

static void text_reserve(Text *text, size_t extra) {
    if (text->length + extra + 1 <= text->capacity) return;
    size_t capacity = text->capacity ? text->capacity : 128;
    while (text->length + extra + 1 > capacity) capacity *= 2;
    char *data = realloc(text->data, capacity);
    if (!data) abort();
    text->data = data;
    text->capacity = capacity;
}

static void text_append(Text *text, const char *chars, size_t count) {
    text_reserve(text, count);
    memcpy(text->data + text->length, chars, count);
    text->length += count;
    text->data[text->length] = '\0';
}

static void text_add(Text *text, const char *chars) {
    text_append(text, chars, strlen(chars));
}

static void text_format(Text *text, const char *format, ...) {
    va_list args;
    va_start(args, format);
    va_list copy;
    va_copy(copy, args);
    int count = vsnprintf(NULL, 0, format, copy);
    va_end(copy);
    if (count > 0) {
        text_reserve(text, (size_t) count);
        vsnprintf(text->data + text->length, (size_t) count + 1, format, args);
        text->length += (size_t) count;
    }
    va_end(args);
}

/* Appends a Java string as modified UTF-8; line breaks become \n and \r so that the line stays one line. */
static void text_add_jstring(JNIEnv *env, Text *text, jstring string) {
    if (string == NULL) {
        text_add(text, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    if (chars == NULL) return;
    for (const char *c = chars; *c; c++) {
        if (*c == '\n') text_add(text, "\\n");
        else if (*c == '\r') text_add(text, "\\r");
        else text_append(text, c, 1);
    }
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

static void text_add_bytes(JNIEnv *env, Text *text, jbyteArray array) {
    if (array == NULL) {
        text_add(text, "null");
        return;
    }
    jsize count = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    text_add(text, "[");
    for (jsize i = 0; i < count; i++) {
        text_format(text, i == 0 ? "%02X" : " %02X", (unsigned char) bytes[i]);
    }
    text_add(text, "]");
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
}

static void text_add_booleans(JNIEnv *env, Text *text, jbooleanArray array) {
    if (array == NULL) {
        text_add(text, "null");
        return;
    }
    jsize count = (*env)->GetArrayLength(env, array);
    jboolean *values = (*env)->GetBooleanArrayElements(env, array, NULL);
    text_add(text, "[");
    for (jsize i = 0; i < count; i++) {
        if (i > 0) text_add(text, ", ");
        text_add(text, values[i] ? "true" : "false");
    }
    text_add(text, "]");
    (*env)->ReleaseBooleanArrayElements(env, array, values, JNI_ABORT);
}

/* Appends String.valueOf(object). */
static void text_add_object(JNIEnv *env, Text *text, jobject object) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, stringClass, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring string = (jstring) (*env)->CallStaticObjectMethod(env, stringClass, valueOf, object);
    if ((*env)->ExceptionCheck(env)) return;
    text_add_jstring(env, text, string);
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, stringClass);
}

/* Appends java.util.Arrays.toString(array). */
static void text_add_object_array(JNIEnv *env, Text *text, jobjectArray array) {
    jclass arraysClass = (*env)->FindClass(env, "java/util/Arrays");
    jmethodID toString = (*env)->GetStaticMethodID(env, arraysClass, "toString", "([Ljava/lang/Object;)Ljava/lang/String;");
    jstring string = (jstring) (*env)->CallStaticObjectMethod(env, arraysClass, toString, array);
    if ((*env)->ExceptionCheck(env)) return;
    text_add_jstring(env, text, string);
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, arraysClass);
}

/* Appends [name, name, ...] from each element's getName(). */
static void text_add_names(JNIEnv *env, Text *text, jobjectArray array) {
    if (array == NULL) {
        text_add(text, "null");
        return;
    }
    jsize count = (*env)->GetArrayLength(env, array);
    text_add(text, "[");
    for (jsize i = 0; i < count; i++) {
        if (i > 0) text_add(text, ", ");
        jobject element = (*env)->GetObjectArrayElement(env, array, i);
        if (element == NULL) {
            text_add(text, "null");
            continue;
        }
        jclass elementClass = (*env)->GetObjectClass(env, element);
        jmethodID getName = (*env)->GetMethodID(env, elementClass, "getName", "()Ljava/lang/String;");
        if (getName == NULL) return;
        jstring name = (jstring) (*env)->CallObjectMethod(env, element, getName);
        if ((*env)->ExceptionCheck(env)) return;
        text_add_jstring(env, text, name);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, elementClass);
        (*env)->DeleteLocalRef(env, element);
    }
    text_add(text, "]");
}

/* ====== Printing ====== */

static void line_start(Text *text, const char *function) {
    text->data = NULL;
    text->length = 0;
    text->capacity = 0;
    text_add(text, "[AndroidPlayer] ");
    text_add(text, function);
    text_add(text, "(");
}

/* Closes the line, prints it with System.out.println and frees it. */
static void line_print(JNIEnv *env, Text *text) {
    text_add(text, ")");
    if (!(*env)->ExceptionCheck(env)) {
        jclass systemClass = (*env)->FindClass(env, "java/lang/System");
        jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
        jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
        jclass printStreamClass = (*env)->GetObjectClass(env, out);
        jmethodID println = (*env)->GetMethodID(env, printStreamClass, "println", "(Ljava/lang/String;)V");
        jstring line = (*env)->NewStringUTF(env, text->data);
        if (line != NULL) {
            (*env)->CallVoidMethod(env, out, println, line);
            (*env)->DeleteLocalRef(env, line);
        }
        (*env)->DeleteLocalRef(env, printStreamClass);
        (*env)->DeleteLocalRef(env, out);
        (*env)->DeleteLocalRef(env, systemClass);
    }
    free(text->data);
    text->data = NULL;
}

#define SEPARATOR(text) text_add(text, ", ")

/* ====== com.solnolio.app.PlayerViewManager ====== */

static pthread_mutex_t eventCallbackLock = PTHREAD_MUTEX_INITIALIZER;
static jobject eventCallback = NULL; /* global ref to the PlayerViewManager that setEventCallback registered */

JNIEXPORT void JNICALL
Java_com_solnolio_app_PlayerViewManager_setEventCallback(JNIEnv *env, jobject thiz) {
    Text text;
    line_start(&text, "setEventCallback");
    line_print(env, &text);

    jobject manager = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&eventCallbackLock);
    jobject previous = eventCallback;
    eventCallback = manager;
    pthread_mutex_unlock(&eventCallbackLock);
    if (previous != NULL) (*env)->DeleteGlobalRef(env, previous);
}

JNIEXPORT void JNICALL
Java_com_solnolio_app_PlayerViewManager_onData(JNIEnv *env, jobject thiz, jstring data) {
    Text text;
    line_start(&text, "onData");
    text_add_jstring(env, &text, data);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_app_PlayerViewManager_dispatchAction(JNIEnv *env, jobject thiz, jstring name) {
    Text text;
    line_start(&text, "dispatchAction");
    text_add_jstring(env, &text, name);
    line_print(env, &text);
    if ((*env)->ExceptionCheck(env) || name == NULL) return;

    pthread_mutex_lock(&eventCallbackLock);
    jobject manager = eventCallback != NULL ? (*env)->NewLocalRef(env, eventCallback) : NULL;
    pthread_mutex_unlock(&eventCallbackLock);
    if (manager == NULL) return;

    /* {"type":"<name>","data":{}} with the name escaped as a JSON string */
    Text json = {NULL, 0, 0};
    text_add(&json, "{\"type\":\"");
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    for (const unsigned char *c = (const unsigned char *) chars; *c; c++) {
        if (*c == '"') text_add(&json, "\\\"");
        else if (*c == '\\') text_add(&json, "\\\\");
        else if (*c < 0x20) text_format(&json, "\\u%04x", *c);
        else text_append(&json, (const char *) c, 1);
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
    text_add(&json, "\",\"data\":{}}");

    jclass managerClass = (*env)->GetObjectClass(env, manager);
    jmethodID onEvent = (*env)->GetMethodID(env, managerClass, "onEvent", "(Ljava/lang/String;)V");
    jstring event = (*env)->NewStringUTF(env, json.data);
    free(json.data);
    if (onEvent != NULL && event != NULL) {
        /* An exception thrown by onEvent stays pending and reaches the caller of dispatchAction. */
        (*env)->CallVoidMethod(env, manager, onEvent, event);
    }
    if (event != NULL) (*env)->DeleteLocalRef(env, event);
    (*env)->DeleteLocalRef(env, managerClass);
    (*env)->DeleteLocalRef(env, manager);
}

/* ====== com.solnolio.player.SFZDownloader ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_player_SFZDownloader_nativeReportMidiSoundFontDownloadError(JNIEnv *env, jobject thiz, jstring errorMessage) {
    Text text;
    line_start(&text, "nativeReportMidiSoundFontDownloadError");
    text_add_jstring(env, &text, errorMessage);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_player_SFZDownloader_nativeSetMidiSoundFontPath(JNIEnv *env, jobject thiz, jstring sfzFilePath) {
    Text text;
    line_start(&text, "nativeSetMidiSoundFontPath");
    text_add_jstring(env, &text, sfzFilePath);
    line_print(env, &text);
}

/* ====== com.solnolio.notedetection.permissions.RecordAudioPermission (file-level, static) ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_permissions_RecordAudioPermission_onRequestPermissionsResult(
        JNIEnv *env, jclass clazz, jint requestCode, jobjectArray permissions, jbooleanArray grantResults) {
    Text text;
    line_start(&text, "onRequestPermissionsResult");
    text_format(&text, "%d", (int) requestCode);
    SEPARATOR(&text);
    text_add_object_array(env, &text, permissions);
    SEPARATOR(&text);
    text_add_booleans(env, &text, grantResults);
    line_print(env, &text);
}

/* ====== com.solnolio.notedetection.Audio.AudioDeviceListener ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_Audio_AudioDeviceListener_audioDeviceChanged(JNIEnv *env, jobject thiz, jlong userContext) {
    Text text;
    line_start(&text, "audioDeviceChanged");
    text_format(&text, "%lld", (long long) userContext);
    line_print(env, &text);
}

/* ====== com.solnolio.notedetection.midi.MIDIEngine ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_MIDIEngine_nativeMidiDeviceCallback(JNIEnv *env, jobject thiz, jobjectArray midiDevices) {
    Text text;
    line_start(&text, "nativeMidiDeviceCallback");
    text_add_object_array(env, &text, midiDevices);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_MIDIEngine_nativeMidiMessageCallback(
        JNIEnv *env, jobject thiz, jbyteArray midiData, jlong timestampNanos, jint deviceID) {
    Text text;
    line_start(&text, "nativeMidiMessageCallback");
    text_add_bytes(env, &text, midiData);
    SEPARATOR(&text);
    text_format(&text, "%lld, %d", (long long) timestampNanos, (int) deviceID);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_MIDIEngine_nativeMidiOutConnectionsChangedCallback(
        JNIEnv *env, jobject thiz, jobjectArray midiOutConnections) {
    Text text;
    line_start(&text, "nativeMidiOutConnectionsChangedCallback");
    text_add_names(env, &text, midiOutConnections);
    line_print(env, &text);
}

/* ====== com.solnolio.notedetection.midi.AMidiDeviceDiscovery ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_AMidiDeviceDiscovery_nativeOnDeviceOpened(
        JNIEnv *env, jobject thiz, jobject device, jint deviceId, jstring deviceName, jstring manufacturer,
        jboolean isBluetooth, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnDeviceOpened");
    text_add_object(env, &text, device);
    text_format(&text, ", %d, ", (int) deviceId);
    text_add_jstring(env, &text, deviceName);
    SEPARATOR(&text);
    text_add_jstring(env, &text, manufacturer);
    text_format(&text, ", %s, %lld", isBluetooth ? "true" : "false", (long long) userContext);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_AMidiDeviceDiscovery_nativeOnDeviceRemoved(
        JNIEnv *env, jobject thiz, jint deviceId, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnDeviceRemoved");
    text_format(&text, "%d, %lld", (int) deviceId, (long long) userContext);
    line_print(env, &text);
}

/* ====== com.solnolio.notedetection.midi.BluetoothMidiManager ====== */

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_BluetoothMidiManager_nativeOnBluetoothDeviceFound(
        JNIEnv *env, jobject thiz, jstring name, jstring address, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnBluetoothDeviceFound");
    text_add_jstring(env, &text, name);
    SEPARATOR(&text);
    text_add_jstring(env, &text, address);
    text_format(&text, ", %lld", (long long) userContext);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_BluetoothMidiManager_nativeOnBluetoothScanStateChanged(
        JNIEnv *env, jobject thiz, jboolean isScanning, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnBluetoothScanStateChanged");
    text_format(&text, "%s, %lld", isScanning ? "true" : "false", (long long) userContext);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_BluetoothMidiManager_nativeOnBluetoothMidiData(
        JNIEnv *env, jobject thiz, jstring address, jbyteArray midiData, jlong timestamp, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnBluetoothMidiData");
    text_add_jstring(env, &text, address);
    SEPARATOR(&text);
    text_add_bytes(env, &text, midiData);
    text_format(&text, ", %lld, %lld", (long long) timestamp, (long long) userContext);
    line_print(env, &text);
}

JNIEXPORT void JNICALL
Java_com_solnolio_notedetection_midi_BluetoothMidiManager_nativeOnBluetoothConnectionStateChanged(
        JNIEnv *env, jobject thiz, jstring address, jint state, jlong userContext) {
    Text text;
    line_start(&text, "nativeOnBluetoothConnectionStateChanged");
    text_add_jstring(env, &text, address);
    text_format(&text, ", %d, %lld", (int) state, (long long) userContext);
    line_print(env, &text);
}
