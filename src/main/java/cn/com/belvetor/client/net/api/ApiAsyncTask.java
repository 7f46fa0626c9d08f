/*
 * Base for server calls run on a background thread. Subclasses implement the no-argument
 * doInBackground, and the final varargs override calls it and records an ApiException instead of
 * letting it escape. onPreExecute shows and onPostExecute dismisses the optional dialog, so
 * subclasses that override them must call super. A subclass checks isError() in onPostExecute
 * before it uses the result.
 */
package cn.com.belvetor.client.net.api;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Runs doInBackground() off the main thread; an ApiException sets isError() and message for
 * onPostExecute. With a progress text, a progress dialog is shown while it runs.
 */
public abstract class ApiAsyncTask<T> extends AsyncTask<Object, Void, T> {

    protected String message;
    private boolean error;
    private MaterialDialog progressDialog;

    public ApiAsyncTask() {
    }

    public ApiAsyncTask(Context context, String content) {
        // The dialog is indeterminate and the user cannot cancel it, so it stays until
        // onPostExecute dismisses it.
        progressDialog = new MaterialDialog.Builder(context).progress(true, 0).content(content).cancelable(false).build();
    }

    protected abstract T doInBackground() throws ApiException;

    @Override
    protected final T doInBackground(Object... params) {
        try {
            return doInBackground();
        } catch (ApiException e) {
            e.printStackTrace();
            error = true;
            message = e.getMessage();
            // A null result means failure only when isError() is true, since a successful call may
            // also return null.
            return null;
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public boolean isError() {
        return error;
    }
}
