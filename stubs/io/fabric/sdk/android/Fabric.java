// Stand-in for the Fabric crash-report SDK (io.fabric.sdk.android.Fabric). It contacts no server: the
// first call to with() records the context and the kits it was given; later calls return that instance.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(context, new ArrayList<Kit>(Arrays.asList(kits)));
        }
        return singleton;
    }
}
