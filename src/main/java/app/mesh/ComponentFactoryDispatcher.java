/*
 * Builds a Firebase component from the container: mode 0 goes to DefaultHeartBeatController and
 * any other mode to FirebaseMessagingRegistrar, and both get the same Qualified key.
 */
package app.mesh;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.messaging.FirebaseMessagingRegistrar;

public final class ComponentFactoryDispatcher implements ComponentFactory {
    public final int mode;
    public final Qualified qualified;

    /**
     * Takes the qualifier first and the mode second, the reverse of the field order.
     */
    public ComponentFactoryDispatcher(Qualified qualified, int mode) {
        this.mode = mode;
        this.qualified = qualified;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (mode) {
            case 0:
                return DefaultHeartBeatController.c(this.qualified, componentContainer);
            default:
                return FirebaseMessagingRegistrar.a(this.qualified, componentContainer);
        }
    }
}
