/*
 * Lazy factory that builds a new DispatchScheduler on each get() call. It pulls an executor,
 * settings store, clock, event encoder and sender config from its five providers and casts each
 * one to the type the constructor expects.
 */
package app.mesh;

import java.util.concurrent.Executor;

public final class DispatchSchedulerProvider implements InstanceFactory {
    public final InstanceProvider executor;
    public final InstanceProvider settings;
    public final SchedulerClock clock;
    public final InstanceProvider encoder;
    public final InstanceProvider config;

    public DispatchSchedulerProvider(InstanceProvider executor, InstanceProvider settings, SchedulerClock clock, InstanceProvider encoder, InstanceProvider config) {
        this.executor = executor;
        this.settings = settings;
        this.clock = clock;
        this.encoder = encoder;
        this.config = config;
    }

    @Override
    public final Object get() {
        // Nothing is cached, so every call builds a separate scheduler. A provider that yields the
        // wrong type fails here with a ClassCastException.
        return new DispatchScheduler((Executor) this.executor.get(), (SettingsStore) this.settings.get(), (SchedulerClock) this.clock.get(), (EventEncoder) this.encoder.get(), (SenderConfig) this.config.get());
    }
}
