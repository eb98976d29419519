/* Stand-in for the FGL SDK's injection method names (com.sysafen.sdk.tools). */
package com.sysafen.sdk.tools;

public enum InjectionMethod {
    INSERT_OR_APPEND
}
