// Stand-in for the Crashlytics crash-report kit (com.crashlytics.android.Crashlytics). It reports nothing;
// Fabric.with only records it.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
