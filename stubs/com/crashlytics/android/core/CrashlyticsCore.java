// Stand-in for Crashlytics' core kit (a retired outside service): holds its "disabled" setting only.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsCore extends Fabric.Kit {
    final boolean disabled;

    private CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
