package com.weather.live.today.channel.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable so a step can be passed in fragment arguments.
 */
public class GuideStep implements Parcelable {

  /** The Description. */
  public String description;
  /** The Icon res id. */
  public int iconResId;

  /**
   * Instantiates a new Guide step.
   *
   * @param description the description
   * @param iconResId   the icon res id
   */
  public GuideStep(String description, int iconResId) {
    this.description = description;
    this.iconResId = iconResId;
  }

  /**
   * Instantiates a new Guide step.
   *
   * @param parcel the parcel
   */
  protected GuideStep(Parcel parcel) {
    // Reads must match the order in writeToParcel: description first, then the icon id.
    description = parcel.readString();
    iconResId = parcel.readInt();
  }

  @Override
  public int describeContents() {
    // No file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(description);
    parcel.writeInt(iconResId);
  }

  /** The constant CREATOR. */
  public static final Creator<GuideStep> CREATOR = new Creator<GuideStep>() {
    @Override
    public GuideStep createFromParcel(Parcel parcel) {
      return new GuideStep(parcel);
    }

    @Override
    public GuideStep[] newArray(int i) {
      return new GuideStep[i];
    }
  };
}
