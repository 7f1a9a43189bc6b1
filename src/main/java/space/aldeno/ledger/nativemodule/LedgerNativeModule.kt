/*
 * Exposes an Expo module named LedgerNative that keeps two separate P-256 signing keys in Android
 * Keystore under fixed aliases: a device key, and a pair key that works only while the device is
 * unlocked. Each getOrCreate call generates its key on first use, trying StrongBox first and
 * falling back to ordinary Keystore. It returns the public key as a Base64 uncompressed point, the
 * reported security level, and whether the key was just made. The sign functions look up the key
 * by the same alias, so the matching getOrCreate must run first or they throw. Argon2id is
 * computed by a native library.
 */
package space.aldeno.ledger.nativemodule

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Нативный модуль: ключ устройства и ключ пары в Android Keystore/StrongBox, Argon2id.
 */
class LedgerNativeModule : Module() {
  /**
   * load(null) must run before any alias query, and each call gets a fresh instance.
   */
  private fun keyStore(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  // Генерация P-256 в Android Keystore, при [strongBox] — в StrongBox.
  // [unlocked] — ключ доступен только на разблокированном устройстве (для ключа пары).
  private fun generate(strongBox: Boolean, alias: String = "ledger-device-v1", unlocked: Boolean = false) {
    val b = KeyGenParameterSpec.Builder(
      alias,
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
    // A device without StrongBox makes generateKeyPair throw StrongBoxUnavailableException, which
    // both getOrCreate functions catch and retry without it.
    if (strongBox) b.setIsStrongBoxBacked(true)
    if (unlocked) b.setUnlockedDeviceRequired(true)
    val spec = b.build()
    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    kpg.initialize(spec)
    kpg.generateKeyPair()
  }

  private fun hardware(priv: PrivateKey): String {
    val factory = KeyFactory.getInstance(priv.algorithm, "AndroidKeyStore")
    val info = factory.getKeySpec(priv, KeyInfo::class.java)
    // securityLevel exists only from API 31. Older releases only say whether the key is in secure
    // hardware, so a StrongBox key reports "tee" there.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      when (info.securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
        KeyProperties.SECURITY_LEVEL_SOFTWARE -> "software"
        else -> "unknown"
      }
    } else {
      if (info.isInsideSecureHardware) "tee" else "software"
    }
  }

  // Несжатая SEC1-точка: 0x04 || X || Y (по 32 байта).
  private fun point(pub: ECPublicKey): ByteArray {
    // BigInteger.toByteArray is signed and minimal. A coordinate with its high bit set gains a
    // 0x00 sign byte, making 33 bytes. A small value comes out shorter, so 0x01 becomes 31 zero
    // bytes followed by 0x01.
    fun fixed(x: java.math.BigInteger): ByteArray {
      val b = x.toByteArray()
      return when {
        b.size == 32 -> b
        b.size == 33 && b[0].toInt() == 0 -> b.copyOfRange(1, 33)
        b.size < 32 -> ByteArray(32 - b.size) + b
        else -> error("координата длиннее 32 байт")
      }
    }
    // The result is always 65 bytes: 1 + 32 + 32.
    return byteArrayOf(0x04) + fixed(pub.w.affineX) + fixed(pub.w.affineY)
  }

