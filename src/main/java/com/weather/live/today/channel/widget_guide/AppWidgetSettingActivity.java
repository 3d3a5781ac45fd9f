package com.weather.live.today.channel.widget_guide;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.base.BaseActivity;

/**
 * The widget settings screen, opened from a widget's settings button (MainActivity's
 * OPEN_WIDGET_SETTINGS extra). It shows ChangeOpacityFragment, which stores the opacity of the
 * transparent widgets.
 */
public class AppWidgetSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The toolbar's back arrow behaves like the system back key.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // A first start fills the container with this single fragment; replace leaves nothing
            // else in it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, ChangeOpacityFragment.newInstance())
                    .commit();
        }
    }
}
