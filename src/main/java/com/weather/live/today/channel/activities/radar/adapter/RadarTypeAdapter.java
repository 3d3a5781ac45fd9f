/*
 * Binds a list of RadarType entries into menu rows that show a title and an icon, highlighting the
 * row whose type matches the selected type name. Taps are passed straight to the
 * RadarTypeSelectListener. The highlight changes only when setSelectedType is called, not on the
 * tap itself.
 */
package com.weather.live.today.channel.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.activities.radar.menu.RadarTypeSelectListener;
import com.weather.live.today.channel.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {

    private Context context;
    private List<RadarType> types;
    private RadarTypeSelectListener listener;
    /**
     * Type name of the highlighted row, compared case-insensitively with each RadarType.type.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> types, RadarTypeSelectListener listener,
                            String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Rebinds every row, since both the newly and the previously highlighted rows must change
        // their look.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = types.get(position);

        holder.title.setText(radarType.title);

        // The selected row gets the active icon, the active background and black text; all others
        // get the normal icon and background with white text. Both branches set all three, so a
        // recycled holder never keeps styling from an earlier row.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.icon.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the bound RadarType, so the listener receives the entry for this row.
                listener.onTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One row layout is used for every position.
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        ViewGroup container;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_type_map_radar);
            icon = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }

}
