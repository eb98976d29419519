/*
 * Stand-in for the FGL SDK's injection helpers (com.sysafen.sdk.tools): END_INJECTION only marks
 * where the injected code ends, and does nothing when it runs.
 */
package com.sysafen.sdk.tools;

public class InjectionUtils {
    public static void END_INJECTION() {}
}
