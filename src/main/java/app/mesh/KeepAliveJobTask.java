/*
 * Runs GubuKeepAliveJobService's keep-alive work for one job on the worker thread that onStartJob
 * starts. The kind field records the caller (onStartJob uses 8); every kind runs the same work,
 * which ends the job with jobFinished.
 */
package app.mesh;

import android.app.job.JobParameters;
import android.content.Context;

import com.syravia.sovereign.GubuKeepAliveJobService;

public final class KeepAliveJobTask implements Runnable {
    public final GubuKeepAliveJobService service;
    public final Context context;
    public final JobParameters parameters;
    public final int kind;

    public KeepAliveJobTask(GubuKeepAliveJobService service, Context context, JobParameters parameters, int kind) {
        this.service = service;
        this.context = context;
        this.parameters = parameters;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GubuKeepAliveJobService.runKeepAliveWork(service, context, parameters);
    }
}
