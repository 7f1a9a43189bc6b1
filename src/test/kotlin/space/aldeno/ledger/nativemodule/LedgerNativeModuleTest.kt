/*
 * Exercises LedgerNativeModule through the stub definition's call: each test builds a new
 * definition over a newly installed in-memory keystore, calls functions by name with Base64
 * strings and Ints, and checks the results and thrown messages. Signatures are checked with the
 * JDK's own verifier rather than through the module, and the keystore starts empty in every test
 * because setUp replaces the provider.
 */
package space.aldeno.ledger.nativemodule

import android.util.Base64
import expo.modules.kotlin.modules.ModuleDefinition
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyFactory
import java.security.Security
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class LedgerNativeModuleTest {
  private lateinit var module: ModuleDefinition

  @Before
  fun setUp() {
    // Security.addProvider returns -1 and adds nothing when a provider of that name is already
    // installed, so without this removal the previous test's provider, with its stored keys, would
    // stay in use.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    module = LedgerNativeModule().definition()
  }

  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  private fun unb64(value: Any?) = Base64.decode(value as String, Base64.NO_WRAP)

  /**
   * Returns the message of whatever Exception the call throws and fails the test if the call
   * returns normally; the varargs become the argument list the stub indexes.
   */
  private fun message(name: String, vararg args: Any?) =
    assertThrows(Exception::class.java) { module.call(name, args.toList()) }.message

  // Verifies a signature the module printed against the 65-byte point it printed.
  private fun verifies(publicKey: Any?, data: ByteArray, signature: Any?): Boolean {
    // The fixed prefix is joined in front of the raw point so that the whole parses as an
    // X509EncodedKeySpec, which lets the JDK KeyFactory rebuild the public key.
    val header = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgA=", Base64.DEFAULT)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(header + unb64(publicKey)))
    return Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(data)
      // SHA256withECDSA verification expects a DER-encoded signature, so this returns true only if
      // the module hashes the data with SHA-256 and returns its signature in that form.
      verify(unb64(signature))
    }
  }

  @Test
  fun apnsEnvironmentIsNullOnAndroid() {
    assertEquals("LedgerNative", module.name)
    assertNull(module.call("apnsEnvironment"))
  }

  @Test
  fun argon2idMatchesReferenceAndReportsRefusedParameters() {
    val hash = module.call("argon2id", listOf(b64("password".toByteArray()), b64("somesalt".toByteArray()), 64, 2, 1))
    // The expected value is 64 hex characters, so the module must return exactly 32 bytes for
    // these inputs.
    assertEquals("09316115d5cf24ed5a15a31a3ba326e5cf32edc24702987c02b6566f61913cf7",
      unb64(hash).joinToString("") { "%02x".format(it) })
    // Unlike the call above, this one passes 0 as its fourth argument, which the module refuses
    // with the asserted message instead of returning a hash.
    assertEquals("Time cost is too small", message("argon2id", b64("pw".toByteArray()), b64("somesalt".toByteArray()), 1, 0, 1))
  }

  @Test
  fun deviceKeyIsCreatedOnceSignsAndIsDeleted() {
    // Signing before any device key exists must throw the module's no-device-key message.
    assertEquals("нет ключа устройства", message("sign", b64(byteArrayOf(1))))
    val first = module.call("getOrCreateDeviceKey") as Map<*, *>
    assertEquals(65, unb64(first["publicKey"]).size)
    assertEquals("software", first["hardware"])
    assertEquals(true, first["created"])
    val again = module.call("getOrCreateDeviceKey") as Map<*, *>
    assertEquals(first["publicKey"], again["publicKey"])
    assertEquals(false, again["created"])

    val data = "hello".toByteArray()
    assertTrue(verifies(first["publicKey"], data, module.call("sign", listOf(b64(data)))))

    assertEquals(true, module.call("deleteDeviceKey"))
    assertEquals(false, module.call("deleteDeviceKey"))
    assertEquals("нет ключа устройства", message("sign", b64(data)))
    // Once the key is deleted, the next call generates a new pair, so its public key differs from
    // the first.
    assertNotEquals(first["publicKey"], (module.call("getOrCreateDeviceKey") as Map<*, *>)["publicKey"])
  }

  @Test
  fun pairKeyIsSeparateFromDeviceKeySignsAndIsDeleted() {
    assertEquals("нет ключа пары", message("signPair", b64(byteArrayOf(1))))
    val device = module.call("getOrCreateDeviceKey") as Map<*, *>
    val pair = module.call("getOrCreatePairKey") as Map<*, *>
    assertEquals(true, pair["created"])
    assertNotEquals(device["publicKey"], pair["publicKey"])
    assertEquals(false, (module.call("getOrCreatePairKey") as Map<*, *>)["created"])

    val data = "pair".toByteArray()
    val signature = module.call("signPair", listOf(b64(data)))
    assertTrue(verifies(pair["publicKey"], data, signature))
    // The same signature must fail against the device key, which shows that signPair uses a
    // different private key.
    assertFalse(verifies(device["publicKey"], data, signature))

    assertEquals(true, module.call("deletePairKey"))
    assertEquals(false, module.call("deletePairKey"))
    assertEquals("нет ключа пары", message("signPair", b64(data)))
    // Deleting the pair key must leave the device key in place, so the same public key comes back.
    assertArrayEquals(unb64(device["publicKey"]), unb64((module.call("getOrCreateDeviceKey") as Map<*, *>)["publicKey"]))
  }
}
