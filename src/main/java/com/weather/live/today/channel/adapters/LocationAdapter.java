/*
 * Lists the saved addresses in two modes. In normal mode each row shows a delete icon: tapping the
 * row reports its position to itemClickListener, and tapping the icon asks before deleting that
 * one address. In delete mode the icon is hidden, and tapping a row toggles its formatted address
 * in selectedAddresses and highlights it. Deletions go through Preference storage and then notify
 * changeListener.onDataChanged.
 */
package com.weather.live.today.channel.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationHolder> {

    private boolean deleteMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Selection is keyed by the formatted address text, not by position. Two rows with the same
     * text are selected and highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    private Context context;
    private ItemClickListener itemClickListener;
    private LocationAdapterListener changeListener;

    /**
     * Constructor
     *
     * @param context      Context
     * @param addresses    List of addresses
     * @param itemListener Listener to notify when user selects an item
     */
    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean deleteMode,
                           ItemClickListener itemListener, LocationAdapterListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.deleteMode = deleteMode;
        this.itemClickListener = itemListener;
        this.changeListener = changeListener;
    }

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The given list itself becomes the selection, so later changes made through either reference
     * are shared. setDeleteMode clears it.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * Switching mode clears the selection and redraws every row, so no highlight carries over
     * between modes.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    @Override
    public LocationHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new LocationHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationHolder holder, final int position) {
        // Rows are recycled, so the background is reset to transparent first. Without this, a
        // highlight from a previously bound selected row would remain.
        holder.locationLayout.setBackgroundColor(Color.parseColor("#00000000"));
        if (deleteMode) {
            // The delete icon is gone in delete mode, so the bulk-delete branch of
            // showDeleteDialog is reached only through an outside call to this public method.
            holder.deleteButton.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.locationLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.locationText.setText(addresses.get(position).getFormatted_address());
        // Both click handlers capture the position as it was when this row was bound.
        holder.deleteButton.setOnClickListener(v -> {
            showDeleteDialog(position);
        });
        holder.locationLayout.setOnClickListener(view -> {
            if (deleteMode) {
                toggleSelection(addresses.get(position).getFormatted_address());
            } else {
                itemClickListener.onItemToggled(view, position, false);
            }
        });
    }

    /**
     * The whole list is redrawn so the changed row's highlight updates.
     */
    private void toggleSelection(String formatted_address) {
        if (selectedAddresses.contains(formatted_address)) {
            selectedAddresses.remove(formatted_address);
        } else {
            selectedAddresses.add(formatted_address);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * deleteMode is read when the Delete button is pressed, not when the dialog is built.
     */
    public void showDeleteDialog(int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.dialog_delete_address);
        alertDialog.setMessage(R.string.dialog_msg_delete_address);
        alertDialog.setPositiveButton(R.string.dialog_button_delete,
                (dialog, which) -> {
                    if (deleteMode) {
                        deleteSelectedAddresses();
                    } else {
                        deleteAddress(position);
                    }
                });
        alertDialog.setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> {
        });
        alertDialog.show();
    }

    /**
     * Each selected address is removed from storage by its formatted text. The adapter's own
     * addresses list is left unchanged here, and only changeListener is told.
     */
    private void deleteSelectedAddresses() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onDataChanged();
    }

    /**
     * The same index is used for the list and for storage, so their orders must match.
     * notifyItemRangeChanged rebinds the rows from this position on, so their click handlers
     * capture the shifted positions. For example, after removing index 1, the old index 2 is
     * rebound as 1.
     */
    private void deleteAddress(int position) {
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }

    /**
     * Listener to notify when the stored addresses change
     */
    public interface LocationAdapterListener {
        void onDataChanged();
    }

    /**
     * A {@link RecyclerView.ViewHolder} that holds the views of a location row
     */
    public static class LocationHolder extends RecyclerView.ViewHolder {

        private TextView locationText;
        private ImageView deleteButton;
        private LinearLayout locationLayout;

        /**
         * Constructor
         *
         * @param itemView The row view
         */
        public LocationHolder(View itemView) {
            // The three views are looked up once per inflated row and reused on every bind.
            super(itemView);
            locationText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            locationLayout = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }
}
