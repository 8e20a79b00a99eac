/*
 * Stores a paused restorePurchases call's state (an item list, iterator and step label). On
 * resumption it records the result and calls restorePurchases again with this continuation as its
 * only argument.
 */
package app.billing;

import coroutines.BaseContinuation;

import java.util.Iterator;
import java.util.List;

public final class RestorePurchasesContinuation extends BaseContinuation {
    public Object result;
    public BillingRepository savedRepository;
    public List items;
    public Iterator iterator;
    public final BillingRepository repository;
    public int label;

    public RestorePurchasesContinuation(BillingRepository billingRepository, BaseContinuation completion) {
        super(completion);
        this.repository = billingRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Throwable {
        // The resume value is stored before re-entry, so it is available when restorePurchases
        // runs again.
        this.result = obj;
        // sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        return this.repository.restorePurchases(this);
    }
}
