/*
 * Stand-in for an internal class of Sinch's verification SDK (com.sinch.verification.a.c.f). It
 * exists only so that the first commit's com.sinch.a.c compiles (the return type of c.c(Object)).
 */
package com.sinch.verification.a.c;

public final class f {
}
