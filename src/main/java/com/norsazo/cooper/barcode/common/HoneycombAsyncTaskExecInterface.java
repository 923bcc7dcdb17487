/*
 * Implements AsyncTaskExecInterface by passing each task and its arguments to executeOnExecutor
 * with AsyncTask's shared thread pool.
 */
package com.norsazo.cooper.barcode.common;

import android.os.AsyncTask;

/*
 * Runs tasks in parallel on AsyncTask.THREAD_POOL_EXECUTOR.
 */
public final class HoneycombAsyncTaskExecInterface implements AsyncTaskExecInterface {

  @Override
  @SafeVarargs
  public final <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
  }
}
