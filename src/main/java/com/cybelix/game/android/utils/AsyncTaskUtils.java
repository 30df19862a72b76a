package com.cybelix.game.android.utils;

import android.os.AsyncTask;

public class AsyncTaskUtils {

    /** Runs the task on the shared thread pool, so tasks do not wait for one another. */
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeAsyncTask(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
