// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" with only what
// LedgerNativeModule calls. Keys are software keys from the JDK, held in memory for the life of the
// provider; there is no secure hardware and no StrongBox here. The host installs it with Security.addProvider.
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.interfaces.ECKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.concurrent.ConcurrentHashMap

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
  private class Entry(val keys: KeyPair, val spec: KeyGenParameterSpec)

  private val stored = ConcurrentHashMap<String, Entry>()

  init {
    service("KeyStore", "AndroidKeyStore") { Store() }
    service("KeyPairGenerator", "EC") { Generator() }
    service("KeyFactory", "EC") { Factory() }
  }

  private fun service(type: String, algorithm: String, create: () -> Any) =
    putService(object : Service(this, type, algorithm, "keystore.AndroidKeyStoreProvider", null, null) {
      override fun newInstance(constructorParameter: Any?) = create()
    })

  /** Carries the public key of a stored pair, as the Keystore's self-signed certificate does. */
  private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun toString() = "certificate for $key"
    override fun getEncoded() = unsupported()
    override fun verify(key: PublicKey) = unsupported()
    override fun verify(key: PublicKey, sigProvider: String) = unsupported()
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.keys?.private
    override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) =
      stored[alias]?.let { KeyStore.PrivateKeyEntry(it.keys.private, arrayOf(KeyCertificate(it.keys.public))) }
    override fun engineDeleteEntry(alias: String) {
      stored.remove(alias)
    }
    override fun engineIsKeyEntry(alias: String) = unsupported()
    override fun engineIsCertificateEntry(alias: String) = unsupported()
    override fun engineGetCertificateChain(alias: String) = unsupported()
    override fun engineGetCertificate(alias: String) = unsupported()
    override fun engineAliases() = unsupported()
    override fun engineSize() = unsupported()
    override fun engineGetCreationDate(alias: String) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
  }

  private inner class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "not initialized" }
      if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
      // Builds a plain JDK EC key from the spec's curve alone; the purposes, digests and unlock
      // setting are stored but never enforced, and the private key is an ordinary in-memory key,
      // unlike the Android Keystore, which refuses uses the spec did not allow.
      val keys = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
      stored[spec.keystoreAlias] = Entry(keys, spec)
      return keys
    }
  }

  private inner class Factory : KeyFactorySpi() {
    override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
      val (alias, entry) = stored.entries.first { it.value.keys.private == key }
      val spec = entry.spec
      // Reports every key as generated in software outside secure hardware, with no user
      // authentication and the curve's field size as key size, whatever KeySpec class was
      // requested; a real Keystore reports the security level the device actually gave the key.
      return keySpec.cast(
        KeyInfo(
          alias, false, KeyProperties.ORIGIN_GENERATED,
          (entry.keys.public as ECKey).params.curve.field.fieldSize, null, null, null, spec.purposes, arrayOf(),
          arrayOf(), spec.digests, arrayOf(), false, 0, 0, false, false, spec.isUnlockedDeviceRequired, false,
          false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
        ),
      )
    }

    override fun engineGeneratePublic(keySpec: KeySpec) = unsupported()
    override fun engineGeneratePrivate(keySpec: KeySpec) = unsupported()
    override fun engineTranslateKey(key: Key) = unsupported()
  }
}
