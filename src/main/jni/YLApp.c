/*
 * libYLApp: the app's native library. DES encryption (ECB, PKCS5 padding) for the QR codes and
 * box keys, and the transcoding of a key, all in base64, on OpenSSL's libcrypto.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>
#include <openssl/evp.h>

/* Decodes base64 text into a new buffer; *len gets the byte count without the padding. */
static unsigned char *decode_base64(const char *text, int *len)
{
	int textlen = strlen(text);
	unsigned char *out = malloc(textlen / 4 * 3 + 3);
	*len = EVP_DecodeBlock(out, (const unsigned char *)text, textlen);
	while (*len > 0 && textlen > 0 && text[textlen - 1] == '=') {
		(*len)--;
		textlen--;
	}
	return out;
}

static jstring encode_base64(JNIEnv *env, const unsigned char *data, int len)
{
	char *out = malloc((len + 2) / 3 * 4 + 1);
	EVP_EncodeBlock((unsigned char *)out, data, len);
	jstring answer = (*env)->NewStringUTF(env, out);
	free(out);
	return answer;
}

static jstring des_encrypt(JNIEnv *env, jstring jkey, jstring jdata)
{
	const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	const char *data = (*env)->GetStringUTFChars(env, jdata, NULL);
	int keylen;
	unsigned char *keybytes = decode_base64(key, &keylen);
	jstring answer = NULL;
	if (keylen < 8) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"the DES key must decode to 8 bytes");
	} else {
		DES_cblock block;
		DES_key_schedule schedule;
		int datalen = strlen(data);
		int padded = datalen / 8 * 8 + 8;
		unsigned char *buf = malloc(padded);
		memcpy(block, keybytes, 8);
		DES_set_key_unchecked(&block, &schedule);
		memcpy(buf, data, datalen);
		memset(buf + datalen, padded - datalen, padded - datalen);
		for (int i = 0; i < padded; i += 8) {
			DES_ecb_encrypt((const_DES_cblock *)(buf + i), (DES_cblock *)(buf + i), &schedule, DES_ENCRYPT);
		}
		answer = encode_base64(env, buf, padded);
		free(buf);
	}
	free(keybytes);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	(*env)->ReleaseStringUTFChars(env, jdata, data);
	return answer;
}

JNIEXPORT jstring JNICALL Java_com_yl_alertor_HttpUtils_desencrypt(JNIEnv *env, jobject self, jstring key, jstring data)
{
	return des_encrypt(env, key, data);
}

JNIEXPORT jstring JNICALL Java_com_yl_alertor_DeviceActivity_desencrypt(JNIEnv *env, jobject self, jstring key, jstring data)
{
	return des_encrypt(env, key, data);
}

/* Adds the offset to each byte of the base64 key and answers the result in base64. */
JNIEXPORT jstring JNICALL Java_com_yl_alertor_HttpUtils_base64_1transcode(JNIEnv *env, jobject self, jstring jkey, jint offset)
{
	const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
	int len;
	unsigned char *bytes = decode_base64(key, &len);
	for (int i = 0; i < len; i++) {
		bytes[i] = (unsigned char)(bytes[i] + offset);
	}
	jstring answer = encode_base64(env, bytes, len);
	free(bytes);
	(*env)->ReleaseStringUTFChars(env, jkey, key);
	return answer;
}
