/*
 * Native side of edu.mit.jgss.swig.gsswrapperJNI: the GSS-API structs gss_OID_desc,
 * gss_OID_set_desc and gss_buffer_desc in native memory, handed to Java as pointers in a jlong,
 * with the OID conversions done by the system's GSS-API (libgssapi_krb5).
 *
 * Memory: new_* allocate a zeroed struct that the proxy owns and delete_* frees it with the
 * bytes it owns (an OID's elements, a buffer's value). A set's elements are not owned by the set.
 * OID elements cross to Java as a String of one char per byte (0-255).
 */
#include <jni.h>
#include <gssapi/gssapi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNIFN(name) JNICALL Java_edu_mit_jgss_swig_gsswrapperJNI_##name

static void throw_java(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Builds an OID that this library owns from the string through GSS-API; NULL if it names none. */
static gss_OID oid_from_string(JNIEnv *env, jstring str) {
    if (!str) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    if (!chars) return NULL;
    OM_uint32 minor;
    gss_buffer_desc buf = { strlen(chars), (void *) chars };
    gss_OID parsed = GSS_C_NO_OID;
    OM_uint32 major = gss_str_to_oid(&minor, &buf, &parsed);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    if (GSS_ERROR(major) || parsed == GSS_C_NO_OID) return NULL;
    gss_OID oid = calloc(1, sizeof(gss_OID_desc));
    oid->length = parsed->length;
    oid->elements = malloc(parsed->length ? parsed->length : 1);
    memcpy(oid->elements, parsed->elements, parsed->length);
    gss_release_oid(&minor, &parsed);
    return oid;
}

static jstring bytes_to_jstring(JNIEnv *env, const unsigned char *bytes, size_t len) {
    jchar *chars = malloc((len ? len : 1) * sizeof(jchar));
    for (size_t i = 0; i < len; i++) chars[i] = bytes[i];
    jstring s = (*env)->NewString(env, chars, (jsize) len);
    free(chars);
    return s;
}

/* The value's first length bytes. */
static jstring buffer_string(JNIEnv *env, gss_buffer_t buf) {
    if (!buf->value) return NULL;
    char *text = calloc(1, buf->length + 1);
    memcpy(text, buf->value, buf->length);
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

/* gss_OID_desc */

JNIEXPORT jlong JNIFN(new_1gss_1OID_1desc_1_1SWIG_10)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(gss_OID_desc));
}

JNIEXPORT jlong JNIFN(new_1gss_1OID_1desc_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring str) {
    gss_OID oid = oid_from_string(env, str);
    if (!oid) throw_java(env, "java/lang/IllegalArgumentException", "the string names no OID");
    return (jlong) (intptr_t) oid;
}

JNIEXPORT jlong JNIFN(new_1gss_1OID_1desc_1_1SWIG_12)(JNIEnv *env, jclass cls, jbyteArray bytes) {
    if (!bytes) {
        throw_java(env, "java/lang/NullPointerException", "null DER bytes");
        return 0;
    }
    jsize len = (*env)->GetArrayLength(env, bytes);
    gss_OID oid = calloc(1, sizeof(gss_OID_desc));
    oid->length = (OM_uint32) len;
    oid->elements = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) oid->elements);
    return (jlong) (intptr_t) oid;
}

JNIEXPORT void JNIFN(delete_1gss_1OID_1desc)(JNIEnv *env, jclass cls, jlong ptr) {
    gss_OID oid = (gss_OID) (intptr_t) ptr;
    if (!oid) return;
    free(oid->elements);
    free(oid);
}

JNIEXPORT void JNIFN(gss_1OID_1desc_1length_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jlong value) {
    ((gss_OID) (intptr_t) ptr)->length = (OM_uint32) value;
}

JNIEXPORT jlong JNIFN(gss_1OID_1desc_1length_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return (jlong) ((gss_OID) (intptr_t) ptr)->length;
}

JNIEXPORT void JNIFN(gss_1OID_1desc_1elements_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring value) {
    gss_OID oid = (gss_OID) (intptr_t) ptr;
    free(oid->elements);
    oid->elements = NULL;
    if (!value) return;
    jsize len = (*env)->GetStringLength(env, value);
    const jchar *chars = (*env)->GetStringChars(env, value, NULL);
    unsigned char *bytes = malloc(len ? len : 1);
    for (jsize i = 0; i < len; i++) bytes[i] = (unsigned char) chars[i];
    (*env)->ReleaseStringChars(env, value, chars);
    oid->elements = bytes;
}

JNIEXPORT jstring JNIFN(gss_1OID_1desc_1elements_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    gss_OID oid = (gss_OID) (intptr_t) ptr;
    return oid->elements ? bytes_to_jstring(env, oid->elements, oid->length) : NULL;
}

JNIEXPORT jint JNIFN(gss_1OID_1desc_1equals)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring str) {
    gss_OID oid = (gss_OID) (intptr_t) ptr;
    gss_OID other = oid_from_string(env, str);
    if (!other) return 0;
    int same = oid->length == other->length &&
               (oid->length == 0 || memcmp(oid->elements, other->elements, oid->length) == 0);
    free(other->elements);
    free(other);
    return same ? 1 : 0;
}

