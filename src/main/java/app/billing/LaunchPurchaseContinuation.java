/*
 * Keeps the local state of a paused launchPurchaseFlow call (activity, product id, extra argument
 * and step label), so that on resumption the flow is re-entered with the same inputs and this
 * continuation.
 */
package app.billing;

import android.app.Activity;

import coroutines.BaseContinuation;

public final class LaunchPurchaseContinuation extends BaseContinuation {
    public Object result;
    public BillingRepository savedRepository;
    public Activity activity;
    public String productId;
    public Object argument;
    public int label;
    public final BillingRepository repository;

    public LaunchPurchaseContinuation(BillingRepository billingRepository, BaseContinuation completion) {
        super(completion);
        this.repository = billingRepository;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Throwable {
        this.result = obj;
        // sign bit marks this call as a resumption
        this.label |= Integer.MIN_VALUE;
        // The activity field must hold an AppShellActivity and argument a String or null, or these
        // casts throw ClassCastException on resume.
        return this.repository.launchPurchaseFlow((AppShellActivity) this.activity, this.productId, (String) this.argument, this);
    }
}
