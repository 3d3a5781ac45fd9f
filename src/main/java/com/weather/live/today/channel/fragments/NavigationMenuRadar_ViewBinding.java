/*
 * Butter Knife binding for NavigationMenuRadar, built the same way: it finds the auto-start row
 * and its container in the source view, assigns them to the target's fields, and routes debounced
 * clicks on the row to onViewClicked. unbind clears the fields and the listener, and it can run
 * only once.
 */
package com.weather.live.today.channel.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weather.live.today.channel.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
  private NavigationMenuRadar target;

  /**
   * Held so unbind can detach the listener from this exact view.
   */
  private View viewAutoStartManager;

  public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar target, View source) {
    this.target = target;

    View view;
    // Throws if ll_auto_start_manager is not under source; the description string goes into that
    // error.
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    viewAutoStartManager = view;
    // Debounced, so rapid repeat taps call onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked();
      }
    });
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    NavigationMenuRadar target = this.target;
    // Setting target to null right after this check makes a repeated unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;

    viewAutoStartManager.setOnClickListener(null);
    viewAutoStartManager = null;
  }
}
