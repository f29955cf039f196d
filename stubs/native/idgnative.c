/*
 * Stand-in for the vendor's native vision libraries (card check, face / 3D face processing and
 * the vision core), which can't be had. It implements every native method the app declares and
 * computes its answers from the input: the bitmap's pixels, the frames seen, the values given.
 * Codes are those of ai.icenter.face3d.native_lib.Utils.ValidationResult. It is no real card or
 * face model: an "object" is the region of the frame whose brightness differs from the frame's
 * border.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "ai_icenter_face3d_native_lib_CardWrapper.h"
#include "ai_icenter_face3d_native_lib_Face3DWrapper.h"
#include "ai_icenter_face3d_native_lib_Utils.h"
#include "com_telviren_innovation_ai_cv_Common.h"
#include "com_telviren_innovation_ai_cv_Core.h"
#include "com_telviren_innovation_ai_cv_FaceDetection.h"
#include "com_telviren_innovation_ai_cv_FaceTracking.h"

enum {
    INVALID = -1, NO_FACE = 0, FIT = 1, TOO_FAR = 2, TOO_NEAR = 3, TIME_EXCEED = 4,
    AWAY_FROM_LEFT = 6, AWAY_FROM_TOP = 7, AWAY_FROM_RIGHT = 8, AWAY_FROM_BOTTOM = 9,
    TRACKED = 18, CARD_VALID = 20, NO_CARD = 21, CARD_BRIGHT = 22, CARD_LEFT = 23, CARD_TOP = 24,
    CARD_RIGHT = 25, CARD_BOTTOM = 26, CARD_NEAR = 28, CARD_FAR = 29, CARD_TILT = 30,
    CARD_FLIPPING = 31, CARD_FLIPPING_TIMEOUT = 32, CARD_FLIPPING_DONE = 33
};

#define VERSION "idgnative-standin 1.0"

/* What one frame shows: the object's bounding box as fractions of the frame, and its brightness. */
typedef struct {
    int found;
    double area;      /* bounding box area / frame area */
    double fill;      /* object pixels / bounding box area */
    double cx, cy;    /* bounding box centre, 0..1 */
    double luma;      /* mean brightness of the object, 0..255 */
} Frame;

typedef struct {
    double reference;  /* card flipping: brightness of the side first seen, <0 when none */
    int flipFrames;
} CardState;

typedef struct {
    int timeLimit, framesPerFace;
    double started;
    int frames, fitFrames, captures;
    double sumLuma, sumCx, sumCy, sumArea;
} FaceState;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int luma_of(jint argb) {
    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
    return (299 * r + 587 * g + 114 * b) / 1000;
}

/* Finds the object in w*h ARGB pixels. */
static Frame analyse(const jint *px, int w, int h) {
    Frame f = {0, 0, 0, 0, 0, 0};
    if (w <= 2 || h <= 2) return f;
    int ring = (w < h ? w : h) / 20;
    if (ring < 1) ring = 1;
    double border = 0;
    long borderCount = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (x < ring || y < ring || x >= w - ring || y >= h - ring) {
                border += luma_of(px[y * w + x]);
                borderCount++;
            }
        }
    }
    border /= borderCount;
    int minX = w, minY = h, maxX = -1, maxY = -1;
    long count = 0;
    double sum = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int l = luma_of(px[y * w + x]);
            if (fabs(l - border) > 40) {
                count++;
                sum += l;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
    }
    if (count < (long) w * h / 50) return f;
    double boxW = maxX - minX + 1, boxH = maxY - minY + 1;
    f.found = 1;
    f.area = boxW * boxH / ((double) w * h);
    f.fill = count / (boxW * boxH);
    f.cx = (minX + boxW / 2) / w;
    f.cy = (minY + boxH / 2) / h;
    f.luma = sum / count;
    return f;
}

/* Reads a android.graphics.Bitmap's pixels through its Java methods. */
static Frame analyse_bitmap(JNIEnv *env, jobject bitmap) {
    Frame none = {0, 0, 0, 0, 0, 0};
    if (bitmap == NULL) return none;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return none;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return none;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    Frame f = analyse(px, w, h);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
    return f;
}

