/*
 * Stand-in for the USB dongle's vendor JNI library behind com.prirazo.authenticate.etarm.ArmDongle.
 * It is not the vendor's library and talks to no device: it keeps one dongle in the process's
 * memory (a fixed identity, the two PINs, 8 KiB of data, 32 bytes of share memory and a table of
 * files) so that DongleUtil can run here. Only the natives DongleUtil calls are implemented; the
 * four RSA calls hand the data back unchanged, as FileDongleUtil does.
 * The build compiles it to target/ArmDongle_x64.dll; point nm3000.dll.home at that folder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DONGLE_SUCCESS 0x00000000
#define DONGLE_INVALID_PARAMETER 0xF0000003
#define DONGLE_INCORRECT_PIN 0xF000FF00
#define DONGLE_FILE_EXIST 0xF000000E
#define DONGLE_FILE_NOT_FOUND 0xF000000F
#define DONGLE_FILE_WRITE_ERROR 0xF0000014
#define DONGLE_FAILED 0xF0000016

#define FN(name) JNICALL Java_com_prirazo_authenticate_etarm_ArmDongle_##name
#define DATA_SIZE 8192
#define SHARE_SIZE 32
#define MAX_FILES 64

typedef struct {
    int used;
    jshort id;
    jint type;
    jlong size;
    jshort readPriv;
    jshort writePriv;
    jbyte *data;
} DongleFile;

static const jbyte HID[8] = { 0x01, 0x23, 0x45, 0x67, (jbyte) 0x89, (jbyte) 0xAB, (jbyte) 0xCD, (jbyte) 0xEF };
static const jbyte BIRTHDAY[6] = { 0x21, 0x03, 0x15, 0x10, 0x30, 0x00 }; /* 2021-03-15 10:30:00 */
static char userPin[64] = "12345678";
static char adminPin[64] = "FFFFFFFFFFFFFFFF";
static jbyte data[DATA_SIZE];
static jbyte shareMemory[SHARE_SIZE];
static DongleFile files[MAX_FILES];

static void setField(JNIEnv *env, jobject obj, const char *name, const char *sig, jlong value) {
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (sig[0] == 'S') {
        (*env)->SetShortField(env, obj, fid, (jshort) value);
    } else if (sig[0] == 'I') {
        (*env)->SetIntField(env, obj, fid, (jint) value);
    } else {
        (*env)->SetLongField(env, obj, fid, value);
    }
}

static jlong getField(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
    if (sig[0] == 'S') {
        return (*env)->GetShortField(env, obj, fid);
    } else if (sig[0] == 'I') {
        return (*env)->GetIntField(env, obj, fid);
    }
    return (*env)->GetLongField(env, obj, fid);
}

static void setBytes(JNIEnv *env, jobject obj, const char *name, const jbyte *bytes, jsize len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, bytes);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[B"), arr);
}

static DongleFile *findFile(jshort id) {
    for (int i = 0; i < MAX_FILES; i++) {
        if (files[i].used && files[i].id == id) {
            return &files[i];
        }
    }
    return NULL;
}

static jint createFile(jshort id, jint type, jlong size, jshort readPriv, jshort writePriv) {
    if (findFile(id) != NULL) {
        return DONGLE_FILE_EXIST;
    }
    for (int i = 0; i < MAX_FILES; i++) {
        if (!files[i].used) {
            DongleFile f = { 1, id, type, size, readPriv, writePriv, calloc(size > 0 ? size : 1, 1) };
            files[i] = f;
            return DONGLE_SUCCESS;
        }
    }
    return DONGLE_FAILED;
}

static char *pinOf(jint flag) {
    return flag == 1 ? adminPin : userPin;
}

