/*
 * Replacement for com.mt.mtframework.MtThread, an outside library that no registry serves: an
 * AsyncTask that runs the first function in the background and the second, when given, on the UI
 * thread once the first has ended.
 */
package com.mt.mtframework;

import android.os.AsyncTask;

public class MtThread extends AsyncTask<VoidFunction, Void, VoidFunction> {

    @Override
    protected VoidFunction doInBackground(VoidFunction... functions) {
        if (functions.length > 0 && functions[0] != null) {
            functions[0].Function();
        }
        return functions.length > 1 ? functions[1] : null;
    }

    @Override
    protected void onPostExecute(VoidFunction uiFunction) {
        if (uiFunction != null) {
            uiFunction.Function();
        }
    }
}
