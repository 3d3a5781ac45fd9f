package com.text.html.builder;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Stand-in for com.text.html.builder.HtmlTextBuilder, a small HTML text builder not served by any
 * registry. Written from its caller (news/WeatherNewsDialog), which builds
 * {@code font().color(c).text(s).close().append(" ")} and {@code lineBreak().font()...close()} and
 * hands toString() to Html.fromHtml. Text is HTML-escaped; colours are written as #RRGGBB.
 */
public class HtmlTextBuilder {

    private final StringBuilder html = new StringBuilder();

    /** Opens a {@code <font>} element; its close() returns to this builder. */
    public Font font() {
        return new Font();
    }

    public HtmlTextBuilder append(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    public HtmlTextBuilder lineBreak() {
        html.append("<br>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {
        private Integer color;
        private final StringBuilder content = new StringBuilder();

        /** An ARGB colour int; the alpha is dropped, as HTML font colours have none. */
        public Font color(int color) {
            this.color = color;
            return this;
        }

        public Font text(String text) {
            content.append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlTextBuilder close() {
            html.append("<font");
            if (color != null) {
                html.append(String.format(Locale.US, " color=\"#%06X\"", color & 0xFFFFFF));
            }
            html.append('>').append(content).append("</font>");
            return HtmlTextBuilder.this;
        }
    }
}
