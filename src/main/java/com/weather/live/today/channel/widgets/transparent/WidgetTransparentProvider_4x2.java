/*
 * Declares the two-row 4x2 transparent widget provider on DetailedTransparentWidget, which picks
 * its layout from inherited size checks.
 */
package com.weather.live.today.channel.widgets.transparent;

import android.content.Context;

import com.weather.live.today.channel.R;

public class WidgetTransparentProvider_4x2 extends DetailedTransparentWidget {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getLayoutId(Context context) {
        // The first true check picks note8, then s8, then hl; when none holds, the base layout is
        // used.
        return isHeightForForecastList(context) ? R.layout.view_widget_transparent_4x2_note8 :
                isFullWidgetShown(context) ? R.layout.view_widget_transparent_4x2_s8 :
                        isHeightSufficientForRows(context) ? R.layout.view_widget_transparent_4x2_hl :
                                R.layout.view_widget_transparent_4x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

}
