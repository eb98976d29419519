/*
 * Stand-in for Android's ExternalStorageFormatter service (com.android.internal.os.storage), which
 * newer Android no longer has: the action and component that start it.
 */
package com.android.internal.os.storage;

import android.content.ComponentName;

public class ExternalStorageFormatter {
    public static final String FORMAT_ONLY = "com.android.internal.os.storage.FORMAT_ONLY";
    public static final ComponentName COMPONENT_NAME =
            new ComponentName("android", "com.android.internal.os.storage.ExternalStorageFormatter");
}
