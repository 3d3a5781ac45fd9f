package com.weather.live.today.channel.widget_guide;

/**
 * A plain holder.
 */
public class WidgetPreviewItem {

  /** The Sort order. */
  public int sortOrder;
  /** The Icon res id. */
  public int iconResId;
  /** The Label. */
  public String label;

  /**
   * Instantiates a new Widget preview item.
   *
   * @param sortOrder the sort order
   * @param label     the label
   * @param iconResId the icon res id
   */
  public WidgetPreviewItem(int sortOrder, String label, int iconResId) {
    // The constructor takes label before iconResId, in a different order from the fields.
    this.sortOrder = sortOrder;
    this.iconResId = iconResId;
    this.label = label;
  }
}
