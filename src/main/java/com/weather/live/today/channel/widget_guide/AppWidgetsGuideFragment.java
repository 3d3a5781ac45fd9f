/*
 * Shows a paged walkthrough of four steps for adding home-screen widgets, with a circle indicator
 * and one next button. onViewCreated builds the step list, gives it to a GuideStepAdapter on the
 * child fragment manager, and links the pager to the indicator. After that, page selection and the
 * next button both read the same guideSteps list to decide whether the last page is showing. On
 * the last page the button's label and icon change, and a click goes to the activity's back
 * handling instead of paging.
 */
package com.weather.live.today.channel.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

  private Context context;
  private Unbinder unbinder;

  private GuideStepAdapter stepAdapter;
  /**
   * The adapter keeps a reference to this same list and the last-page checks read it, so it must
   * be filled before the adapter is built and must not be replaced afterwards.
   */
  private List<GuideStep> guideSteps = new ArrayList<>();
  @BindView(R.id.pager_widget_guide)
  ViewPager pagerWidgetGuide;
  @BindView(R.id.circle_pager)
  CirclePageIndicatorLockScreen circlePager;

  @BindView(R.id.tv_next_guide)
  TextView tvNextGuide;
  @BindView(R.id.iv_next_guide)
  AppCompatImageView ivNextGuide;

  public static AppWidgetsGuideFragment newInstance() {
    Bundle args = new Bundle();

    AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
    // Fields marked with BindView are null before this call and again after onDestroyView unbinds
    // them.
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    circlePager.setStrokeColor(Color.BLUE);
    circlePager.setFillColor(Color.BLUE);

    initSteps();
    stepAdapter = new GuideStepAdapter(getChildFragmentManager(), guideSteps);
    pagerWidgetGuide.setAdapter(stepAdapter);
    circlePager.setViewPager(pagerWidgetGuide);

    // The listener is added after the adapter is set, so the button state for page 0 is applied
    // here directly.
    updateNextButton(0);
    pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        updateNextButton(position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  private void initSteps() {
    // The list field outlives the view, so clearing it first keeps the count at four when the view
    // is created again.
    guideSteps.clear();
    guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
    guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
    guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
    guideSteps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
  }

  private void updateNextButton(int position) {
    // With four steps the last index is 3. Position 3 shows the got-it label and check icon, and
    // positions 0 to 2 show next with the right arrow.
    if (position == guideSteps.size() - 1) {
      tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
      ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
    } else {
      tvNextGuide.setText(getString(R.string.lbl_next));
      ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
    }
  }

  @OnClick(R.id.ll_next_page)
  void onNextGuide() {
    if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
      // On the last page the click is passed to the hosting activity's back handling instead of
      // moving the pager.
      getActivity().onBackPressed();
    } else {
      // For example, from page 1 this moves to page 2, and onPageSelected then refreshes the
      // button for the new position.
      pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
    }
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }
  /**
   * The body is empty. The binding still attaches a click listener to the root container, which
   * makes that view clickable, so it takes taps itself.
   */
  @OnClick(R.id.rl_container)
   void fakeClick(){
   // Fake onclick
  }
}
