/*
 * Keeps a paused queryProductDetails call's state (input list, a result list, iterator and step
 * label). On resumption it re-enters queryProductDetails with the saved input list and itself.
 */
package app.billing;

import coroutines.BaseContinuation;

import java.util.Iterator;
import java.util.List;

public final class QueryProductsContinuation extends BaseContinuation {
    public Object result;
    public BillingRepository savedRepository;
    public List inputList;
    public List resultList;
    public Iterator iterator;
    public int label;
    public final BillingRepository repository;

    public QueryProductsContinuation(BillingRepository billingRepository, BaseContinuation completion) {
        super(completion);
        this.repository = billingRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Throwable {
        this.result = obj;
        // sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // inputList must still hold the original argument, because resuming re-reads it from this
        // field rather than receiving it again.
        return this.repository.queryProductDetails(this.inputList, this);
    }
}
