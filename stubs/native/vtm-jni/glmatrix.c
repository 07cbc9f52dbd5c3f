/*
 * Stand-in for VTM's native library libvtm-jni (the Android builds in vtm-android's natives jars
 * are bionic binaries): the natives of org.oscim.renderer.GLMatrix, doing real 4x4 float matrix
 * math on column-major matrices, as OpenGL stores them. No tessellator: nothing is drawn here.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI(name) JNICALL Java_org_oscim_renderer_GLMatrix_##name
#define M(ptr) ((float *) (intptr_t) (ptr))

/* r = a * b; r may be a or b */
static void multiply(float *r, const float *a, const float *b) {
    float t[16];
    for (int c = 0; c < 4; c++)
        for (int row = 0; row < 4; row++) {
            float s = 0;
            for (int k = 0; k < 4; k++)
                s += a[k * 4 + row] * b[c * 4 + k];
            t[c * 4 + row] = s;
        }
    memcpy(r, t, sizeof(t));
}

static void identity(float *m) {
    memset(m, 0, 16 * sizeof(float));
    m[0] = m[5] = m[10] = m[15] = 1;
}

/* projects (x, y, z, 1) and divides by w */
static void project(const float *m, const float *in, float *out, int dims) {
    float x = in[0], y = in[1], z = dims == 3 ? in[2] : 0;
    float w = m[3] * x + m[7] * y + m[11] * z + m[15];
    out[0] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
    out[1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
    if (dims == 3)
        out[2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
}

JNIEXPORT jlong JNI(alloc)(JNIEnv *env, jclass c) {
    float *m = calloc(16, sizeof(float));
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNI(delete)(JNIEnv *env, jclass c, jlong ptr) {
    free(M(ptr));
}

JNIEXPORT void JNI(set)(JNIEnv *env, jclass c, jlong ptr, jfloatArray values) {
    (*env)->GetFloatArrayRegion(env, values, 0, 16, M(ptr));
}

JNIEXPORT void JNI(get)(JNIEnv *env, jclass c, jlong ptr, jfloatArray values) {
    (*env)->SetFloatArrayRegion(env, values, 0, 16, M(ptr));
}

JNIEXPORT void JNI(copy)(JNIEnv *env, jclass c, jlong dst, jlong src) {
    memcpy(M(dst), M(src), 16 * sizeof(float));
}

JNIEXPORT void JNI(identity)(JNIEnv *env, jclass c, jlong ptr) {
    identity(M(ptr));
}

/* this = this * rhs */
JNIEXPORT void JNI(mul)(JNIEnv *env, jclass c, jlong ptr, jlong rhs) {
    multiply(M(ptr), M(ptr), M(rhs));
}

/* this = lhs * rhs */
JNIEXPORT void JNI(smul)(JNIEnv *env, jclass c, jlong ptr, jlong lhs, jlong rhs) {
    multiply(M(ptr), M(lhs), M(rhs));
}

JNIEXPORT void JNI(smulrhs)(JNIEnv *env, jclass c, jlong ptr, jlong rhs) {
    multiply(M(ptr), M(ptr), M(rhs));
}

/* this = lhs * this */
JNIEXPORT void JNI(smullhs)(JNIEnv *env, jclass c, jlong ptr, jlong lhs) {
    multiply(M(ptr), M(lhs), M(ptr));
}

/* this = transpose(src) */
JNIEXPORT void JNI(strans)(JNIEnv *env, jclass c, jlong ptr, jlong src) {
    float t[16];
    for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
            t[i * 4 + j] = M(src)[j * 4 + i];
    memcpy(M(ptr), t, sizeof(t));
}

JNIEXPORT void JNI(prj)(JNIEnv *env, jclass c, jlong ptr, jfloatArray vec) {
    float v[3];
    (*env)->GetFloatArrayRegion(env, vec, 0, 3, v);
    project(M(ptr), v, v, 3);
    (*env)->SetFloatArrayRegion(env, vec, 0, 3, v);
}

/* projects the points offset .. offset + length - 1 of an array of 'dims' floats each, in place
   or into dst */
static void project_points(JNIEnv *env, jlong ptr, jfloatArray src, int srcOffset, jfloatArray dst, int dstOffset,
                           int length, int dims) {
    float *in = (*env)->GetFloatArrayElements(env, src, NULL);
    float *out = src == dst ? in : (*env)->GetFloatArrayElements(env, dst, NULL);
    for (int i = 0; i < length; i++)
        project(M(ptr), in + (srcOffset + i) * dims, out + (dstOffset + i) * dims, dims);
    if (out != in)
        (*env)->ReleaseFloatArrayElements(env, dst, out, 0);
    (*env)->ReleaseFloatArrayElements(env, src, in, 0);
}

JNIEXPORT void JNI(prj3D)(JNIEnv *env, jclass c, jlong ptr, jfloatArray vec, jint offset, jint length) {
    project_points(env, ptr, vec, offset, vec, offset, length, 3);
}

JNIEXPORT void JNI(prj2D)(JNIEnv *env, jclass c, jlong ptr, jfloatArray vec, jint offset, jint length) {
    project_points(env, ptr, vec, offset, vec, offset, length, 2);
}

JNIEXPORT void JNI(prj2D2)(JNIEnv *env, jclass c, jlong ptr, jfloatArray src, jint srcOffset, jfloatArray dst,
                           jint dstOffset, jint length) {
    project_points(env, ptr, src, srcOffset, dst, dstOffset, length, 2);
}

/* rotation of a degrees around the axis (x, y, z) */
JNIEXPORT void JNI(setRotation)(JNIEnv *env, jclass c, jlong ptr, jfloat a, jfloat x, jfloat y, jfloat z) {
    float *m = M(ptr);
    identity(m);
    float len = sqrtf(x * x + y * y + z * z);
    if (len == 0)
        return;
    x /= len; y /= len; z /= len;
    float r = a * (float) M_PI / 180.0f, s = sinf(r), co = cosf(r), nc = 1 - co;
    m[0] = x * x * nc + co;     m[4] = x * y * nc - z * s;  m[8] = x * z * nc + y * s;
    m[1] = y * x * nc + z * s;  m[5] = y * y * nc + co;     m[9] = y * z * nc - x * s;
    m[2] = x * z * nc - y * s;  m[6] = y * z * nc + x * s;  m[10] = z * z * nc + co;
}

JNIEXPORT void JNI(setScale)(JNIEnv *env, jclass c, jlong ptr, jfloat x, jfloat y, jfloat z) {
    float *m = M(ptr);
    identity(m);
    m[0] = x; m[5] = y; m[10] = z;
}

JNIEXPORT void JNI(setTranslation)(JNIEnv *env, jclass c, jlong ptr, jfloat x, jfloat y, jfloat z) {
    float *m = M(ptr);
    identity(m);
    m[12] = x; m[13] = y; m[14] = z;
}

/* scales x and y, then translates by (tx, ty) */
JNIEXPORT void JNI(setTransScale)(JNIEnv *env, jclass c, jlong ptr, jfloat tx, jfloat ty, jfloat scale) {
    float *m = M(ptr);
    identity(m);
    m[0] = scale; m[5] = scale;
    m[12] = tx; m[13] = ty;
}

JNIEXPORT void JNI(setValueAt)(JNIEnv *env, jclass c, jlong ptr, jint pos, jfloat value) {
    M(ptr)[pos] = value;
}

/* shifts depth values by delta steps of 1/2048, as a polygon offset does */
JNIEXPORT void JNI(addDepthOffset)(JNIEnv *env, jclass c, jlong ptr, jint delta) {
    M(ptr)[10] *= 1.0f + delta / 2048.0f;
}

JNIEXPORT jobject JNI(getBuffer)(JNIEnv *env, jclass c, jlong ptr) {
    return (*env)->NewDirectByteBuffer(env, M(ptr), 16 * sizeof(float));
}