/* The side the object is off to, or 0 when it is within `tolerance` of the centre. */
static int off_centre(const Frame *f, double tolerance, int left, int top, int right, int bottom) {
    double dx = f->cx - 0.5, dy = f->cy - 0.5;
    if (fabs(dx) <= tolerance && fabs(dy) <= tolerance) return 0;
    if (fabs(dx) >= fabs(dy)) return dx < 0 ? left : right;
    return dy < 0 ? top : bottom;
}

/* ---- ai.icenter.face3d.native_lib.CardWrapper ---- */

JNIEXPORT jlong JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_init(JNIEnv *env, jclass c, jobject context) {
    CardState *s = calloc(1, sizeof(CardState));
    s->reference = -1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validateV2(JNIEnv *env, jclass c, jlong ptr, jobject bitmap, jobject config) {
    if (ptr == 0) return INVALID;
    Frame f = analyse_bitmap(env, bitmap);
    if (!f.found) return NO_CARD;
    if (f.luma > 240) return CARD_BRIGHT;
    if (f.area < 0.15) return CARD_FAR;
    if (f.area > 0.92) return CARD_NEAR;
    int side = off_centre(&f, 0.12, CARD_LEFT, CARD_TOP, CARD_RIGHT, CARD_BOTTOM);
    if (side) return side;
    if (f.fill < 0.6) return CARD_TILT;
    return CARD_VALID;
}

JNIEXPORT jboolean JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validate(JNIEnv *env, jclass c, jlong ptr, jobject bitmap, jobject config) {
    return Java_ai_icenter_face3d_native_1lib_CardWrapper_validateV2(env, c, ptr, bitmap, config) == CARD_VALID;
}

JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_validateCardFlipping(JNIEnv *env, jclass c, jlong ptr, jobject bitmap) {
    if (ptr == 0) return INVALID;
    CardState *s = (CardState *) (intptr_t) ptr;
    Frame f = analyse_bitmap(env, bitmap);
    if (!f.found) return NO_CARD;
    if (s->reference < 0) {
        s->reference = f.luma;
        s->flipFrames = 0;
        return CARD_FLIPPING;
    }
    if (fabs(f.luma - s->reference) > 30) {
        s->reference = -1;
        return CARD_FLIPPING_DONE;
    }
    return ++s->flipFrames > 150 ? CARD_FLIPPING_TIMEOUT : CARD_FLIPPING;
}

JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_CardWrapper_deInit(JNIEnv *env, jclass c, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

/* ---- ai.icenter.face3d.native_lib.Face3DWrapper ---- */

static int int_field(JNIEnv *env, jobject obj, const char *name, int fallback) {
    if (obj == NULL) return fallback;
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return fallback;
    }
    return (*env)->GetIntField(env, obj, id);
}

JNIEXPORT jlong JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_init(JNIEnv *env, jclass c, jobject context, jobject config) {
    FaceState *s = calloc(1, sizeof(FaceState));
    s->timeLimit = int_field(env, config, "timeLimit", 10);
    s->framesPerFace = int_field(env, config, "framesPerFaceLimit", 5);
    s->started = now_seconds();
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_process(JNIEnv *env, jclass c, jlong ptr, jobject bitmap) {
    if (ptr == 0) return INVALID;
    FaceState *s = (FaceState *) (intptr_t) ptr;
    s->frames++;
    if (now_seconds() - s->started > s->timeLimit) return TIME_EXCEED;
    Frame f = analyse_bitmap(env, bitmap);
    if (!f.found) return NO_FACE;
    if (f.area < 0.08) return TOO_FAR;
    if (f.area > 0.6) return TOO_NEAR;
    int side = off_centre(&f, 0.15, AWAY_FROM_LEFT, AWAY_FROM_TOP, AWAY_FROM_RIGHT, AWAY_FROM_BOTTOM);
    if (side) return side;
    s->fitFrames++;
    s->sumLuma += f.luma;
    s->sumCx += f.cx;
    s->sumCy += f.cy;
    s->sumArea += f.area;
    return s->fitFrames >= s->framesPerFace ? FIT : TRACKED;
}

JNIEXPORT jfloatArray JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_get3DScan(JNIEnv *env, jclass c, jlong ptr) {
    FaceState *s = (FaceState *) (intptr_t) ptr;
    if (s == NULL) return (*env)->NewFloatArray(env, 0);
    int n = s->fitFrames > 0 ? s->fitFrames : 1;
    jfloat values[7] = {(jfloat) s->frames, (jfloat) s->fitFrames, (jfloat) s->captures,
                        (jfloat) (s->sumLuma / n), (jfloat) (s->sumCx / n),
                        (jfloat) (s->sumCy / n), (jfloat) (s->sumArea / n)};
    jfloatArray result = (*env)->NewFloatArray(env, 7);
    (*env)->SetFloatArrayRegion(env, result, 0, 7, values);
    return result;
}

JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_notifyCapture(JNIEnv *env, jclass c, jlong ptr) {
    if (ptr != 0) ((FaceState *) (intptr_t) ptr)->captures++;
}

JNIEXPORT void JNICALL Java_ai_icenter_face3d_native_1lib_Face3DWrapper_deInit(JNIEnv *env, jclass c, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL Java_ai_icenter_face3d_native_1lib_Utils_getVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* ---- com.telviren.innovation.ai.cv ---- */

JNIEXPORT jstring JNICALL Java_com_telviren_innovation_ai_cv_Common_getLibraryVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL Java_com_telviren_innovation_ai_cv_FaceTracking_initTracking(JNIEnv *env, jclass c) {
}

JNIEXPORT jboolean JNICALL Java_com_telviren_innovation_ai_cv_FaceDetection_openModelDetect(JNIEnv *env, jclass c, jobject assets, jlongArray handles) {
    if (assets == NULL || handles == NULL) return JNI_FALSE;
    jsize n = (*env)->GetArrayLength(env, handles);
    for (jsize i = 0; i < n; i++) {
        jlong handle = (jlong) (i + 1) << 8 | n;
        (*env)->SetLongArrayRegion(env, handles, i, 1, &handle);
    }
    return n > 0;
}

/*
 * values = {width, height, ARGB pixels...}. Answers {0: label, 1: points}: the label is a hash
 * of the values, the points the same image in grey. No map for values of another shape.
 */
JNIEXPORT jobject JNICALL Java_com_telviren_innovation_ai_cv_Core_activate(JNIEnv *env, jclass c, jintArray values) {
    if (values == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, values);
    if (n < 3) return NULL;
    jint *v = (*env)->GetIntArrayElements(env, values, NULL);
    long w = v[0], h = v[1];
    if (w <= 0 || h <= 0 || w * h + 2 != n) {
        (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
        return NULL;
    }
    uint32_t hash = 2166136261u;
    jint *grey = malloc(sizeof(jint) * n);
    grey[0] = v[0];
    grey[1] = v[1];
    for (jsize i = 0; i < n; i++) {
        hash = (hash ^ (uint32_t) v[i]) * 16777619u;
        if (i >= 2) {
            int l = luma_of(v[i]);
            grey[i] = (v[i] & 0xff000000) | l << 16 | l << 8 | l;
        }
    }
    (*env)->ReleaseIntArrayElements(env, values, v, JNI_ABORT);
    char label[9];
    snprintf(label, sizeof label, "%08x", hash);
    jintArray points = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, points, 0, n, grey);
    free(grey);

    jclass mapClass = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, mapClass, (*env)->GetMethodID(env, mapClass, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, mapClass, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    (*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, integerClass, valueOf, 0),
                             (*env)->NewStringUTF(env, label));
    (*env)->CallObjectMethod(env, map, put, (*env)->CallStaticObjectMethod(env, integerClass, valueOf, 1), points);
    return map;
}