JNIEXPORT jstring JNIFN(gss_1OID_1desc_1toString)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    OM_uint32 minor;
    gss_buffer_desc out = GSS_C_EMPTY_BUFFER;
    if (GSS_ERROR(gss_oid_to_str(&minor, (gss_OID) (intptr_t) ptr, &out))) return NULL;
    jstring s = buffer_string(env, &out);
    gss_release_buffer(&minor, &out);
    return s;
}

/* The dotted form, decoded from the DER arcs: the first byte holds the first two arcs. */
JNIEXPORT jstring JNIFN(gss_1OID_1desc_1toDotString)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    gss_OID oid = (gss_OID) (intptr_t) ptr;
    const unsigned char *b = oid->elements;
    size_t cap = oid->length * 4 + 32, used = 0;
    char *text = calloc(1, cap);
    unsigned long long arc = 0;
    int first = 1;
    for (OM_uint32 i = 0; i < oid->length; i++) {
        arc = (arc << 7) | (b[i] & 0x7f);
        if (b[i] & 0x80) continue;
        if (first) {
            unsigned long long top = arc < 40 ? 0 : arc < 80 ? 1 : 2;
            used += snprintf(text + used, cap - used, "%llu.%llu", top, arc - top * 40);
            first = 0;
        } else {
            used += snprintf(text + used, cap - used, ".%llu", arc);
        }
        arc = 0;
    }
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

/* gss_OID_set_desc */

JNIEXPORT jlong JNIFN(new_1gss_1OID_1set_1desc)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(gss_OID_set_desc));
}

JNIEXPORT void JNIFN(delete_1gss_1OID_1set_1desc)(JNIEnv *env, jclass cls, jlong ptr) {
    free((gss_OID_set) (intptr_t) ptr);
}

JNIEXPORT void JNIFN(gss_1OID_1set_1desc_1count_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jlong value) {
    ((gss_OID_set) (intptr_t) ptr)->count = (size_t) value;
}

JNIEXPORT jlong JNIFN(gss_1OID_1set_1desc_1count_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return (jlong) ((gss_OID_set) (intptr_t) ptr)->count;
}

JNIEXPORT void JNIFN(gss_1OID_1set_1desc_1elements_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self,
                                                         jlong oid, jobject oidObject) {
    ((gss_OID_set) (intptr_t) ptr)->elements = (gss_OID) (intptr_t) oid;
}

JNIEXPORT jlong JNIFN(gss_1OID_1set_1desc_1elements_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return (jlong) (intptr_t) ((gss_OID_set) (intptr_t) ptr)->elements;
}

JNIEXPORT jlong JNIFN(gss_1OID_1set_1desc_1getElement)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint i) {
    gss_OID_set set = (gss_OID_set) (intptr_t) ptr;
    return set->elements ? (jlong) (intptr_t) &set->elements[i] : 0;
}

/* gss_buffer_desc */

static void buffer_copy_in(JNIEnv *env, gss_buffer_t buf, jstring value) {
    free(buf->value);
    buf->value = NULL;
    if (!value) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    size_t len = strlen(chars);
    buf->value = malloc(len + 1);
    memcpy(buf->value, chars, len + 1);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT jlong JNIFN(new_1gss_1buffer_1desc_1_1SWIG_10)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(gss_buffer_desc));
}

JNIEXPORT jlong JNIFN(new_1gss_1buffer_1desc_1_1SWIG_11)(JNIEnv *env, jclass cls, jstring value) {
    gss_buffer_t buf = calloc(1, sizeof(gss_buffer_desc));
    buffer_copy_in(env, buf, value);
    buf->length = buf->value ? strlen(buf->value) : 0;
    return (jlong) (intptr_t) buf;
}

JNIEXPORT void JNIFN(delete_1gss_1buffer_1desc)(JNIEnv *env, jclass cls, jlong ptr) {
    gss_buffer_t buf = (gss_buffer_t) (intptr_t) ptr;
    if (!buf) return;
    free(buf->value);
    free(buf);
}

JNIEXPORT void JNIFN(gss_1buffer_1desc_1length_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jlong value) {
    ((gss_buffer_t) (intptr_t) ptr)->length = (size_t) value;
}

JNIEXPORT jlong JNIFN(gss_1buffer_1desc_1length_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return (jlong) ((gss_buffer_t) (intptr_t) ptr)->length;
}

JNIEXPORT void JNIFN(gss_1buffer_1desc_1value_1set)(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring value) {
    buffer_copy_in(env, (gss_buffer_t) (intptr_t) ptr, value);
}

/* As a C string: the value always carries a terminator here, whatever the length field says. */
JNIEXPORT jstring JNIFN(gss_1buffer_1desc_1value_1get)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    gss_buffer_t buf = (gss_buffer_t) (intptr_t) ptr;
    return buf->value ? (*env)->NewStringUTF(env, buf->value) : NULL;
}

JNIEXPORT jstring JNIFN(gss_1buffer_1desc_1toString)(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    return buffer_string(env, (gss_buffer_t) (intptr_t) ptr);
}