JNIEXPORT jint FN(getDongleInfo)(JNIEnv *env, jobject self, jobject info) {
    setField(env, info, "version", "S", 0x0102);
    setField(env, info, "type", "S", 0x01);
    setBytes(env, info, "birthday", BIRTHDAY, 6);
    setField(env, info, "agent", "J", 0x00000001);
    setField(env, info, "pid", "J", 0x1A2B3C4D);
    setField(env, info, "uid", "J", 0x5E6F7081);
    setBytes(env, info, "hid", HID, 8);
    setField(env, info, "isMother", "J", 0);
    setField(env, info, "devType", "J", 0x02);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(open)(JNIEnv *env, jobject self, jobject handle) {
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(close)(JNIEnv *env, jobject self, jint handle) {
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(exit)(JNIEnv *env, jobject self, jint handle) {
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(verifyPIN)(JNIEnv *env, jobject self, jint handle, jint flag, jstring pin, jobject remain) {
    if (pin == NULL) {
        return DONGLE_INCORRECT_PIN;
    }
    const char *s = (*env)->GetStringUTFChars(env, pin, NULL);
    jint ret = strcmp(s, pinOf(flag)) == 0 ? DONGLE_SUCCESS : DONGLE_INCORRECT_PIN;
    (*env)->ReleaseStringUTFChars(env, pin, s);
    return ret;
}

JNIEXPORT jint FN(modifyPIN)(JNIEnv *env, jobject self, jint handle, jint flag, jstring oldPin, jstring newPin,
        jint pinLength) {
    jint ret = FN(verifyPIN)(env, self, handle, flag, oldPin, NULL);
    if (ret == DONGLE_SUCCESS) {
        const char *s = (*env)->GetStringUTFChars(env, newPin, NULL);
        snprintf(pinOf(flag), sizeof(userPin), "%s", s);
        (*env)->ReleaseStringUTFChars(env, newPin, s);
    }
    return ret;
}

JNIEXPORT jint FN(readData)(JNIEnv *env, jobject self, jint handle, jbyteArray buffer, jint offset, jint length) {
    if (offset < 0 || length < 0 || offset + length > DATA_SIZE) {
        return DONGLE_INVALID_PARAMETER;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, length, data + offset);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(writeData)(JNIEnv *env, jobject self, jint handle, jbyteArray buffer, jint offset, jint length) {
    if (offset < 0 || length < 0 || offset + length > DATA_SIZE) {
        return DONGLE_INVALID_PARAMETER;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, length, data + offset);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(readShareMemory)(JNIEnv *env, jobject self, jint handle, jbyteArray buffer) {
    (*env)->SetByteArrayRegion(env, buffer, 0, SHARE_SIZE, shareMemory);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(writeShareMemory)(JNIEnv *env, jobject self, jint handle, jbyteArray buffer) {
    jsize len = (*env)->GetArrayLength(env, buffer);
    (*env)->GetByteArrayRegion(env, buffer, 0, len < SHARE_SIZE ? len : SHARE_SIZE, shareMemory);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(createDataFile)(JNIEnv *env, jobject self, jint handle, jshort id, jobject attr) {
    return createFile(id, 1, getField(env, attr, "size", "J"), (jshort) getField(env, attr, "readPriv", "S"),
            (jshort) getField(env, attr, "writePriv", "S"));
}

JNIEXPORT jint FN(createPriKeyFile)(JNIEnv *env, jobject self, jint handle, jshort id, jobject attr) {
    return createFile(id, 2, getField(env, attr, "size", "S"), 0, 0);
}

JNIEXPORT jint FN(readFile)(JNIEnv *env, jobject self, jint handle, jshort id, jbyteArray buffer, jint length) {
    DongleFile *f = findFile(id);
    if (f == NULL) {
        return DONGLE_FILE_NOT_FOUND;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, length < f->size ? length : (jint) f->size, f->data);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(writeFile)(JNIEnv *env, jobject self, jint handle, jint type, jshort id, jbyteArray buffer) {
    DongleFile *f = findFile(id);
    if (f == NULL) {
        return DONGLE_FILE_NOT_FOUND;
    }
    jsize len = (*env)->GetArrayLength(env, buffer);
    if (len > f->size) {
        return DONGLE_FILE_WRITE_ERROR;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, len, f->data);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(listDataFile)(JNIEnv *env, jobject self, jint handle, jobjectArray attrs) {
    jclass cls = (*env)->FindClass(env, "com/prirazo/authenticate/etarm/DataFileAttribute");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jsize n = 0;
    for (int i = 0; i < MAX_FILES && n < (*env)->GetArrayLength(env, attrs); i++) {
        if (files[i].used && files[i].type == 1) {
            jobject attr = (*env)->NewObject(env, cls, init);
            setField(env, attr, "fileId", "S", files[i].id);
            setField(env, attr, "size", "J", files[i].size);
            setField(env, attr, "readPriv", "S", files[i].readPriv);
            setField(env, attr, "writePriv", "S", files[i].writePriv);
            (*env)->SetObjectArrayElement(env, attrs, n++, attr);
        }
    }
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(deleteFile)(JNIEnv *env, jobject self, jint handle, jint type, jshort id) {
    DongleFile *f = findFile(id);
    if (f == NULL) {
        return DONGLE_FILE_NOT_FOUND;
    }
    free(f->data);
    f->used = 0;
    return DONGLE_SUCCESS;
}

/* Copies data into result and sets resultLen to dataLen. */
static jint copyBlock(JNIEnv *env, jobject e) {
    jclass cls = (*env)->GetObjectClass(env, e);
    jbyteArray in = (*env)->GetObjectField(env, e, (*env)->GetFieldID(env, cls, "data", "[B"));
    jbyteArray out = (*env)->GetObjectField(env, e, (*env)->GetFieldID(env, cls, "result", "[B"));
    jint len = (jint) getField(env, e, "dataLen", "I");
    if (len < 0 || len > (*env)->GetArrayLength(env, in) || len > (*env)->GetArrayLength(env, out)) {
        return DONGLE_INVALID_PARAMETER;
    }
    jbyte buf[256];
    (*env)->GetByteArrayRegion(env, in, 0, len, buf);
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    setField(env, e, "resultLen", "I", len);
    return DONGLE_SUCCESS;
}

JNIEXPORT jint FN(rsaPriEncode)(JNIEnv *env, jobject self, jint handle, jshort keyFile, jobject e) {
    return copyBlock(env, e);
}

JNIEXPORT jint FN(rsaPriDecode)(JNIEnv *env, jobject self, jint handle, jshort keyFile, jobject e) {
    return copyBlock(env, e);
}

JNIEXPORT jint FN(rsaPubEncode)(JNIEnv *env, jobject self, jint handle, jobject key, jobject e) {
    return copyBlock(env, e);
}

JNIEXPORT jint FN(rsaPubDecode)(JNIEnv *env, jobject self, jint handle, jobject key, jobject e) {
    return copyBlock(env, e);
}
