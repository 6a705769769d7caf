// Stand-in for Expo modules core (expo.modules.kotlin.Promise): how a JS call's promise settles.
package expo.modules.kotlin

/** The caller's promise; the host gives each call its own and is told how it settles. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
