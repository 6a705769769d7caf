/*
 * Wraps a Lookups instance as a no-argument Kotlin function; each call returns Lookups.resolve for
 * that instance.
 */
package lazy;

import kotlin.jvm.functions.Function0;

class QueryInvoker implements Function0 {
    private final Lookups lookup;

    public QueryInvoker(Lookups lookup) {
        this.lookup = lookup;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return Lookups.resolve(this.lookup);
    }
}
