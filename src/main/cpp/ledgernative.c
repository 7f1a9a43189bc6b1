// JNI glue for LedgerNativeModule.argon2idRaw: Argon2id through the reference libargon2.
#include <jni.h>
#include <argon2.h>

#define HASH_LENGTH 32

// m is the memory in MiB; Argon2 takes it in KiB. Returns the raw hash, or throws with argon2's message.
JNIEXPORT jbyteArray JNICALL Java_space_aldeno_ledger_nativemodule_LedgerNativeModule_argon2idRaw(
    JNIEnv *env, jclass cls, jbyteArray password, jbyteArray salt, jint t, jint m, jint p) {
  uint8_t hash[HASH_LENGTH];
  jsize passwordLength = (*env)->GetArrayLength(env, password);
  jsize saltLength = (*env)->GetArrayLength(env, salt);
  jbyte *passwordBytes = (*env)->GetByteArrayElements(env, password, NULL);
  jbyte *saltBytes = (*env)->GetByteArrayElements(env, salt, NULL);
  int rc = argon2id_hash_raw((uint32_t) t, (uint32_t) m * 1024, (uint32_t) p, passwordBytes, passwordLength,
                             saltBytes, saltLength, hash, HASH_LENGTH);
  (*env)->ReleaseByteArrayElements(env, password, passwordBytes, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, salt, saltBytes, JNI_ABORT);
  if (rc != ARGON2_OK) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), argon2_error_message(rc));
    return NULL;
  }
  jbyteArray result = (*env)->NewByteArray(env, HASH_LENGTH);
  (*env)->SetByteArrayRegion(env, result, 0, HASH_LENGTH, (const jbyte *) hash);
  return result;
}
