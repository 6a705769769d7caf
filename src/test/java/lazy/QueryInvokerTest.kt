/*
 * Each invoke queries Lookups again: two calls return 1 then 2, not a cached value.
 */
package lazy

import org.junit.Assert.assertEquals
import org.junit.Test

class QueryInvokerTest {
  @Test
  fun eachInvokeResolvesAgain() {
    var queries = 0
    val invoker = QueryInvoker(Lookups { ++queries })
    assertEquals(listOf(1, 2), listOf(invoker.invoke(), invoker.invoke()))
  }
}
