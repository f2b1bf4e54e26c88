/*
 * Stand-in for the native gumi library of com.torterex.cloud.domain.GUMICalculator; not the real
 * library. calculateNative appends to the StringBuffer the id of a file: the hex SHA-1 over its
 * bytes and then its size as 8 big-endian bytes. Returns 0, or 1 when the file cannot be opened,
 * 2 when reading fails, 3 when a JNI call fails.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    uint32_t h[5];
    uint64_t length;
    unsigned char block[64];
    size_t used;
} sha1_ctx;

static uint32_t rol(uint32_t x, int n) { return (x << n) | (x >> (32 - n)); }

static void sha1_block(sha1_ctx *c, const unsigned char *p) {
    uint32_t w[80], a = c->h[0], b = c->h[1], d = c->h[3], e = c->h[4], cc = c->h[2];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16
                | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 80; i++)
        w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
    for (int i = 0; i < 80; i++) {
        uint32_t f, k;
        if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
        else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
        uint32_t t = rol(a, 5) + f + e + k + w[i];
        e = d; d = cc; cc = rol(b, 30); b = a; a = t;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e;
}

static void sha1_init(sha1_ctx *c) {
    static const uint32_t h0[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    memcpy(c->h, h0, sizeof h0);
    c->length = 0;
    c->used = 0;
}

static void sha1_update(sha1_ctx *c, const unsigned char *p, size_t n) {
    c->length += n;
    while (n > 0) {
        size_t take = 64 - c->used < n ? 64 - c->used : n;
        memcpy(c->block + c->used, p, take);
        c->used += take; p += take; n -= take;
        if (c->used == 64) { sha1_block(c, c->block); c->used = 0; }
    }
}

static void sha1_final(sha1_ctx *c, unsigned char out[20]) {
    uint64_t bits = c->length * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    sha1_update(c, &pad, 1);
    while (c->used != 56) sha1_update(c, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha1_update(c, len, 8);
    for (int i = 0; i < 20; i++) out[i] = (unsigned char) (c->h[i / 4] >> (24 - 8 * (i % 4)));
}

JNIEXPORT jint JNICALL Java_com_torterex_cloud_domain_GUMICalculator_calculateNative(
        JNIEnv *env, jclass cls, jstring filepath, jobject gumi) {
    (void) cls;
    const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
    if (path == NULL) return 3;
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filepath, path);
    if (f == NULL) return 1;

    sha1_ctx c;
    unsigned char buf[65536], digest[20], size[8];
    size_t n;
    sha1_init(&c);
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) sha1_update(&c, buf, n);
    int failed = ferror(f);
    fclose(f);
    if (failed) return 2;
    uint64_t bytes = c.length;
    for (int i = 0; i < 8; i++) size[i] = (unsigned char) (bytes >> (56 - 8 * i));
    sha1_update(&c, size, 8);
    sha1_final(&c, digest);

    char hex[41];
    for (int i = 0; i < 20; i++) sprintf(hex + 2 * i, "%02x", digest[i]);
    jclass sb = (*env)->GetObjectClass(env, gumi);
    jmethodID append = (*env)->GetMethodID(env, sb, "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    jstring text = append == NULL ? NULL : (*env)->NewStringUTF(env, hex);
    if (text == NULL) return 3;
    (*env)->CallObjectMethod(env, gumi, append, text);
    return (*env)->ExceptionCheck(env) ? 3 : 0;
}
