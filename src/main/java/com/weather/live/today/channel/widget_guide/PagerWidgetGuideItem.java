/*
 * Shows one guide page made of a step description and its image. The step travels in the
 * fragment's arguments as a Parcelable under the key widgetGuide, so it is restored with the
 * arguments when the pager recreates the fragment. onCreate reads the step back, and onViewCreated
 * draws it.
 */
package com.weather.live.today.channel.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.utility.DebugLog;
import com.weather.live.today.channel.R;

public class PagerWidgetGuideItem extends Fragment {


  private GuideStep step;
  Unbinder unbinder;
  @BindView(R.id.iv_step_of_guide)
  AppCompatImageView ivStepOfGuide;
  @BindView(R.id.tv_step_description)
  TextView tvStepDescription;

  public static PagerWidgetGuideItem newInstance(GuideStep guideStep) {
    Bundle args = new Bundle();
    args.putParcelable("widgetGuide", guideStep);
    PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // The same key used in newInstance has to be used here, or step stays null.
      step = getArguments().getParcelable("widgetGuide");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // step is set by onCreate, which runs before the view exists.
    tvStepDescription.setText(step.description);
    loadStepImage(getContext(),step.iconResId,ivStepOfGuide);
  }


  public void loadStepImage(Context context, int resId, ImageView imageView) {
    try {
      // Glide fits the drawable to the view at immediate priority and shows the same drawable as
      // the placeholder while loading. An exception while starting the request is only logged, so
      // the page still shows its text.
      Glide.with(context)
          .load(resId)
          .apply(new RequestOptions()
              .fitCenter()
              .placeholder(resId)
              .priority(Priority.IMMEDIATE))
          .into(imageView);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // After this the bound fields are null, so nothing may touch them until the view is created
    // again.
    unbinder.unbind();
  }
}
