/*
 * Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (io.fabric.sdk.android:fabric), which
 * no registry here serves. A kit is one Fabric service handed to Fabric.with; this stand-in runs
 * no service.
 */
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
