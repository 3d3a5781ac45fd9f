package com.weather.live.today.channel.activities.radar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weather.live.today.channel.R;
import com.weather.live.today.channel.activities.MyLocationActivity;
import com.weather.live.today.channel.activities.radar.menu.RadarDropMenuView;
import com.weather.live.today.channel.base.BaseActivity;
import com.weather.live.today.channel.database.PreferenceHelper;
import com.weather.live.today.channel.fragments.NavigationMenuRadar;
import com.weather.live.today.channel.helpers.radar.RadarOverlays;
import com.weather.live.today.channel.helpers.radar.RadarTypes;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.radar.RadarType;
import com.weather.live.today.channel.utils.CountryLists;

/**
 * The radar screen: the windy.com map of one saved address in a WebView, arrows stepping through
 * the saved addresses (AddressPickerPresenter), a drop menu of layer types (RadarDropMenuView) and
 * the side menu (NavigationMenuRadar). Started by MainActivity.openRadar with ADDRESS_ID and
 * HIDE_RATE; it answers with ADDRESS_NAME (the address shown last) and, when the saved list was
 * edited from here, KEY_ADDRESS_LIST_BE_CHANGED.
 */
public class RadarActivity extends BaseActivity implements RadarView, RadarTypeListener,
        NavigationMenuRadar.OnNavigationListener {

    private static final String RADAR_URL = "https://www.windy.com/";

    private DrawerLayout drawerLayout;
    private WebView radarWebView;
    private ProgressBar radarProgress;
    private TextView addressText;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView radarTypeIcon;
    private TextView radarTypeText;
    private FrameLayout dropMenuContainer;

    private AddressPickerPresenter presenter;
    private Address currentAddress;
    private boolean addressListChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);

        String addressId = getIntent().getStringExtra("ADDRESS_ID");
        boolean hideRate = getIntent().getBooleanExtra("HIDE_RATE", false);

        drawerLayout = findViewById(R.id.drawer_layout);
        radarWebView = findViewById(R.id.web_radar);
        radarProgress = findViewById(R.id.progress_bar_radar);
        addressText = findViewById(R.id.tv_radar_address);
        previousButton = findViewById(R.id.iv_previous_address);
        nextButton = findViewById(R.id.iv_next_address);
        radarTypeIcon = findViewById(R.id.iv_radar_type);
        radarTypeText = findViewById(R.id.tv_radar_type);
        dropMenuContainer = findViewById(R.id.fl_drop_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        NavigationMenuRadar navigationMenu = NavigationMenuRadar.newInstance(hideRate);
        navigationMenu.setOnNavigationListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_navigation_radar, navigationMenu)
                .commit();

        // The menu stores the chosen type before calling onRadarTypeSelected.
        dropMenuContainer.addView(new RadarDropMenuView(this, this));
        findViewById(R.id.ll_radar_type).setOnClickListener(v -> toggleDropMenu());
        // The stored type is shown before any page loads, so the button agrees with the layer that
        // gets applied.
        showStoredRadarType();

        // The presenter is created below; these listeners read the field only when clicked, after
        // onCreate.
        previousButton.setOnClickListener(v -> presenter.selectPrevious());
        nextButton.setOnClickListener(v -> presenter.selectNext());

        // The WebView is set up before the presenter, since attaching it and showing an address
        // load the map through loadRadar.
        setupWebView();

        // The presenter always gets a non-null id, an empty string when ADDRESS_ID is absent.
        presenter = new AddressPickerPresenter(this, addressId == null ? "" : addressId);
        presenter.attachView(this);
        showSavedAddress();
    }

    /**
     * Shows the address with the remembered id, or the first saved address when that id is not
     * (or no longer) in the list.
     */
    private void showSavedAddress() {
        // onAddressChanged replaces currentAddress, so an unchanged reference means the restore
        // selected nothing.
        Address shown = currentAddress;
        presenter.restoreSelectedAddress();
        if (currentAddress == shown) {
            presenter.selectByFormattedAddress(presenter.getFirstAddressText());
        }
    }

    private void setupWebView() {
        radarWebView.getSettings().setJavaScriptEnabled(true);
        radarWebView.setWebViewClient(new WebViewClient() {

            /**
             * The map stays in the WebView; other links (e.g. the store page of the map's app)
             * open outside when RadarOverlays allows them, and are dropped otherwise.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps the map's own pages inside the WebView.
                if (url.startsWith(RADAR_URL)) return false;
                RadarOverlays.openStoreOrUrl(RadarActivity.this, url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                radarProgress.setVisibility(View.VISIBLE);
            }

            /**
             * Like the home page's radar, the stored layer is applied 2500 ms after loading and
             * again 1000 ms later, giving the page script time to initialise.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                radarProgress.setVisibility(View.GONE);
                // The Handler is created on the main thread, so both applies run there; the second
                // comes 3500 ms after the page finished.
                new Handler().postDelayed(() -> {
                    applyStoredOverlay();
                    new Handler().postDelayed(() -> applyStoredOverlay(), 1000);
                }, 2500);
            }
        });
    }

    private void applyStoredOverlay() {
        // After onDestroy the field is null, so pending delayed applies do nothing.
        if (radarWebView == null) return;
        RadarOverlays.applyOverlay(this, radarWebView, PreferenceHelper.getRadarType(this));
    }

    /**
     * Loads the map at the address, the URL the home page's radar preview loads
     * (HomeWeatherFragment.loadRadarWebPage), with the units of the stored layer in the query. An
     * address without coordinates is shown at 0,0, as MainActivity.openRadar does.
     */
    private void loadRadar(Address address) {
        double latitude = 0.0;
        double longitude = 0.0;
        // Example: lat 51.5 and lng -0.12 give "?lat=51.5&lng=-0.12", followed by the layer's
        // units query.
        if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            latitude = address.getGeometry().getLocation().getLat();
            longitude = address.getGeometry().getLocation().getLng();
        }
        radarWebView.loadUrl(RADAR_URL + "?lat=" + latitude + "&lng=" + longitude
                + RadarOverlays.getMetricQuery(this, PreferenceHelper.getRadarType(this)));
    }

    @Override
    public void setNavigationArrowsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the arrows' space, so the address text does not move.
        previousButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAddressChanged(Address address) {
        currentAddress = address;
        addressText.setText(address.getFormatted_address());
        loadRadar(address);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // The menu has already stored the type, so later page loads reapply it through
        // applyStoredOverlay.
        dropMenuContainer.setVisibility(View.GONE);
        showRadarType(type);
        RadarOverlays.applyOverlay(this, radarWebView, type.type);
    }

    private void toggleDropMenu() {
        dropMenuContainer.setVisibility(dropMenuContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** The layer button shows the stored type, matched like RadarTypeAdapter does (ignoring case). */
    private void showStoredRadarType() {
        String stored = PreferenceHelper.getRadarType(this);
        // Without a match the button keeps its layout defaults.
        for (RadarType type : RadarTypes.getRadarTypes(this)) {
            if (type.type.equalsIgnoreCase(stored)) {
                showRadarType(type);
                return;
            }
        }
    }

    private void showRadarType(RadarType type) {
        radarTypeIcon.setImageResource(type.iconActive);
        radarTypeText.setText(type.title);
    }

    /**
     * The side menu reports HOME (back to the main screen), MANAGER_LOCATION (the saved addresses
     * screen) or null before an action of its own; the radar item itself is this screen.
     */
    @Override
    public void onNavigate(CountryLists.NavigationTarget target) {
        // The drawer closes for every target; null and other targets do nothing more.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (target == CountryLists.NavigationTarget.HOME) {
            finishWithResult();
        } else if (target == CountryLists.NavigationTarget.MANAGER_LOCATION) {
            // 110 must match the check in onActivityResult.
            startActivityForResult(new Intent(this, MyLocationActivity.class), 110);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the saved addresses screen, with the same extras MainActivity reads.
        if (resultCode == RESULT_OK && requestCode == 110 && data != null) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                // Once set, the flag stays, and every later finish reports the list as changed.
                addressListChanged = true;
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                presenter.selectByFormattedAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            } else if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                // Without a chosen address, showSavedAddress keeps the current id while it is
                // still saved and otherwise moves to the first address.
                showSavedAddress();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the drop menu, and only then leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (dropMenuContainer.getVisibility() == View.VISIBLE) {
            dropMenuContainer.setVisibility(View.GONE);
        } else {
            finishWithResult();
        }
    }

    /** MainActivity scrolls its pager to ADDRESS_NAME and rebuilds it when the list changed. */
    private void finishWithResult() {
        Intent intent = new Intent();
        // ADDRESS_NAME is left out when no address was shown; RESULT_OK is sent either way.
        if (currentAddress != null) {
            intent.putExtra("ADDRESS_NAME", currentAddress.getFormatted_address());
        }
        if (addressListChanged) {
            // Only the presence of this extra is checked, as in onActivityResult; the value is its
            // own key.
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before the WebView is destroyed, and the null field stops
        // pending overlay posts.
        presenter.detachView();
        radarWebView.destroy();
        radarWebView = null;
        super.onDestroy();
    }
}
