/* Stand-in for the FGL SDK's insertion places (com.sysafen.sdk.tools). */
package com.sysafen.sdk.tools;

public enum InsertionLocation {
    START_OF_METHOD
}
