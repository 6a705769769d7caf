// The start: runs the host example under Robolectric, reading the script from standard input, one
// call or host line a line; end of input fires OnDestroy and ends the run.
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    val host = Host()
    println("gateway at ${host.gateway.url}")
    System.`in`.bufferedReader().forEachLine { line ->
      println("> $line")
      host.run(line)
    }
    host.destroy()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(HostExample::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
