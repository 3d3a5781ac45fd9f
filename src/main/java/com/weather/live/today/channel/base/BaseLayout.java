package com.weather.live.today.channel.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * This is the abstracted class of layout custom view. The used by class will be custom drawn
 * view and it needs to attached to the parent activity.
 */
public abstract class BaseLayout extends FrameLayout implements BaseLayoutView {
    /**
     * The base activity that is being attached by this layout
     */
    private BaseActivity baseActivity;

    /**
     * This is the default constructor and it will provide default code block.
     *
     * @param context current context that is being used
     */
    public BaseLayout(Context context) {
        super(context);
        // This runs before the subclass constructor body, so onBaseLayoutAttached is called before
        // the subclass fields are assigned.
        bindBaseActivity(context);
    }

    /**
     * This method will be called from the constructor and the job for this method
     * will binding the base activity and call the onBaseLayoutAttached() event.
     */
    private void bindBaseActivity(Context context) {
        // Only an activity context is bound. For any other context getBaseActivity returns null
        // and no callback is made.
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onBaseLayoutAttached();
        }
    }

    /**
     * Subclasses create and wire their child views here.
     */
    protected abstract void setupViews();

    /**
     * This will return the current base activity that will bind to this layout.
     * If the current parent activity is not extended to BaseActivity, it will be
     * returning the Null.
     *
     * @return the baseActivity the current parent activity
     */
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
