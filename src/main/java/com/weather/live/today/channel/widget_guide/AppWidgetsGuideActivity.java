/*
 * Builds sixteen preview rows from three parallel arrays, shows them in a RecyclerView, and on any
 * row tap lays the guide fragment on top through the back stack. ButterKnife binds the view fields
 * in onCreate and unbinds them in onDestroy, so those fields are usable only between the two
 * calls. The dark background image and the banner ad are set once at creation, from a stored
 * setting and the app's ads flag.
 */
package com.weather.live.today.channel.widget_guide;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.utility.SharedPreference;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.base.BaseActivity;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.weather.WeatherConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets screen of the side menu: a list of the app's widgets (one preview per size, plain and
 * transparent). Tapping one opens AppWidgetsGuideFragment over the list, whose pages show how to
 * add a widget; its last page (or back) returns to the list.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    /**
     * Index i here pairs with index i of both preview arrays; all three must keep the same length
     * and order, or getWidgetPreviews picks the wrong drawable or runs out of bounds.
     */
    private static final String[] WIDGET_SIZES = {"4x1", "4x2", "4x3", "4x4", "5x1", "5x2", "5x3", "5x4"};
    private static final int[] PREVIEWS = {
            R.drawable.preview_widget_4x1, R.drawable.preview_widget_4x2,
            R.drawable.preview_widget_4x3, R.drawable.preview_widget_4x4,
            R.drawable.preview_widget_5x1, R.drawable.preview_widget_5x2,
            R.drawable.preview_widget_5x3, R.drawable.preview_widget_5x4};
    private static final int[] TRANSPARENT_PREVIEWS = {
            R.drawable.preview_widget_transparent_4x1, R.drawable.preview_widget_transparent_4x2,
            R.drawable.preview_widget_transparent_4x3, R.drawable.preview_widget_transparent_4x4,
            R.drawable.preview_widget_transparent_5x1, R.drawable.preview_widget_transparent_5x2,
            R.drawable.preview_widget_transparent_5x3, R.drawable.preview_widget_transparent_5x4};

    // Set by AppWidgetsGuideActivity_ViewBinding.
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    RecyclerView rvAppWidgets;
    FrameLayout frAdsContainer;
    ImageView ivDarkBackground;

    /**
     * Returned by ButterKnife.bind; its unbind in onDestroy clears the bound view fields.
     */
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widgets_guide);
        // Must follow setContentView, since binding finds the views in the inflated layout; every
        // field use below depends on it.
        unbinder = ButterKnife.bind(this);

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // A missing key counts as disabled, as in ChangeOpacityFragment.
        ivDarkBackground.setVisibility(SharedPreference.getBoolean(this, "KEY_DARK_BACKGROUND_ENABLE", false)
                ? View.VISIBLE : View.GONE);

        rvAppWidgets.setLayoutManager(new LinearLayoutManager(this));
        rvAppWidgets.setAdapter(new WidgetPreviewAdapter(getWidgetPreviews()));

        // The banner goes into frAdsContainer only when the app-wide ads flag is on.
        if (AppConfig.adsEnabled) {
            AdLoader.loadAd(frAdsContainer, WeatherConstants.BANNER_AD_ID);
        }
    }

    /** The plain widgets first, then the transparent ones, each from 4x1 to 5x4. */
    private List<WidgetPreviewItem> getWidgetPreviews() {
        List<WidgetPreviewItem> items = new ArrayList<>();
        for (int i = 0; i < WIDGET_SIZES.length; i++) {
            // items.size() is the running index: the plain loop gives 0 to 7 and the transparent
            // loop goes on from 8 to 15, so the transparent 4x1 gets 8.
            items.add(new WidgetPreviewItem(items.size(), WIDGET_SIZES[i], PREVIEWS[i]));
        }
        for (int i = 0; i < WIDGET_SIZES.length; i++) {
            items.add(new WidgetPreviewItem(items.size(), WIDGET_SIZES[i], TRANSPARENT_PREVIEWS[i]));
        }
        return items;
    }

    /**
     * The guide goes on the back stack, so the back press of its last page shows the list again.
     */
    private void showGuide() {
        // add, not replace, so whatever the container already holds stays and the guide is laid
        // over it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, AppWidgetsGuideFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Unbound before super; no bound field may be used after this point.
        unbinder.unbind();
        super.onDestroy();
    }

    /** Rows of item_app_widget_preview: the preview image and the size; a tap opens the guide. */
    private class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.PreviewHolder> {

        /**
         * Held as passed; row positions index straight into it.
         */
        private final List<WidgetPreviewItem> items;

        WidgetPreviewAdapter(List<WidgetPreviewItem> items) {
            this.items = items;
        }

        @Override
        public PreviewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself; the parent
            // is still passed so the row's layout params apply.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_widget_preview, parent, false);
            return new PreviewHolder(view);
        }

        @Override
        public void onBindViewHolder(PreviewHolder holder, int position) {
            // position runs from 0 to 15 over the sixteen items built by getWidgetPreviews.
            WidgetPreviewItem item = items.get(position);
            holder.preview.setImageResource(item.iconResId);
            holder.label.setText(item.label);
            // Every row opens the same guide fragment, whichever preview was tapped.
            holder.itemView.setOnClickListener(v -> showGuide());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks both views up once per created holder, so binding a recycled row only sets the
         * image, the text and the listener.
         */
        class PreviewHolder extends RecyclerView.ViewHolder {
            final ImageView preview;
            final TextView label;

            PreviewHolder(View itemView) {
                super(itemView);
                preview = itemView.findViewById(R.id.iv_widget_preview);
                label = itemView.findViewById(R.id.tv_widget_label);
            }
        }
    }
}
