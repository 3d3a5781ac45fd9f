/*
 * Shows the saved addresses in a list, lets the user add new ones through SearchLocationActivity,
 * remove them in a delete mode, and switch use of the current device location on or off. After
 * each add or delete the list is read again from Preference rather than edited here, and a new
 * LocationAdapter is built that calls back into onDataChanged and onItemToggled.
 * addressListChanged is set by any add, delete or toggle change and is sent back as an extra when
 * the screen finishes, so the caller can tell whether to refresh. Back and the toolbar arrow do
 * not finish while no address is saved and current location is off.
 */
package com.weather.live.today.channel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.LocationAdapter;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.service.OngoingNotificationService;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.NotificationScheduler;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.WeatherConstants;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class MyLocationActivity extends BaseActivity implements LocationAdapter.LocationAdapterListener, ItemClickListener {

    /**
     * The list the adapter shows. It is replaced by a fresh read from Preference after each add,
     * and after each delete made in delete mode.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Passed to every new LocationAdapter, so an adapter rebuilt after an add or delete stays in
     * the same mode.
     */
    private boolean deleteMode = false;
    private boolean currentLocationChecked = false;
    /**
     * Set by any toggle flip, add or delete, and never cleared. It decides whether
     * KEY_ADDRESS_LIST_BE_CHANGED goes into the result Intent.
     */
    private boolean addressListChanged = false;
    /**
     * First saved address as last seen here. onDataChanged compares it with the new head of the
     * list to decide whether the ongoing notification must restart.
     */
    private Address currentAddress;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    private ImageView editLocationIcon;
    private ImageView deleteLocationIcon;
    private RecyclerView recyclerView;
    private LinearLayout bannerLayout;
    private ImageView darkBackground;
    Toolbar toolbar;
    private LocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is requested again on every resume, not just once in onCreate.
        showBanner();
    }

    private void showBanner() {
        if (AppConfig.adsEnabled) {
            AdLoader.loadAd(bannerLayout, WeatherConstants.BANNER_AD_ID);
        }
    }

    private void initViews() {
        // A null and an empty stored list are treated the same, so addressList is never null after
        // this point.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            addressList = new ArrayList<>();
        } else {
            addressList = Preference.getAddressList(this);
        }
        if (addressList.size() > 0) {
            currentAddress = addressList.get(0);
        }
        toolbar = findViewById(R.id.toolbar_edit);
        bannerLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationIcon = findViewById(R.id.iv_edit_location);
        deleteLocationIcon = findViewById(R.id.iv_delete_location);
        recyclerView = findViewById(R.id.rv_my_location);
        darkBackground = findViewById(R.id.iv_dark_background);
        adapter = new LocationAdapter(this, addressList, deleteMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The delete icon stays hidden until enterDeleteMode shows it.
        deleteLocationIcon.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The stored state is applied before the listener is attached below, so this setChecked
        // does not fire the listener or mark the list as changed.
        currentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationChecked);
        // Each flip stores the new value, refreshes the widgets and, if the ongoing notification
        // is enabled, restarts its service so it picks up the new location source.
        currentLocationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // write to your shared preference
            addressListChanged = true;
            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                currentLocationChecked = true;
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                currentLocationChecked = false;
            }
            WeatherUtils.updateWidgets(getContext());
            if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
                OngoingNotificationService.start(getContext(), new Intent());
            }
        });

        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
        editLocationIcon.setOnClickListener(v -> onEditClicked(v));
        deleteLocationIcon.setOnClickListener(v -> onDeleteClicked(v));
        addLocationLayout.setOnClickListener(this::onAddLocationClicked);
        // The edit icon appears only when there is at least one saved address to delete.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
        } else {
            editLocationIcon.setVisibility(View.VISIBLE);
        }
        updateDarkBackground();
    }

    private void onNavigationClicked(View v) {
        finishWithResult();
    }

    private void onEditClicked(View v) {
        enterDeleteMode();
    }

    /**
     * Pressing delete with nothing selected just leaves delete mode and swaps the icons back.
     * Otherwise the adapter asks for confirmation and deletes.
     */
    private void onDeleteClicked(View v) {
        if (adapter == null) {
            return;
        }
        if (adapter.isSelectionEmpty()) {
            deleteMode = false;
            deleteLocationIcon.setVisibility(View.GONE);
            editLocationIcon.setVisibility(View.VISIBLE);
            adapter.setDeleteMode(false);
        } else {
            // Deletion is delegated to the adapter, which reports back through
            // onDataChanged.
            adapter.showDeleteDialog(0);
        }
    }

    private void onAddLocationClicked(View view) {
        Intent intent = new Intent(this, SearchLocationActivity.class);
        // Request code 115 is matched in onActivityResult to reload the list after a search.
        startActivityForResult(intent, 115);
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public synchronized void finishOnce() {
        finishWithResult();
    }

    /**
     * Example: with no saved address and the toggle off, only a toast is shown and the screen
     * stays open. With the toggle on, or with any saved address, the activity finishes with
     * RESULT_OK. The extra is put on the same Intent object that was given to setResult, before
     * finish() delivers it.
     */
    private void finishWithResult() {
        boolean isCurrentLocationChecked = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (Preference.getAddressList(getContext()) == null || Preference.getAddressList(getContext()).size() == 0) {
            if (isCurrentLocationChecked) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                if (addressListChanged) {
                    intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
                }
                finish();
            } else {
                Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful return from the search screen counts as a change, even when the search
        // screen saved nothing new.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                addressList = new ArrayList<>();
            } else {
                addressList = Preference.getAddressList(this);
            }
            // The current selection is read from the old adapter before it is replaced, then
            // handed to the new one, so ticked rows survive the reload.
            List selectedAddresses = new ArrayList<>();
            if (adapter != null) {
                selectedAddresses = adapter.getSelectedAddresses();
            }

            adapter = new LocationAdapter(this, addressList, deleteMode, this, this);
            adapter.setSelectedAddresses(selectedAddresses);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                editLocationIcon.setVisibility(View.GONE);
                deleteLocationIcon.setVisibility(View.GONE);
            } else {
                if (deleteMode) {
                    deleteLocationIcon.setVisibility(View.VISIBLE);
                } else {
                    editLocationIcon.setVisibility(View.VISIBLE);
                }
            }
            // Example: the screen opened with an empty list and the user adds a first address.
            // currentAddress is null, so that address becomes currentAddress and the notification
            // service is started with a location to show. This only happens when the ongoing
            // notification is on and the device location is not in use.
            if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && currentAddress == null && !WeatherUtils.isUsingCurrentLocation(getContext())) {
                if (addressList.size() > 0){
                    currentAddress = addressList.get(0);
                }
                OngoingNotificationService.start(getContext(), new Intent());
            }
        }
    }

    private void enterDeleteMode() {
        // The guard stops repeated taps on the edit icon from showing the toast again.
        if (!deleteMode) {
            deleteMode = true;
            deleteLocationIcon.setVisibility(View.VISIBLE);
            editLocationIcon.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationAdapter(this, addressList, deleteMode, this, this);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setDeleteMode(deleteMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemToggled(View view, int position, boolean value) {
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressListChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            intent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public void onDataChanged() {
        // Reached after the adapter deletes addresses. In delete mode the list is read again and a
        // new adapter is built. Outside delete mode the existing addressList is kept.
        if (deleteMode) {
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                addressList = new ArrayList<>();
            } else {
                addressList = Preference.getAddressList(this);
            }
            adapter = new LocationAdapter(this, addressList, deleteMode, this, this);
            recyclerView.setAdapter(adapter);
        }
        addressListChanged = true;
        // When the last address is gone, currentAddress is dropped and the notification restarts
        // unless the device location is switched on.
        if (addressList.size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.GONE);
            this.currentAddress = null;
            if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && !currentLocationToggle.isChecked()) {
                NotificationScheduler.startOngoingNotification(this);
            }
        } else {
            if (deleteMode) {
                deleteLocationIcon.setVisibility(View.VISIBLE);
            } else {
                editLocationIcon.setVisibility(View.VISIBLE);
            }
            if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && !WeatherUtils.isUsingCurrentLocation(getContext())) {
                // Example: currentAddress is "A". If the new head of the list is "B", the
                // notification restarts. If it is still "A", nothing happens.
                if (this.currentAddress != null && !this.currentAddress.getFormatted_address().equals(addressList.get(0).getFormatted_address())) {
                    NotificationScheduler.startOngoingNotification(this);
                }
            }
        }
    }
}
