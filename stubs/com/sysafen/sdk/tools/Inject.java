/*
 * Stand-in for the FGL SDK's injection marker (com.sysafen.sdk.tools): an annotation that its
 * build tool reads; nothing reads it here.
 */
package com.sysafen.sdk.tools;

public @interface Inject {
    InsertionLocation insertion();

    InjectionMethod method();
}
