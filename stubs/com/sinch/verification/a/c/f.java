/*
 * Stand-in for an internal class of Sinch's verification SDK (com.sinch.verification.a.c.f). It
 * exists only so that com.sinch.a.c in src/main compiles (the return type of c.c(Object)).
 */
package com.sinch.verification.a.c;

public final class f {
}
