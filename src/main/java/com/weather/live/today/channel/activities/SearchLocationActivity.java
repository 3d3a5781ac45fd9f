/*
 * Searches for places and saves a chosen result into the user's address list. Typing feeds a
 * PublishSubject debounced by 400 ms, and the settled text is looked up in a local store of
 * earlier searches. A network request is sent only when that lookup is empty, or when the user
 * presses search or the recent-search label. A server answer is parsed, saved to the local store
 * under the normalized text, then read back through the same local search, so both paths show the
 * same data. A 10 s timeout falls back to the local search if no answer arrives. currentQuery,
 * lastRequestedQuery and awaitingServerResult are shared by these asynchronous steps so that
 * answers for outdated text are dropped.
 */
package com.weather.live.today.channel.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.live.today.channel.AppConfig;
import com.weather.live.today.channel.R;
import com.weather.live.today.channel.adapters.SearchResultAdapter;
import com.weather.live.today.channel.database.ApplicationModules;
import com.weather.live.today.channel.database.Preference;
import com.weather.live.today.channel.models.location.Address;
import com.weather.live.today.channel.models.location.ResultSearch;
import com.weather.live.today.channel.models.search.SearchAddress;
import com.weather.live.today.channel.models.search.SearchAddressEntity;
import com.weather.live.today.channel.network.RequestType;
import com.weather.live.today.channel.network.UrlBuilder;
import com.weather.live.today.channel.network.WeatherRequestSender;
import com.weather.live.today.channel.utils.AdLoader;
import com.weather.live.today.channel.utils.WeatherUtils;
import com.weather.live.today.channel.weather.WeatherConstants;
import com.weather.live.today.channel.weather.listeners.ItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity
        implements ItemClickListener {
    /**
     * Shared with each SearchResultAdapter. It is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<Address> results = new ArrayList<>();
    private EditText searchInput;
    private ListView resultList;
    private LinearLayout bottomBanner;
    private ImageView closeIcon;
    private ImageView darkBackground;
    private View searchContainer;
    private TextView recentSearchLabel;
    /**
     * Latest raw text in the box. Asynchronous answers are compared with it after trimming both
     * sides.
     */
    private String currentQuery = "";
    /**
     * Text of the pending server request. searchLocal skips this exact text so that a debounced
     * local lookup does not overwrite the server search. The timeout and onLocalResult reset it to
     * "".
     */
    private String lastRequestedQuery = "";
    private SearchResultAdapter adapter;
    /**
     * Estimated from layout heights in setupKeyboardListener, not from the input method itself.
     */
    private boolean keyboardVisible = false;
    /**
     * True from a server request until either the save read-back or the timeout runs. Whichever
     * runs first clears it, so only one of them updates the list.
     */
    private boolean awaitingServerResult = false;
    private Handler searchTimeoutHandler;
    private io.reactivex.subjects.PublishSubject<String> querySubject;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not handed to the superclass.
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
        new Handler().postDelayed(() -> showKeyboard(), 250);
    }

    private void showKeyboard() {
        if (searchInput != null) {
            searchInput.requestFocus();
            UtilsLib.showKeyboard(this, searchInput);
        }
    }

    private void initViews() {
        searchContainer = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeIcon = findViewById(R.id.iv_close);
        recentSearchLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultList = findViewById(R.id.lv_search_location);
        bottomBanner = findViewById(R.id.ll_banner_bottom);
        darkBackground = findViewById(R.id.iv_dark_background);
        recentSearchLabel.setVisibility(View.GONE);

        // Must run before the text listener is added, because onTextChanged calls
        // querySubject.onNext.
        setupSearchDebounce();
        setupKeyboardListener();

        closeIcon.setOnClickListener(this::onCloseClicked);
        recentSearchLabel.setOnClickListener(this::onRecentClicked);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text clears the list at once without waiting for the debounce. Only
                // non-empty text reaches the subject, so the debounce never delivers an empty
                // query.
                currentQuery = searchInput.getText().toString();
                if (searchInput.getText().toString().isEmpty()) {
                    recentSearchLabel.setVisibility(View.GONE);
                    results.clear();
                    showResults();
                } else {
                    querySubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(this::onEditorAction);
        showBanner();
        updateDarkBackground();
    }

    /**
     * Each press does one step: clear the text first, then hide the keyboard, and only then leave
     * the screen.
     */
    private void onCloseClicked(View v) {
        if (searchInput.getText().toString().isEmpty()) {
            if (!keyboardVisible) {
                onBackPressed();
            } else {
                UtilsLib.hideKeyboard(getContext(), searchInput);
            }
        } else {
            searchInput.setText("");
        }
    }

    private void onRecentClicked(View v) {
        recentSearchLabel.setVisibility(View.GONE);
        UtilsLib.hideKeyboard(getContext(), searchInput);
        searchOnServer(searchInput.getText().toString().trim());
    }

    /**
     * Only the search action is handled here. Returning false lets other actions keep their
     * default behaviour.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            recentSearchLabel.setVisibility(View.GONE);
            UtilsLib.hideKeyboard(getContext(), searchInput);
            searchOnServer(searchInput.getText().toString().trim());
            return true;
        }
        return false;
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void showBanner() {
        if (AppConfig.adsEnabled) {
            AdLoader.loadAd(bottomBanner, WeatherConstants.BANNER_AD_ID);
        }
    }

    @SuppressLint("CheckResult")
    private void setupSearchDebounce() {
        querySubject = io.reactivex.subjects.PublishSubject.create();
        // Example: typing "Par" and then "Pari" within 400 ms delivers only "Pari". Results arrive
        // on the main thread because the handlers change views. An error is only logged, and under
        // RxJava rules it ends the subscription.
        querySubject
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(query -> {
                    this.onDebouncedQuery(query);
                }, DebugLog::loge);
    }

    private void onDebouncedQuery(String query) throws Exception {
        if (query != null && !query.isEmpty()) {
            searchLocal(query);
        }
    }

    private void setupKeyboardListener() {
        searchContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height gap above 200 px is taken to mean the keyboard is showing. The banner
                // comes back only if the keyboard is still hidden 250 ms later, so a keyboard that
                // reappears within that time keeps the banner hidden.
                int heightDiff = searchContainer.getRootView().getHeight() - searchContainer.getHeight();
                if (heightDiff > 200) { // bàn phím đang hiện
                    keyboardVisible = true;
                    bottomBanner.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) {
                                bottomBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * A new adapter is built over the same results list on every call.
     */
    public void showResults() {
        adapter = new SearchResultAdapter(this, results, this);
        resultList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    private void searchLocal(String inputText) {
        // Example: the user pressed search on "Paris", so lastRequestedQuery is "Paris". The
        // debounced "Paris" that follows is then skipped while the server request is pending.
        if (lastRequestedQuery.equals(inputText)) {
            return;
        }
        DebugLog.loge("searchLocal");
        // The callback receives the query the store answered for, together with its matches.
        // inputText is captured so that a server search can reuse it.
        ApplicationModules.getInstants().searchLocal(this, inputText, ((query, objects) -> {
            onLocalSearchResult(inputText, query, objects);
        }));
    }

    private void onLocalSearchResult(String inputKey, String searchQuery, List objects) {
        // Ignores answers for text the user has since changed (the timeout fallback searches the
        // trimmed text).
        if (currentQuery.trim().equals(searchQuery.trim())) {
            try {
                results.clear();
                if (objects.size() >= 50) {
                    results.addAll(new ArrayList<Address>(objects.subList(0, 50)));
                } else {
                    results.addAll(objects);
                }
                showResults();
                if (results.isEmpty()) {
                    recentSearchLabel.setVisibility(View.GONE);
                    searchOnServer(inputKey);
                } else {
                    recentSearchLabel.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * The searched text travels as the request's extra and comes back in onResponse, which lets
     * the answer be saved under the right key. Each request restarts the 10 s timer. When offline,
     * only a toast is shown and no state changes.
     */
    private void searchOnServer(String searchText) {
        /* Kiểm tra kết nối mạng */
        if (WeatherUtils.isNetworkAvailable(this)) {
            lastRequestedQuery = searchText;
            progressBar.setVisibility(View.VISIBLE);
            this.awaitingServerResult = true;
            DebugLog.loge("searchOnServer");
            String searchUrl = UrlBuilder.buildAddressUrl(searchText);
            new WeatherRequestSender().sendTypedRequestWithExtra(searchUrl, "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, searchText);
            resetSearchTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    Runnable searchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs 10 s after the last server request if no result arrived; clears
            // lastRequestedQuery first so that searchLocal does not skip the same text, then shows
            // whatever the local store has.
            if (awaitingServerResult) {
                awaitingServerResult = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                lastRequestedQuery = "";
                // Fallback: lấy kết quả local cũ (nếu có)
                searchLocal(searchInput.getText().toString().trim());
            }
        }
    };

    /**
     * Reset bộ đếm thời gian timeout mỗi khi gọi searchOnServer
     */
    public void resetSearchTimeout() {
        // The handler is created on first use. Removing the pending task first keeps at most one
        // timeout queued, so each new request moves the deadline to 10 s from now.
        if (searchTimeoutHandler == null) {
            searchTimeoutHandler = new Handler();
        }
        searchTimeoutHandler.removeCallbacks(searchTimeoutTask);
        searchTimeoutHandler.postDelayed(searchTimeoutTask, 10000); // 10s timeout
    }

    private void saveSearchResults(String searchText, ResultSearch resultSearch) {
        // Builds one stored entity per server result. A result whose geometry is missing throws
        // inside the try block and is skipped, while the others are still saved. The key is the
        // normalized text, the save runs on the io scheduler, and onSaveDone runs on the main
        // thread.
        if (searchText == null || searchText.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        searchAddress.key = WeatherUtils.normalizeSearchText(searchText);
        List<SearchAddressEntity> resultsEntities = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            try {
                Address result = resultSearch.getResults().get(i);
                SearchAddressEntity addressEntity = new SearchAddressEntity();
                addressEntity.address_name = result.getFormatted_address();
                addressEntity.country_name = "";
                addressEntity.latitude = result.getGeometry().getLocation().getLat();
                addressEntity.longitude = result.getGeometry().getLocation().getLng();
                resultsEntities.add(addressEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        searchAddress.results = resultsEntities;
        ApplicationModules.getInstants()
                .saveAddressSearched(this, searchAddress)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    onSaveDone(searchText, result);
                }, DebugLog::loge);
    }

    /**
     * Results are read back from the local store after saving, so server and local searches show
     * the same data, but only if the text is unchanged (ignoring the spaces around it, which the
     * IME and recent-label searches trim) and the timeout has not fired.
     */
    private void onSaveDone(String requestedQuery, Object result) throws Exception {
        if (requestedQuery.trim().equals(currentQuery.trim())) {
            // If the timeout has already cleared the flag, a late answer is still saved but is not
            // shown.
            if (awaitingServerResult) {
                awaitingServerResult = false;
                ApplicationModules.getInstants().searchLocal(this, requestedQuery, ((s, searchResult) -> {
                    onLocalResult(s, searchResult);
                }));
            }
        }
    }

    /**
     * The progress bar and lastRequestedQuery are reset even when the text has changed. The list
     * is refilled only if the text still matches, with no 50-item cap, and a toast reports an
     * empty result.
     */
    private void onLocalResult(String searchText, List searchResult) {
        progressBar.setVisibility(View.GONE);
        recentSearchLabel.setVisibility(View.GONE);
        lastRequestedQuery = "";
        if (searchInput.getText().toString().trim().equals(searchText.trim())) {
            try {
                results.clear();
                results.addAll(searchResult);
                showResults();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            if (results.isEmpty()) {
                UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
            }
        }
    }

    @Override
    public synchronized void finishOnce() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * extra is the text passed to sendTypedRequestWithExtra. Only LOCATION_REQUEST answers are
     * used. An answer that fails to parse saves nothing, which leaves the timeout to fall back to
     * the local search.
     */
    @Override
    public void onResponse(RequestType requestType, String response, String extra) {
        super.onResponse(requestType, response, extra);
        DebugLog.logd("searchText: " + extra);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseSearchResult(response);
            if (resultSearch != null) {
                saveSearchResults(extra, resultSearch);
            }
        }
    }

    /**
     * Parses in two steps, first to a JsonObject and then to ResultSearch. Any exception, such as
     * malformed JSON, gives null.
     */
    private ResultSearch parseSearchResult(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<ResultSearch>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemToggled(View view, int position, boolean value) {
        // The tapped result is compared, ignoring case, with each saved address's formatted text.
        // A new address is saved and returned under KEY_ADD_ADDRESS_SEARCH with RESULT_OK. A
        // duplicate finishes without setResult, so the caller gets Android's default
        // RESULT_CANCELED and does not reload.
        if (view.getId() == R.id.ll_item_search) {
            boolean isnotHasThisFormattedAddressYet = true;
            if (Preference.getAddressList(this) != null) {
                for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
                    Address savedAddress = Preference.getAddressList(this).get(i);
                    boolean equalsFormattedAddress = (savedAddress.getFormatted_address() != null) & (results.get(position).getFormatted_address().equalsIgnoreCase(savedAddress.getFormatted_address()));
                    if (equalsFormattedAddress) {
                        isnotHasThisFormattedAddressYet = false;
                        break;
                    }
                }
            }
            if (isnotHasThisFormattedAddressYet) {
                Preference.saveAddress(this, results.get(position));
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(position));
            }
            finish();
        }
    }
}
