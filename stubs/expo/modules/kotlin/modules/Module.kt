// Stand-in for the Expo modules runtime (expo-modules-core), the host that loads this module inside a
// React Native app: only what LedgerNativeModule calls, plus a way for the host to call its functions.
package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinition
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val functions = linkedMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  // The forms with parameters are member extensions, so a call without parameters takes this member.
  fun AsyncFunction(name: String, body: () -> Any?) {
    // Runs the body at once on the caller's thread and returns its value, whereas Expo runs an
    // AsyncFunction asynchronously and resolves a JS promise.
    functions[name] = { body() }
  }

  fun <P0> ModuleDefinition.AsyncFunction(name: String, body: (P0) -> Any?) {
    functions[name] = { a -> body(a[0] as P0) }
  }

  fun <P0, P1, P2, P3, P4> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> Any?) {
    functions[name] = { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }
  }

  /** Runs the function [name] with [args], as the host does for a call from JS. */
  fun call(name: String, args: List<Any?> = emptyList()): Any? {
    val function = functions[name] ?: throw NoSuchElementException("$name: no such function in ${this.name}")
    return function(args)
  }
}
