/*
 * Stand-in for com.crashlytics.android.Crashlytics of Fabric Crashlytics
 * (com.crashlytics.sdk.android:crashlytics), which no registry here serves. No-op crash reporting:
 * the kit only holds its core; nothing is recorded or sent.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** No-op: the user is not recorded. */
    public static void setUserName(String name) {
    }

    /** No-op: the user is not recorded. */
    public static void setUserIdentifier(String identifier) {
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            if (core == null) core = new CrashlyticsCore.Builder().build();
            return new Crashlytics(core);
        }
    }
}
