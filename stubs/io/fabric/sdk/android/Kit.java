// Stand-in for the Fabric crash-report SDK's kit type (io.fabric.sdk.android.Kit): a service handed to
// Fabric.with. It sends nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
