// Stand-in for the native library snpe-android behind com.qualcomm.qti.snpe.SNPE (not served
// anywhere): a Robolectric shadow for its natives. The stand-in network runs in Java, so there is
// no native runtime to set up.
package com.selvaria.nativelibs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.qualcomm.qti.snpe.SNPE", isInAndroidSdk = false)
public class ShadowSNPE {

    @Implementation
    protected static void nativeInit(String nativeLibraryDir) {
    }
}
