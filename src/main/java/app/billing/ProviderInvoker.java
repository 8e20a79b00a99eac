package app.billing;

import kotlin.jvm.functions.Function0;

public final class ProviderInvoker implements Function0<String> {
    public final int kind;
    public final AppShellActivity config;

    public ProviderInvoker(AppShellActivity appShellActivity, int kind) {
        this.kind = kind;
        this.config = appShellActivity;
    }

    @Override
    public final String invoke() {
        // Every kind resolves the same way: the store's resolve gets the production URL and the
        // local default URL, and its result is returned.
        switch (this.kind) {
            case 0:
                AppShellActivity appShellActivity = this.config;
                return appShellActivity.getServerUrlStore().resolveServerUrl(appShellActivity.getProductionUrl(), appShellActivity.getLocalDefaultUrl());
            default:
                AppShellActivity appShellActivity2 = this.config;
                return appShellActivity2.getServerUrlStore().resolveServerUrl(appShellActivity2.getProductionUrl(), appShellActivity2.getLocalDefaultUrl());
        }
    }
}
