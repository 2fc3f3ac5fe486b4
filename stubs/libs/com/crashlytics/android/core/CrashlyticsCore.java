/*
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore of Fabric Crashlytics
 * (com.crashlytics.sdk.android:crashlytics-core), which no registry here serves. No-op crash
 * reporting: nothing is recorded or sent.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit<Void> {

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
