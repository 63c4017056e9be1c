// Stand-in for android.arch.lifecycle (not served): an observer told of each lifecycle event.
package android.arch.lifecycle;

public interface GenericLifecycleObserver extends LifecycleObserver {
    void onStateChanged(LifecycleOwner source, Lifecycle.Event event);
}
