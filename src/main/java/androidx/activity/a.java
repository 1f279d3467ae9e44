/*
 * Routes back gestures to the most recently added enabled callback in a stack, and runs the
 * fallback Runnable when none is enabled. On API 33 and later the constructor builds a platform
 * OnBackInvokedCallback whose handlers call back into this object; on 34 and later it also gets
 * start, progress and cancel events. Adding a callback through a lifecycle owner calls e(), which
 * works out whether any callback is enabled and, only when that answer changes, has d() register
 * or unregister the platform callback. c() dispatches a back press and b() a cancel; both prefer
 * the in-progress callback held in c and then clear it.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Iterator;
import java.util.ListIterator;

import app.mesh.BackActionHandler;
import app.mesh.BackEventHandler;
import app.mesh.BackInvokedCallbackAdapter;
import app.mesh.BackInvokedCallbackApi;
import app.mesh.BackPressedCallback;
import app.mesh.CancelBackCallback;
import app.mesh.Lifecycle;
import app.mesh.LifecycleOwner;
import app.mesh.LifecycleState;
import app.mesh.OnBackInvokedDispatcherCompat;
import app.mesh.OnBackPressedCallbackStack;

public final class a {
    public final Runnable a;

    /**
     * Stack of registered callbacks; its last element is the top, so searches run backwards from
     * the end.
     */
    public final OnBackPressedCallbackStack b;
    /**
     * Callback already chosen for a gesture in progress; b() and c() use it instead of searching,
     * then set it to null.
     */
    public BackPressedCallback c;

    /**
     * Result of the last e() call, kept so the platform callback is toggled only when the result
     * changes.
     */
    public boolean g;
    /**
     * True while d is registered with e, so d() never registers or unregisters it twice.
     */
    public boolean f;
    public OnBackInvokedCallback d;
    public OnBackInvokedDispatcher e;

    public a(Runnable onBackPressedFallback) {
        this.a = onBackPressedFallback;
        this.b = new OnBackPressedCallbackStack();
        
        // Below API 33 d stays null, so d() never registers anything with the platform.
        if (Build.VERSION.SDK_INT >= 33) {
            if (Build.VERSION.SDK_INT >= 34) {
                this.d = BackInvokedCallbackApi.createAnimationCallback(
                        new BackEventHandler(this, 0),
                        new BackEventHandler(this, 1),
                        new BackActionHandler(this, 0),
                        new BackActionHandler(this, 1)
                );
                return;
            }
            // API 33 gets the simpler adapter, which has only a single action handler.
            this.d = new BackInvokedCallbackAdapter(1, new BackActionHandler(this, 2));
        }
    }

    public final void a(LifecycleOwner owner, BackPressedCallback onBackPressedCallback) {
        BackInvokedCallbackApi.checkParameterNotNull(onBackPressedCallback, "onBackPressedCallback");
        Lifecycle lifecycle = owner.getLifecycle();
        // A destroyed owner gets nothing: no cancellable is created and the callback is left
        // alone.
        if (((androidx.lifecycle.a) lifecycle).c == LifecycleState.DESTROYED) {
            return;
        }
        OnBackPressedDispatcher$LifecycleOnBackPressedCancellable cancellable = new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        // Works out the enabled flag again so the platform registration follows the new callback.
        e();
        onBackPressedCallback.enabledChangedCallback = new CancelBackCallback(0, this);
    }

    public final void b() {
        Object obj;
        BackPressedCallback backPressedCallback = this.c;
        if (backPressedCallback == null) {
            OnBackPressedCallbackStack onBackPressedCallbackStack = this.b;
            // Walks from the top down and stops at the first enabled entry; with [A enabled, B
            // disabled] the result is A.
            ListIterator listIterator = onBackPressedCallbackStack.listIterator(onBackPressedCallbackStack.size());
            while (true) {
                if (listIterator.hasPrevious()) {
                    obj = listIterator.previous();
                    if (((BackPressedCallback) obj).isEnabled) {
                        break;
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            backPressedCallback = (BackPressedCallback) obj;
        }
        // Cleared before the handler runs, so the next gesture searches afresh.
        this.c = null;
        if (backPressedCallback != null) {
            backPressedCallback.handleOnBackCancelled();
        }
    }

    public final void c() {
        Object obj;
        BackPressedCallback backPressedCallback = this.c;
        if (backPressedCallback == null) {
            OnBackPressedCallbackStack onBackPressedCallbackStack = this.b;
            onBackPressedCallbackStack.getClass();
            ListIterator listIterator = onBackPressedCallbackStack.listIterator(onBackPressedCallbackStack.elementCount);
            while (true) {
                if (listIterator.hasPrevious()) {
                    obj = listIterator.previous();
                    if (((BackPressedCallback) obj).isEnabled) {
                        break;
                    }
                } else {
                    obj = null;
                    break;
                }
            }
            backPressedCallback = (BackPressedCallback) obj;
        }
        this.c = null;
        if (backPressedCallback != null) {
            backPressedCallback.handleOnBackPressed();
        } else {
            // No enabled callback and no gesture in progress, so the fallback handles the press.
            this.a.run();
        }
    }

    public final void d(boolean z) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.e;
        if (onBackInvokedDispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.d;
            if (onBackInvokedCallback != null) {
                // Acts only on a change of state, so calls that repeat the same value do nothing.
                if (z && !this.f) {
                    OnBackInvokedDispatcherCompat.registerCallback(onBackInvokedDispatcher, onBackInvokedCallback);
                    this.f = true;
                } else if (!z && this.f) {
                    OnBackInvokedDispatcherCompat.unregisterCallback(onBackInvokedDispatcher, onBackInvokedCallback);
                    this.f = false;
                }
            }
        }
    }

    public final void e() {
        boolean z = this.g;
        OnBackPressedCallbackStack onBackPressedCallbackStack = this.b;
        boolean z2 = false;
        // An empty stack leaves z2 false.
        if (onBackPressedCallbackStack == null || !onBackPressedCallbackStack.isEmpty()) {
            Iterator it = onBackPressedCallbackStack.iterator();
            while (it.hasNext()) {
                if (((BackPressedCallback) it.next()).isEnabled) {
                    z2 = true;
                    break;
                }
            }
        }
        this.g = z2;
        // For example, when the first enabled callback is added, g goes from false to true and
        // d(true) registers the platform callback.
        if (z2 != z && Build.VERSION.SDK_INT >= 33) {
            d(z2);
        }
    }
}
