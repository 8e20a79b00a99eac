/*
 * Holds the paused state of the repository's waitForConnection call: the resume value, a saved
 * repository and a step label.
 */
package app.billing;

import coroutines.BaseContinuation;

public final class ConnectContinuation extends BaseContinuation {
    public Object result;
    public BillingRepository savedRepository;
    public int label;
    public final BillingRepository repository;

    public ConnectContinuation(BillingRepository billingRepository, BaseContinuation completion) {
        super(completion);
        this.repository = billingRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Throwable {
        this.result = obj;
        // sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // Passing this object back lets waitForConnection continue from its saved label.
        return this.repository.waitForConnection(this);
    }
}
