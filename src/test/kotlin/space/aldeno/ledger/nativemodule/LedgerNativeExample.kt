package space.aldeno.ledger.nativemodule

import expo.modules.kotlin.modules.Module
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.Security

/**
 * Plays the host: loads the modules that expo-module.config.json registers, as autolinking does, and
 * runs the calls given in -Dcalls ("name arg arg; name …"), printing each call's result or error.
 */
@RunWith(RobolectricTestRunner::class)
class LedgerNativeExample {
  @Test
  fun run() {
    Security.addProvider(AndroidKeyStoreProvider())
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val module = (0 until modules.length())
      .map { (Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module).definition() }
      .first { it.name == "LedgerNative" }
    val calls = System.getProperty("calls").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
    if (calls.isEmpty()) println("LedgerNative: " + module.functions.keys.joinToString(", "))
    for (call in calls) {
      val words = call.split(Regex("\\s+"))
      val result = try {
        // Each word that parses as an Int is passed as one and the rest as strings, so "argon2id a
        // b 64 2 1" passes two strings and three Ints; a call with too few arguments fails inside
        // the stub and prints as an error.
        module.call(words[0], words.drop(1).map { it.toIntOrNull() ?: it }).toString()
      } catch (e: Exception) {
        "error: ${e.message}"
      }
      println("$call -> $result")
    }
  }
}