  override fun definition() = ModuleDefinition {
    Name("LedgerNative")

    AsyncFunction("getOrCreateDeviceKey") {
      val ks = keyStore()
      val alias = "ledger-device-v1"
      // created is taken before generation, so it is true only on the call that made the key.
      val created = !ks.containsAlias(alias)
      if (created) {
        try {
          generate(strongBox = true)
        } catch (e: android.security.keystore.StrongBoxUnavailableException) {
          generate(strongBox = false)
        }
      }
      // The entry is read after any generation. The cast fails if the alias holds something other
      // than a private key entry.
      val entry = ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
      val pub = entry.certificate.publicKey as ECPublicKey
      mapOf(
        "publicKey" to Base64.encodeToString(point(pub), Base64.NO_WRAP),
        "hardware" to hardware(entry.privateKey),
        "created" to created,
      )
    }

    // Android: APNs нет — окружение не задано.
    Function("apnsEnvironment") { -> null as Any? }

    // JS passes memMiB before t, but argon2idRaw takes t and then m. The order here maps them, and
    // swapping them would silently change the cost parameters.
    AsyncFunction("argon2id") { pwB64: String, saltB64: String, memMiB: Int, t: Int, p: Int ->
      val h = argon2idRaw(
        Base64.decode(pwB64, Base64.NO_WRAP), Base64.decode(saltB64, Base64.NO_WRAP), t, memMiB, p,
      )
      Base64.encodeToString(h, Base64.NO_WRAP)
    }

    // The decoded bytes are hashed with SHA-256 by the signature algorithm before signing. The
    // result is a DER-encoded ECDSA signature.
    AsyncFunction("sign") { digestB64: String ->
      val ks = keyStore()
      val priv = ks.getKey("ledger-device-v1", null) as? PrivateKey
        ?: throw IllegalStateException("нет ключа устройства")
      val sig = Signature.getInstance("SHA256withECDSA").apply {
        initSign(priv)
        update(Base64.decode(digestB64, Base64.NO_WRAP))
      }.sign()
      Base64.encodeToString(sig, Base64.NO_WRAP)
    }

    // ---- Ключ пары (только на разблокированном устройстве), отдельно от ключа устройства ----

    AsyncFunction("getOrCreatePairKey") {
      val ks = keyStore()
      val alias = "ledger-pair-v1"
      val created = !ks.containsAlias(alias)
      if (created) {
        try {
          // With unlocked = true, signing with this key fails while the device is locked.
          generate(strongBox = true, alias = alias, unlocked = true)
        } catch (e: android.security.keystore.StrongBoxUnavailableException) {
          generate(strongBox = false, alias = alias, unlocked = true)
        }
      }
      val entry = ks.getEntry(alias, null) as KeyStore.PrivateKeyEntry
      val pub = entry.certificate.publicKey as ECPublicKey
      mapOf(
        "publicKey" to Base64.encodeToString(point(pub), Base64.NO_WRAP),
        "hardware" to hardware(entry.privateKey),
        "created" to created,
      )
    }

    // Подпись данных dataB64 ключом пары (SHA256withECDSA хеширует их сам).
    AsyncFunction("signPair") { dataB64: String ->
      val ks = keyStore()
      val priv = ks.getKey("ledger-pair-v1", null) as? PrivateKey
        ?: throw IllegalStateException("нет ключа пары")
      val sig = Signature.getInstance("SHA256withECDSA").apply {
        initSign(priv)
        update(Base64.decode(dataB64, Base64.NO_WRAP))
      }.sign()
      Base64.encodeToString(sig, Base64.NO_WRAP)
    }

    // Удаляет ключ пары; true, если он был.
    AsyncFunction("deletePairKey") {
      val ks = keyStore()
      val alias = "ledger-pair-v1"
      // A second call returns false, so deletion is idempotent.
      if (ks.containsAlias(alias)) {
        ks.deleteEntry(alias)
        true
      } else {
        false
      }
    }

    // Удаляет ключ устройства; true, если он был.
    AsyncFunction("deleteDeviceKey") {
      val ks = keyStore()
      val alias = "ledger-device-v1"
      // After deletion, getOrCreateDeviceKey makes a new key with a different public key and
      // reports created = true.
      if (ks.containsAlias(alias)) {
        ks.deleteEntry(alias)
        true
      } else {
        false
      }
    }
  }

  companion object {
    /**
     * The library loads once, when the companion is first used, and argon2idRaw binds to it
     * through JNI.
     */
    init {
      System.loadLibrary("ledgernative")
    }

    @JvmStatic
    external fun argon2idRaw(password: ByteArray, salt: ByteArray, t: Int, m: Int, p: Int): ByteArray
  }
}
