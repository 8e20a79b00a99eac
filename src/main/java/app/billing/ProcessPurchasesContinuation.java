/*
 * Saves the state of a paused handlePurchases call, including an iterator and step label. On
 * resumption it records the result and re-enters handlePurchases with this continuation.
 */
package app.billing;

import coroutines.BaseContinuation;

import java.util.Iterator;

public final class ProcessPurchasesContinuation extends BaseContinuation {
    public Object result;
    public BillingRepository savedRepository;
    public Iterator iterator;
    public int label;
    public final BillingRepository repository;

    public ProcessPurchasesContinuation(BillingRepository billingRepository, BaseContinuation completion) {
        super(completion);
        this.repository = billingRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Throwable {
        this.result = obj;
        // sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // No other arguments are passed; every input handlePurchases needs on resume lives in this
        // object.
        return this.repository.handlePurchases(this);
    }
}
