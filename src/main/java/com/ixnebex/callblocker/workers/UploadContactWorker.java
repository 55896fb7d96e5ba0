package com.ixnebex.callblocker.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * MainActivity builds a periodic request for this worker but never enqueues it, so it has no work
 * to do.
 */
public class UploadContactWorker extends Worker {

    public UploadContactWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        return Result.success();
    }
}
