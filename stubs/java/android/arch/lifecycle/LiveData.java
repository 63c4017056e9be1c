// Stand-in for android.arch.lifecycle (not served): a value held for observers, delivered while their owner is
// started and dropped with it when the owner is destroyed.
package android.arch.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, LifecycleOwner> mObservers = new LinkedHashMap<>();
    private T mData;
    private int mActiveCount;

    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || mObservers.containsKey(observer)) {
            return;
        }
        mObservers.put(observer, owner);
        owner.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObserver(observer);
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
        // Counts the observer active and hands it the value at once, whatever the owner's state;
        // the library waits until the owner is at least STARTED.
        if (mActiveCount++ == 0) {
            onActive();
        }
        if (mData != null) {
            observer.onChanged(mData);
        }
    }

    public void removeObserver(Observer<? super T> observer) {
        if (mObservers.remove(observer) != null && --mActiveCount == 0) {
            onInactive();
        }
    }

    protected void setValue(T value) {
        mData = value;
        for (Observer<? super T> observer : new java.util.ArrayList<>(mObservers.keySet())) {
            observer.onChanged(value);
        }
    }

    public T getValue() {
        return mData;
    }

    public boolean hasObservers() {
        return !mObservers.isEmpty();
    }

    public boolean hasActiveObservers() {
        return mActiveCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
