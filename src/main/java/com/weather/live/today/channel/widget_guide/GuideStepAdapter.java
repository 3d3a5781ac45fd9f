package com.weather.live.today.channel.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class GuideStepAdapter extends FragmentPagerAdapter {

  /**
   * Shared with the caller, not copied, so getCount follows later changes to the list.
   */
  List<GuideStep> steps;

  /**
   * Instantiates a new guide step adapter.
   *
   * @param fm    the fragment manager
   * @param steps the guide steps
   */
  public GuideStepAdapter(FragmentManager fm, List<GuideStep> steps) {
    super(fm);
    this.steps = steps;
  }

  @Override
  public Fragment getItem(int position) {
    // Called only for positions that don't yet have a cached page fragment.
    return PagerWidgetGuideItem.newInstance(steps.get(position));
  }


  @Override
  public int getCount() {
    return steps.size();
  }
}
