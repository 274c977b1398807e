/*
 * Stands in for the native library "transport": RSA keys in memory, with libcrypto. With no card reader,
 * TRANSPORT_ICCID stands in for the card's ICCID.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

/* The terminal's keys, and the key that rsa_pk_verify checks with. */
static EVP_PKEY *keys, *pkey;

/* Decodes Base64 into a new buffer; len is -1 where s is no Base64. */
static unsigned char *decode(JNIEnv *env, jstring s, int *len) {
	const char *in = (*env)->GetStringUTFChars(env, s, NULL);
	int n = strlen(in);
	unsigned char *out = malloc(n / 4 * 3 + 1);
	*len = EVP_DecodeBlock(out, (const unsigned char *) in, n);
	while (*len > 0 && n > 0 && in[--n] == '=') {
		(*len)--;
	}
	(*env)->ReleaseStringUTFChars(env, s, in);
	return out;
}

JNIEXPORT jstring JNICALL Java_com_renvanix_cypher_KEYSUtil_genKeys(JNIEnv *env, jclass c) {
	EVP_PKEY *k = EVP_RSA_gen(2048);
	unsigned char *der = NULL;
	int n = i2d_PUBKEY(k, &der);
	unsigned char *text = malloc((n + 2) / 3 * 4 + 1);
	EVP_EncodeBlock(text, der, n);
	EVP_PKEY_free(keys);
	keys = k;
	jstring result = (*env)->NewStringUTF(env, (char *) text);
	OPENSSL_free(der);
	free(text);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_renvanix_cypher_KEYSUtil_isNeedGenKeys(JNIEnv *env, jclass c) {
	return keys == NULL;
}

JNIEXPORT jstring JNICALL Java_com_renvanix_cypher_KEYSUtil_decriptCardKey(JNIEnv *env, jclass c, jstring sData) {
	int n;
	unsigned char *in = decode(env, sData, &n), out[257];
	size_t outlen = 256;
	EVP_PKEY_CTX *ctx = keys ? EVP_PKEY_CTX_new(keys, NULL) : NULL;
	jstring result = NULL;
	if (ctx && n > 0 && EVP_PKEY_decrypt_init(ctx) > 0
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_decrypt(ctx, out, &outlen, in, n) > 0) {
		out[outlen] = 0;
		result = (*env)->NewStringUTF(env, (char *) out);
	}
	EVP_PKEY_CTX_free(ctx);
	free(in);
	return result;
}

JNIEXPORT void JNICALL Java_com_renvanix_cypher_KEYSUtil_savePKey(JNIEnv *env, jclass c, jstring path) {
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "r");
	EVP_PKEY *k = f ? PEM_read_PUBKEY(f, NULL, NULL, NULL) : NULL;
	if (f) {
		fclose(f);
	}
	if (k) {
		EVP_PKEY_free(pkey);
		pkey = k;
	}
	(*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT jboolean JNICALL Java_com_renvanix_cypher_KEYSUtil_rsa_1pk_1verify(JNIEnv *env, jclass c,
		jstring outerbuf, jstring bsignature) {
	int n;
	unsigned char *sig = decode(env, bsignature, &n);
	const char *data = (*env)->GetStringUTFChars(env, outerbuf, NULL);
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	jboolean ok = pkey && n > 0 && EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, pkey) > 0
			&& EVP_DigestVerify(md, sig, n, (const unsigned char *) data, strlen(data)) == 1;
	EVP_MD_CTX_free(md);
	(*env)->ReleaseStringUTFChars(env, outerbuf, data);
	free(sig);
	return ok;
}

JNIEXPORT jstring JNICALL Java_com_renvanix_cypher_KEYSUtil_getCardICCID(JNIEnv *env, jclass c) {
	const char *iccid = getenv("TRANSPORT_ICCID");
	return iccid ? (*env)->NewStringUTF(env, iccid) : NULL;
}
