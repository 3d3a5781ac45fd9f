/*
 * Draws one bar per BarChartItem in a RecyclerView. Each row prints the item's minimum and maximum
 * temperature and sizes an image so its height follows tempMax within the item's range. The
 * RecyclerView callbacks only delegate to createItemHolder and bindItemHolder.
 */
package com.weather.live.today.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.models.BarChartItem;

import java.util.List;

public class DailyBarAdapter extends RecyclerView.Adapter {

    private List<BarChartItem> items;
    private Context context;

    public DailyBarAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public ChartItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new ChartItemHolder(view);
    }

    public void bindItemHolder(ChartItemHolder holder, int position) {
        StringBuilder str = new StringBuilder();
        StringBuilder strMax = new StringBuilder();
        str.append(" ").append(items.get(position).tempMin);
        strMax.append(" ");
        strMax.append(items.get(position).tempMax);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            str.append("\u1d52");
            strMax.append("\u1d52");
        }
        holder.tempMinView.setText(str.toString().trim());
        holder.tempMaxView.setText(strMax.toString().trim());
        setBarHeight(holder.chartView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setBarHeight(View chartItem, BarChartItem item) {
        // Any failure, such as layout params that are not LinearLayout.LayoutParams, is logged and
        // the bar keeps its previous height.
        try {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) chartItem.getLayoutParams();
            // The height is (165 dp in px / progressMax) * (progressMax - (max - tempMax)). For
            // example, with 330 px, progressMax 10, max 30 and tempMax 26, this is 33 * (10 - 4) =
            // 198 px. An item whose tempMax equals max gets the full 330 px.
            p.height = (int) ((UtilsLib.convertDPtoPixel(context, 165) / item.progressMax) * (item.progressMax - (item.max - item.tempMax)));
            chartItem.setLayoutParams(p);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemHolder((ChartItemHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    /**
     * Each holder looks up its three views once per inflated row, and bindItemHolder reuses them.
     */
    public class ChartItemHolder extends RecyclerView.ViewHolder {

        public TextView tempMaxView;
        public TextView tempMinView;
        public ImageView chartView;

        public ChartItemHolder(View itemView) {
            super(itemView);
            tempMaxView = (TextView) itemView.findViewById(R.id.tv_temp_max);
            tempMinView = (TextView) itemView.findViewById(R.id.tv_temp_min);
            chartView = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }
}
