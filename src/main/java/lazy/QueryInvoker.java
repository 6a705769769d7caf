package lazy;

import function.Supplier;

/**
 * Keeps no result, so each invoke() calls Lookups.resolve again.
 */
class QueryInvoker implements Supplier {
    private final Lookups lookup;

    public QueryInvoker(Lookups lookup) {
        this.lookup = lookup;
    }

    @Override // function.Supplier
    public Object invoke() {
        return Lookups.resolve(this.lookup);
    }
}
