/*
 * Keeps the index of the currently shown address within the stored address list and pushes the
 * chosen Address to an attached RadarView. Most entry points re-read the list from
 * ApplicationModules before acting, then go through updateSelection, which records the chosen
 * address id and notifies the view. A selection can be restored from a saved address id, matched
 * by formatted text, or stepped forward and backward with wrap-around. The view must be attached
 * first, since matching and navigation do nothing while getView() is null.
 */
package com.weather.live.today.channel.activities.radar;

import android.content.Context;

import com.weather.live.today.channel.base.BasePresenter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.models.location.Address;

import java.util.ArrayList;
import java.util.List;

public class AddressPickerPresenter extends BasePresenter<RadarView> {
    /**
     * Id of the address last shown; updateSelection overwrites it, so after any selection it
     * tracks the current address, not only the one passed in.
     */
    private String addressId;

    private int selectedIndex = 0;

    private List<Address> addresses = new ArrayList<>();

    private Context context;

    AddressPickerPresenter(Context context, String addressId) {
        super();
        this.addressId = addressId;
        this.context = context;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Restore last selected address
     */
    void restoreSelectedAddress() {
        // Load addresses
        loadAddresses();

        // An empty saved id leaves selectedIndex unchanged and sends nothing to the view; an item
        // whose id lookup throws is skipped and the search goes on.
        if (!addressId.isEmpty() && addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address != null) {
                    try {
                        if (ApplicationModules.getAddressId(address).equals(addressId)) {
                            selectedIndex = i;
                            updateSelection();
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Load addresses
     */
    private void loadAddresses() {
        addresses = ApplicationModules.getAddressList(context);

        if (getView() != null && addresses != null) {
            // The navigation arrows appear only when there is more than one address to step
            // through.
            if (addresses.size() > 1)
                getView().setNavigationArrowsVisible(true);
            else
                getView().setNavigationArrowsVisible(false);
        }
    }

    /**
     * Shows the address at the selected index on the view
     */
    private void updateSelection() {
        try {
            if (addresses.isEmpty()) return;

            // Keep the index inside the list
            if (selectedIndex >= addresses.size())
                selectedIndex = addresses.size() - 1;

            // Reload the address list
            addresses = ApplicationModules.getAddressList(context);

            // Get current address
            Address address = addresses.get(selectedIndex);
            // Saving the id here lets a later restoreSelectedAddress find this address again; any
            // exception in this block is caught and leaves the view as it was.
            addressId = ApplicationModules.getAddressId(address);

            if (getView() != null) {
                getView().onAddressChanged(address);
            }
        } catch (Exception ex) {
        }
    }

    String getFirstAddressText() {
        addresses = ApplicationModules.getAddressList(context);
        // Returns an empty string when the stored list has no addresses.
        if (!addresses.isEmpty())
            return addresses.get(0).getFormatted_address();

        return "";
    }

    void selectByFormattedAddress(String formatted) {
        loadAddresses();

        // If no address matches, selectedIndex keeps its old value and that address is shown
        // again.
        if (addresses != null && formatted != null && getView() != null) {
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.getFormatted_address().equals(formatted)) {
                    selectedIndex = i;
                    break;
                }
            }

            updateSelection();
        }
    }

    void selectNext() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses != null && !addresses.isEmpty()) {

            if (getView() != null) {
                // Wraps from last to first: with three addresses, index 2 becomes 0.
                if (selectedIndex < addresses.size() - 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;

                updateSelection();
            }
        }
    }

    void selectPrevious() {
        addresses = ApplicationModules.getAddressList(context);
        if (addresses != null && !addresses.isEmpty()) {

            if (getView() != null) {
                // Wraps from first to last: with three addresses, index 0 becomes 2.
                if (selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = addresses.size() - 1;

                updateSelection();
            }
        }
    }
}
