package com.norsazo.cooper.barcode.common;

import android.os.AsyncTask;

/**
 * Starts an AsyncTask on the executor an implementation chooses.
 */
public interface AsyncTaskExecInterface {

  <T> void execute(AsyncTask<T, ?, ?> task, T... args);
}
