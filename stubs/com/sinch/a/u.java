/*
 * Stand-in for an internal class of Sinch's verification SDK (com.sinch.a.u). It exists only so
 * that the first commit's com.sinch.a.c compiles (the parameter type of c.a(u)).
 */
package com.sinch.a;

final class u {
}
