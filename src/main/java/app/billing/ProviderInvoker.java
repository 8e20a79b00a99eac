/*
 * Supplies the server URL on demand by asking the activity's server URL store to resolve it from
 * the production and local default URLs.
 */
package app.billing;

import kotlin.jvm.functions.Function0;

public final class ProviderInvoker implements Function0<String> {
    public final int kind;
    public final AppShellActivity activity;

    public ProviderInvoker(AppShellActivity appShellActivity, int kind) {
        this.kind = kind;
        this.activity = appShellActivity;
    }

    @Override
    public final String invoke() {
        // Both branches run the same lookup, so every kind value yields the same URL.
        switch (this.kind) {
            case 0:
                return this.activity.getServerUrlStore().resolveServerUrl(this.activity.getProductionUrl(), this.activity.getLocalDefaultUrl());
            default:
                return this.activity.getServerUrlStore().resolveServerUrl(this.activity.getProductionUrl(), this.activity.getLocalDefaultUrl());
        }
    }
}
