/*
 * FileSystems.Native crypto: PBKDF2-HMAC-SHA512 and XTS-AES-256 data units (OpenSSL libcrypto).
 * Contexts are handed to Java as small positive integers; 0 is never a context.
 */
#include <jni.h>
#include <openssl/evp.h>
#include <pthread.h>
#include <string.h>

#define MAX_CTX 1024

static EVP_CIPHER_CTX *contexts[MAX_CTX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned char *address(JNIEnv *env, jobject buffer, jlong *capacity)
{
    *capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return (unsigned char *)(*env)->GetDirectBufferAddress(env, buffer);
}

static void throw_crypto(JNIEnv *env, const char *message)
{
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL)
        (*env)->ThrowNew(env, type, message);
}

JNIEXPORT void JNICALL Java_FileSystems_Native_DeriveKeySHA512(JNIEnv *env, jclass cls,
        jobject password, jobject salt, jint iterations, jobject derivedKey)
{
    jlong passwordLen, saltLen, keyLen;
    unsigned char *pw = address(env, password, &passwordLen);
    unsigned char *s = address(env, salt, &saltLen);
    unsigned char *key = address(env, derivedKey, &keyLen);
    if (pw == NULL && passwordLen != 0)
        pw = (unsigned char *)"";
    if (s == NULL || key == NULL
            || !PKCS5_PBKDF2_HMAC((const char *)pw, (int)passwordLen, s, (int)saltLen, iterations,
                                  EVP_sha512(), (int)keyLen, key))
        throw_crypto(env, "PBKDF2-HMAC-SHA512 failed");
}

static jint init_ctx(JNIEnv *env, jobject key, int encrypt)
{
    jlong keyLen;
    unsigned char *k = address(env, key, &keyLen);
    if (k == NULL || keyLen < 64) {
        throw_crypto(env, "XTS-AES-256 needs a direct buffer of 64 key bytes");
        return 0;
    }
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL || !EVP_CipherInit_ex(ctx, EVP_aes_256_xts(), NULL, k, NULL, encrypt)) {
        EVP_CIPHER_CTX_free(ctx);
        throw_crypto(env, "XTS-AES-256 key setup failed");
        return 0;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_CTX; i++) {
        if (contexts[i] == NULL) {
            contexts[i] = ctx;
            pthread_mutex_unlock(&lock);
            return i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    EVP_CIPHER_CTX_free(ctx);
    throw_crypto(env, "No free cipher context");
    return 0;
}

JNIEXPORT jint JNICALL Java_FileSystems_Native_XtsAes256InitDecryptCtx(JNIEnv *env, jclass cls,
        jobject key)
{
    return init_ctx(env, key, 0);
}

JNIEXPORT jint JNICALL Java_FileSystems_Native_XtsAes256InitEncryptCtx(JNIEnv *env, jclass cls,
        jobject key)
{
    return init_ctx(env, key, 1);
}

static EVP_CIPHER_CTX *lookup(jint handle)
{
    EVP_CIPHER_CTX *ctx = NULL;
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_CTX)
        ctx = contexts[handle - 1];
    pthread_mutex_unlock(&lock);
    return ctx;
}

/* XTS over src's whole capacity into dst; the data unit number is the little-endian tweak. */
static void data_unit(JNIEnv *env, jint handle, jobject src, jobject dst, jlong dataUnitNo)
{
    jlong srcLen, dstLen;
    unsigned char *in = address(env, src, &srcLen);
    unsigned char *out = address(env, dst, &dstLen);
    EVP_CIPHER_CTX *ctx = lookup(handle);
    unsigned char tweak[16] = { 0 };
    for (int i = 0; i < 8; i++)
        tweak[i] = (unsigned char)((unsigned long long)dataUnitNo >> (8 * i));
    int outLen;
    if (ctx == NULL || in == NULL || out == NULL || dstLen < srcLen || srcLen < 16
            || !EVP_CipherInit_ex(ctx, NULL, NULL, NULL, tweak, -1)
            || !EVP_CipherUpdate(ctx, out, &outLen, in, (int)srcLen))
        throw_crypto(env, "XTS-AES-256 data unit failed");
}

JNIEXPORT void JNICALL Java_FileSystems_Native_XtsAes256DecryptDataUnit(JNIEnv *env, jclass cls,
        jint ctx, jobject src, jobject dst, jlong dataUnitNo)
{
    data_unit(env, ctx, src, dst, dataUnitNo);
}

JNIEXPORT void JNICALL Java_FileSystems_Native_XtsAes256EncryptDataUnit(JNIEnv *env, jclass cls,
        jint ctx, jobject src, jobject dst, jlong dataUnitNo)
{
    data_unit(env, ctx, src, dst, dataUnitNo);
}

JNIEXPORT void JNICALL Java_FileSystems_Native_FreeCtx(JNIEnv *env, jclass cls, jint handle)
{
    pthread_mutex_lock(&lock);
    if (handle > 0 && handle <= MAX_CTX) {
        EVP_CIPHER_CTX_free(contexts[handle - 1]);
        contexts[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}
