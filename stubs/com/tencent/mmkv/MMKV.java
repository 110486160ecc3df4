// Stand-in for MMKV (com.tencent.mmkv): the real library needs its native code, which can't load on
// the JVM. initialize only makes and returns the root folder (<files dir>/mmkv), as the real one does.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {

    private MMKV() {
    }

    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
