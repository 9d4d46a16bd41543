/*
 * Declares the interface that the AsyncTask wrapper in this package calls into. It is made of many
 * overloads that share short names and differ only by parameter list.
 */
package com.sinch.a;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface c {

    /**
     * Overloads of a are chosen by the static type of the argument at compile time, so a call with
     * a plain Object argument reaches only a(Object result).
     */
    Object a(c listener);

    void a(int status, String message, String dataString, Map headers);

    void a(u response);

    void a(Exception exception);

    void a(Object result);

    void a(JSONObject jsonObject);

    void a(boolean shouldRetry, boolean invalidateVerification, JSONObject errorObject);

    boolean a();

    boolean a(Runnable runnable);

    void b(c task);

    void b(Exception exception);

    void b(Object result);

    com.sinch.verification.a.c.f c(Object response);

    void c(c task);

    void c(String key, String value);

    void d();

    void d(String key, String value);

    void e();

    void e(String key, String value);

    void f();

    void f(String key, String value);

    void g(String key, String value);

    boolean g();

    int h();

    void h(String key, String value);

    void i();

    void j();

    void k();

    void l();

    List m();

    void n();
}
