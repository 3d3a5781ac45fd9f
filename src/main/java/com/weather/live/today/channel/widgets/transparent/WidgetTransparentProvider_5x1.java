/*
 * Declares the one-row 5x1 transparent widget provider on SimpleTransparentWidget, which picks its
 * layout from inherited size checks.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.content.Context;

import com.weather.live.today.channel.R;

public class WidgetTransparentProvider_5x1 extends SimpleTransparentWidget {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check picks note8, then s8, then hl; when none holds, the base layout is
        // used.
        return isHeightForForecastList(context) ? R.layout.view_widget_transparent_5x1_note8 :
                isFullWidgetShown(context) ? R.layout.view_widget_transparent_5x1_s8 :
                        isHeightSufficientForRows(context) ? R.layout.view_widget_transparent_5x1_hl :
                                R.layout.view_widget_transparent_5x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }
}
