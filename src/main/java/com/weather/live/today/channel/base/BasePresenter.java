package com.weather.live.today.channel.base;

/**
 * Abstract base presenter class
 */
public abstract class BasePresenter<V extends MvpView> {
    /**
     * Store view
     */
    private V view;

    /**
     * Attach view to presenter
     *
     * @param view the view to store
     */
    public void attachView(V view) {
        // Holds at most one view. Attaching a new view replaces the old one.
        this.view = view;
    }

    /**
     * Detach view from presenter
     */
    public void detachView() {
        this.view = null;
    }

    /**
     * Returns null before attachView and after detachView, so callers must check for null.
     */
    public V getView() {
        return view;
    }
}
