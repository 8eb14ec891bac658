/*
 * Base for RxJava observers: subclasses supply every Observer callback, and nothing here assigns
 * disposable, so it starts null.
 */
package app.lib.util;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Observer that keeps the subscription it was given.
 */
public abstract class BaseObserver implements Observer<Object> {
    public Disposable disposable = null;
}
