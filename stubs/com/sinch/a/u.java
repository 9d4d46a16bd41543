/*
 * Stand-in for an internal class of Sinch's verification SDK (com.sinch.a.u). It exists only so
 * that com.sinch.a.c in src/main compiles (the parameter type of c.a(u)).
 */
package com.sinch.a;

final class u {
}
