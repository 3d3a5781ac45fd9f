/*
 * Builds the radar type drop-down: it inflates a menu layout, fills a two-column grid with the
 * available radar types and keeps the selected type in step with the preference store. The stored
 * type is read at start and written back whenever a choice is accepted. The owning
 * RadarTypeListener is then told of the new type.
 */
package com.weather.live.today.channel.activities.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.activities.radar.RadarTypeListener;
import com.weather.live.today.channel.activities.radar.adapter.RadarTypeAdapter;
import com.weather.live.today.channel.base.BaseLayout;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.radar.RadarType;
import com.weather.live.today.channel.helpers.radar.RadarTypes;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseLayout implements RadarTypeSelectListener {
    private View menuView;

    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;

    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private RadarTypeListener activity;
    private Context context;

    public RadarDropMenuView(Context context, RadarTypeListener activity) {
        super(context);

        this.activity = activity;
        this.context = context;
        initView();
    }

    public void initView() {
        menuView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(menuView);

        // The types and the selected type must be loaded before setupViews, because the adapter is
        // built from both.
        loadRadarTypes();
        setupViews();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypes.getRadarTypes(context));

        selectedType = PreferenceHelper.getRadarType(context);
        // With no saved choice, the first listed type becomes the default and is saved at once, so
        // the list must hold at least one type.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupViews() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = menuView.findViewById(R.id.rv_drop_menu);

        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // When offline the tap is rejected with a toast, and the selection, preference and
        // highlight stay as they were.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        // Saves the choice, moves the highlight, then notifies the listener, so the listener sees
        // the stored preference already updated.
        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        activity.onRadarTypeSelected(type);
    }

}
