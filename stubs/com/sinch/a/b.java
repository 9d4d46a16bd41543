/*
 * Stand-in for an internal class of Sinch's verification SDK (com.sinch.a.b). It exists only so
 * that com.sinch.a.a and com.sinch.a.c in src/main compile: a makes it as new b(this) and
 * passes it where a c is expected. Nothing in the app runs it, so every method does nothing.
 */
package com.sinch.a;

import com.sinch.verification.a.c.f;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

final class b implements c {

    b(a task) {
    }

    public Object a(c listener) { return null; }

    public void a(int status, String message, String dataString, Map headers) { }

    public void a(u response) { }

    public void a(Exception exception) { }

    public void a(Object result) { }

    public void a(JSONObject jsonObject) { }

    public void a(boolean shouldRetry, boolean invalidateVerification, JSONObject errorObject) { }

    public boolean a() { return false; }

    public boolean a(Runnable runnable) { return false; }

    public void b(c task) { }

    public void b(Exception exception) { }

    public void b(Object result) { }

    public f c(Object response) { return null; }

    public void c(c task) { }

    public void c(String key, String value) { }

    public void d() { }

    public void d(String key, String value) { }

    public void e() { }

    public void e(String key, String value) { }

    public void f() { }

    public void f(String key, String value) { }

    public void g(String key, String value) { }

    public boolean g() { return false; }

    public int h() { return 0; }

    public void h(String key, String value) { }

    public void i() { }

    public void j() { }

    public void k() { }

    public void l() { }

    public List m() { return null; }

    public void n() { }
}
