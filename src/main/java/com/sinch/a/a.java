/*
 * Wraps a c callback in an AsyncTask. The worker thread returns the callback's result for a new b
 * built around this task, and the callback's a(Object) receives that result on completion or
 * b(Object) receives it after cancellation.
 */
package com.sinch.a;

import android.os.AsyncTask;

final class a extends AsyncTask {
    private final c a;

    public a(final c callback) {
        super();
        this.a = callback;
    }

    @Override
    protected final Object doInBackground(final Object[] parameters) {
        return this.a.a(new b(this));
    }

    @Override
    protected final void onCancelled(final Object o) {
        this.a.b(o);
    }

    @Override
    public final void onPostExecute(final Object o) {
        this.a.a(o);
    }
}
