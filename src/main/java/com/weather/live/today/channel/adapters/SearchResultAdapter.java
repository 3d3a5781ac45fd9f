/*
 * Backs a ListView of address search results, one row per address showing its formatted text.
 * Tapping a row reports its position to itemClickListener. Recycled row views are reused through a
 * holder stored as the view's tag.
 */
package com.weather.live.today.channel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemClickListener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, ItemClickListener itemClickListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int pos) {
        return addresses.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The row id is simply its position.
        return pos;
    }

    // Builds the row view, or reuses the given one with its holder
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        // A new view is inflated and its holder stored as the tag only when no recycled view is
        // given. Otherwise the tagged holder is reused, so findViewById runs once per view.
        if (convertView == null) {
            holder = new SearchViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_search_location, null);
            holder.locationText = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_search);
            convertView.setTag(holder);
        }else {
            holder = (SearchViewHolder) convertView.getTag();
        }
        Address address = addresses.get(position);
        holder.locationText.setText(address.getFormatted_address());
        // The listener is set again on every bind so a recycled row reports its current position,
        // not the one from its earlier use.
        holder.itemLayout.setOnClickListener(v -> itemClickListener.onItemToggled(v, position, false));
        return convertView;
    }

    /**
     * Holds the two views of a row so later binds skip the lookups.
     */
    public class SearchViewHolder{
        TextView locationText;
        LinearLayout itemLayout;
    }
}
