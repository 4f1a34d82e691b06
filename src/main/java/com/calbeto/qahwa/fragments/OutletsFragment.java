/*
 * Shows outlets on a Google map and in a swipeable pager, with an autocomplete search, and reports
 * a chosen outlet to a listener. Creating the view builds the pager, the search box and a child
 * map fragment. When the map is ready, outlets are loaded off the main thread through
 * OutletsDataSource and delivered back on it, where they refill the shared outlet list, both
 * adapters and the markers. A location client connects on start; once it yields a last location
 * with permission granted, the map callback runs again, so the reload also centres the camera and
 * pins the user. Marker clicks, pager swipes and search picks all lead to selectOutlet, which
 * relies on markers, pager pages and the outlet list sharing the same indexes.
 */
package com.calbeto.qahwa.fragments;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.adapters.OutletsPagerAdapter;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.utils.KeyboardManager;
import com.calbeto.qahwa.utils.PrefManager;
import com.calbeto.qahwa.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OutletsFragment extends BaseFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = OutletsFragment.class.getSimpleName();

    /**
     * Four parallel sample arrays read by the same index in getDummyOutlets; the loop is bounded
     * by DUMMY_OUTLETS alone, so the other arrays must be at least as long.
     */
    private static final String[] DUMMY_BRANDS = {"Brand 1", "Brand 2", "Brand 3", "Brand 4"};
    private static final String[] BRANDS_DUMMY_COLORS = {"#4286f4", "#42f453", "#f44253", "#f45042"};
    private static final String[] DUMMY_OUTLETS = {"Outlet 1", "Outlet 2", "Outlet 3", "Outlet 4"};
    private static final String[] LNGS = {"30.034895", "30.036198", "30.036911", "30.035442"};
    private static final String[] LATS = {"31.213818", "31.214231", "31.215194", "31.214543"};

    private View mMapFragmentContainer, mProgressLayout;
    private AutoCompleteTextView mSearchEditText;
    private ImageView mClearImageView;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;

    private OutletsPagerAdapter mOutletsPagerAdapter;
    private ArrayAdapter<Outlet> mAutoCompleteAdapter;

    private ViewPager mOutletsViewPager;

    private TextView mNoOutletsTextView;

    private GoogleApiClient mGoogleApiClient;

    private Location mLastKnownLocation;

    private boolean mFirstLoad = true;
    /**
     * Set once the connection is suspended or fails; while it is set, onStart does not reconnect
     * the client and leaves recovery to the error flow.
     */
    private boolean mResolveErrorStarted = false;
    /**
     * Becomes true on any pager scroll callback and false after an autocomplete pick; selectOutlet
     * uses it to clear the search text only for selections that came after scrolling.
     */
    private boolean mFromScroll = false;

    /**
     * Holds one marker per outlet, in the same order as mOutlets, so an index found in one list
     * addresses the other; mUserMarker is kept apart and is never added to this list.
     */
    private List<Marker> mMarkers;
    private Marker mSelectedMarker, mUserMarker;

    private List<Outlet> mOutlets;
    private OnOutletSelectedListener mOnOutletSelectedListener;

    private Subscription mSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The client is built once per fragment instance and reused across start and stop cycles,
        // which connect and disconnect it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_outlets, container, false);

        init(view);

        return view;
    }

    private void init(View view) {
        mProgressLayout = view.findViewById(R.id.layoutProgressBar);
        mOutlets = new ArrayList<>();
        mOutletsViewPager = (ViewPager) view.findViewById(R.id.outlets_view_pager);
        mOutletsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mFromScroll = true;
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected " + position);
                // Fires on a swipe and also when setCurrentItem is called from a marker or search
                // pick; the page position doubles as an index into mOutlets.
                selectOutlet(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter receives the same list object that loadOutlets clears and refills, and
        // loadOutlets calls notifyDataSetChanged after each refill.
        mOutletsPagerAdapter = new OutletsPagerAdapter(getChildFragmentManager(), mOutlets);
        mOutletsPagerAdapter.setOnOutletEventListener(outlet -> {
            if (mOnOutletSelectedListener != null) {
                mOnOutletSelectedListener.onOutletSelected(outlet);
            }
        });
        mOutletsViewPager.setAdapter(mOutletsPagerAdapter);

        mSearchEditText = (AutoCompleteTextView) view.findViewById(R.id.search_edit_text);
        mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_search_orange, getActivity().getTheme()),
                null, null, null);

        mClearImageView = (ImageView) view.findViewById(R.id.clear_image_view);
        // Emptying the text also hides this icon through the text watcher below; focus and
        // keyboard return so the user can type again at once.
        mClearImageView.setOnClickListener(v -> {
            mSearchEditText.setText(null);
            mSearchEditText.requestFocus();
            KeyboardManager.showKeyboard(getActivity());
        });

        // Starts empty; loadOutlets fills it with the same Outlet instances it puts into mOutlets,
        // so indexOf in the click handler finds them.
        mAutoCompleteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        mSearchEditText.setOnItemClickListener((parent, itemView, position, id) -> {
            mFromScroll = false;
            Log.d(TAG, "On AutoComplete item click " + position + " " + id);
            // The position refers to the possibly filtered dropdown, so the item is read from the
            // adapter and mapped back to its index in mOutlets.
            Outlet outlet = (Outlet) mSearchEditText.getAdapter().getItem(position);
            int index = mOutlets.indexOf(outlet);
            // Changing the page fires onPageSelected, which does the selection; when the pager
            // already shows that outlet no page change fires, so selectOutlet is called directly.
            if (mOutletsViewPager.getCurrentItem() != index) {
                mOutletsViewPager.setCurrentItem(index);
            } else {
                selectOutlet(index);
            }

            KeyboardManager.hideKeyboard(getActivity());
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The clear icon is shown only while the box holds at least one character.
                int visibility = charSequence.length() > 0 ? View.VISIBLE : View.GONE;
                mClearImageView.setVisibility(visibility);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mSearchEditText.setAdapter(mAutoCompleteAdapter); // initially adapter is empty

        mMapFragmentContainer = view.findViewById(R.id.map_fragment_container);
        mNoOutletsTextView = (TextView) view.findViewById(R.id.no_outlets_text_view);

        initMapFragment();
    }

    private void initMapFragment() {
        mMapFragment = SupportMapFragment.newInstance(new GoogleMapOptions()
                .compassEnabled(false)
                .mapToolbarEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL));
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map_fragment_container, mMapFragment, "MapFragment")
                .commit();
        // onMapReady runs once the map is available and triggers the first outlet load.
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mResolveErrorStarted)
            mGoogleApiClient.connect();
        // a load that onStop cut off starts again (onConnected loads only with the location permission)
        if (mMap != null && mSubscription == null)
            loadOutlets();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
        // Only a subscription still running is cancelled and set to null, which lets onStart tell
        // an interrupted load from one that already delivered.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // permission granted
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation can return null, in which case the reload below skips the camera
            // move and user pin.
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Requesting the map again calls onMapReady, which reloads outlets now that a location
            // may be known.
            mMapFragment.getMapAsync(this); // call here to load outlets
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mResolveErrorStarted = true;
        startResolveError(2, cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mResolveErrorStarted = true;
        // The code passed on comes from a fresh Play services availability check rather than from
        // connectionResult.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        startResolveError(2, errorCode);
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        // A retry reconnects the client directly, since onStart will not while
        // mResolveErrorStarted is set.
        mFirstLoad = true;
        mGoogleApiClient.connect();
    }

    private void loadOutlets() {
        // The stored sync flag is inverted into the second argument; each successful delivery
        // resets it to false, so every later load passes true.
        boolean isFreshSync = !PrefManager.getInstance().isFromSync();
        // unsubscribe previous call
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // The request runs on a new thread and results are observed on the main thread, because
        // the handler touches views, adapters and the map.
        mSubscription = OutletsDataSource.getInstance()
                .loadOutlets(true, isFreshSync)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outletsList -> {
                    // called only in case of on next and on the main thread
                    PrefManager.getInstance().setFromSync(false);
                    mProgressLayout.setVisibility(View.GONE); // hide progress
                    Log.d(TAG, "Outlet Loaded");
                    mOutlets.clear();
                    mOutlets.addAll(outletsList);
                    // the adapter keeps its own copy once it has filtered, so it gets the new outlets too
                    mAutoCompleteAdapter.clear();
                    mAutoCompleteAdapter.addAll(outletsList);
                    mOutletsPagerAdapter.notifyDataSetChanged();
                    // mMap.clear removes every marker, including the user pin, so both are rebuilt
                    // below from the new list and the last location.
                    clearMarkers();
                    if (!mOutlets.isEmpty()) {
                        hideNoOutlets();
                        addMarkers(); // with brand colors
                    } else {
                        showNoOutlets();
                    }
                    if (mLastKnownLocation != null) {
                        // Zoom 10 shows the area around the user; selecting an outlet later zooms
                        // in to 15.
                        animateCamera(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude(), 10);
                        mUserMarker = pinUserLocation(mLastKnownLocation);
                    }
                }, throwable -> {
                    // on error flow
                    Log.e(TAG, "Error loading outlets", throwable);
                    startResolveError(0, -1);
                });
    }

    private List<Outlet> getDummyOutlets() {
        List<Outlet> outlets = new ArrayList<>();
        // Builds one Outlet per index i, pairing LNGS[i] with the longitude, LATS[i] with the
        // latitude and a Brand named and coloured from the same index.
        for (int i = 0; i < DUMMY_OUTLETS.length; i++) {
            Outlet outlet = new Outlet();
            outlet.setName(DUMMY_OUTLETS[i]);
            outlet.setLon(LNGS[i]);
            outlet.setLat(LATS[i]);
            Brand brand = new Brand();
            brand.setName(DUMMY_BRANDS[i]);
            brand.setPrimaryColor(BRANDS_DUMMY_COLORS[i]);
            outlet.setBrand(brand);

            outlets.add(outlet);
        }
        return outlets;
    }

    public void setOnOutletSelectedListener(OnOutletSelectedListener listener) {
        mOnOutletSelectedListener = listener;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The clicked marker's index in mMarkers picks the outlet, relying on addMarkers having
        // created markers in mOutlets order.
        mMap.setOnInfoWindowClickListener(marker -> {
            KeyboardManager.hideKeyboard(getActivity());
            int index = mMarkers.indexOf(marker);
            Outlet outlet = mOutlets.get(index);
            Log.d(TAG, "Outlet selected " + outlet.getName());
            if (mOnOutletSelectedListener != null) {
                mOnOutletSelectedListener.onOutletSelected(outlet);
            }
        });
        // Map and marker clicks are routed through factory-made listeners into handleMapClick and
        // handleMarkerClick on this fragment.
        mMap.setOnMapClickListener(OutletsFragmentMapClickListener.create(this));
        mMap.setOnMarkerClickListener(OutletsFragmentMarkerClickListener.create(this));
        loadOutlets();
    }

    void handleMapClick(LatLng latLng) {
        KeyboardManager.hideKeyboard(getActivity());
    }

    boolean handleMarkerClick(Marker marker) {
        // ignore the user marker and empty markers
        if (mUserMarker == null || marker != mUserMarker) {
            if (mMarkers != null && !mMarkers.isEmpty()) {
                int index = mMarkers.indexOf(marker);
                // Without smooth scrolling the page jumps straight to the outlet, and
                // onPageSelected then selects it; when it is already current, selection is called
                // directly.
                if (mOutletsViewPager.getCurrentItem() != index)
                    mOutletsViewPager.setCurrentItem(index, false);
                else {
                    selectOutlet(index);
                }
            }
        }
        // Returning true consumes the click, so the map neither centres on the marker nor opens
        // its info window on its own; selectOutlet opens it instead.
        return true; // no default info popup
    }

    private void addMarkers() {
        mMarkers = new ArrayList<>();
        for (Outlet outlet : mOutlets) {
            Brand brand = outlet.getBrand();
            String primaryColor = brand.getPrimaryColor();
            int color = ContextCompat.getColor(getContext(), R.color.colorPrimary); // default in case
            // A missing or invalid brand colour falls back to the app's primary colour rather than
            // letting Color.parseColor throw.
            if (primaryColor != null && ValidationUtils.isValidHexaColor(primaryColor)) {
                color = Color.parseColor(brand.getPrimaryColor());
            }

            // Coordinates are stored as strings and must parse as decimals, or Double.parseDouble
            // throws NumberFormatException and stops the marker loop.
            double lat = Double.parseDouble(outlet.getLat());
            double lng = Double.parseDouble(outlet.getLon());
            // Alpha 0.75 is the unselected look; selectMarker raises the chosen marker to 1 and
            // returns the previous one to 0.75.
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(color)))
                    .alpha(0.75f));
            mMarkers.add(marker);
        }
    }

    private void clearMarkers() {
        mMap.clear();
    }

    private Bitmap createMarkerBitmap(int color) {
        // At density 2 the bitmap is 56 by 56 pixels with its centre at 28, 28.
        int bitmapWidth = dpToPx(28), bitmapHeight = dpToPx(28);
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Center of the bitmap
        int cX = bitmap.getWidth() / 2;
        int cY = bitmap.getHeight() / 2;

        Paint markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(color);
        // A 14 dp radius is half the 28 dp side, so the coloured circle reaches all four edges of
        // the bitmap.
        int backgroundRadius = dpToPx(14);
        // Draw the filled background circle
        canvas.drawCircle(cY, cX, backgroundRadius, markerPaint);
        VectorDrawableCompat cupImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_coffee_cup_map, getActivity().getTheme());
        int cupWidth = dpToPx(14), cupHeight = dpToPx(15); // draw img in center
        // At density 2 the cup is 28 by 30 pixels, giving bounds left 14, top 13, right 42, bottom
        // 43 around the centre 28, 28.
        int left = cX - (cupWidth / 2), top = cY - (cupHeight / 2),
                right = left + cupWidth, bottom = top + cupHeight;
        cupImage.setBounds(left, top, right, bottom);
        cupImage.draw(canvas);
        return bitmap;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Rounds rather than truncates, so 28 dp at density 1.5 gives exactly 42 and 14 dp at 1.33
        // gives 19.
        return Math.round(dp * displayMetrics.density);
    }

    private Marker pinUserLocation(Location location) {
        Marker marker = null;
        // A null location yields a null marker, which handleMarkerClick treats as having no user
        // pin.
        if (location != null) {
            marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        return marker;
    }

    private void updateCameraPosition(double lat, double lng) {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 10));
    }

    private void selectOutlet(int position) {
        Outlet outlet = mOutlets.get(position);
        selectOutlet(outlet);
    }

    private void selectOutlet(Outlet outlet) {
        // The marker is found through the outlet's index in mOutlets, which matches because
        // addMarkers walked the same list in order.
        Marker marker = mMarkers.get(mOutlets.indexOf(outlet));
        marker.showInfoWindow(); // show popup
        // set lat lng of map
        animateCamera(marker.getPosition().latitude, marker.getPosition().longitude, 15);
        selectMarker(marker);
        KeyboardManager.hideKeyboard(getActivity());
        // Clears a leftover search only for selections made after scrolling, so a pick from the
        // dropdown keeps its text.
        if (mFromScroll && mSearchEditText.getText().length() > 0) {
            mSearchEditText.setText(null);
        }
        // The pager is revealed with a slide-up animation the first time an outlet is selected
        // while it is hidden.
        if (mOutletsViewPager.getVisibility() == View.GONE)
            showOutletsViewPager();
    }

    private void selectMarker(Marker marker) {
        // Only one marker is highlighted at a time; the previous selection returns to the 0.75
        // alpha that addMarkers gives every outlet marker.
        if (mSelectedMarker != null) {
            mSelectedMarker.setAlpha(0.75f);
        }
        marker.setAlpha(1f);
        mSelectedMarker = marker;
    }

    private void animateCamera(double lat, double lng, int zoom) {
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    private void showNoOutlets() {
        // Fades the message in and slides it back to its resting position over half a second.
        mNoOutletsTextView.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(500);
    }

    private void hideNoOutlets() {
        // Fades the message out while moving it down by its own height, so it slides out of view
        // below.
        mNoOutletsTextView.animate()
                .alpha(0f)
                .translationY(mNoOutletsTextView.getHeight())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(500);
    }

    private void showOutletsViewPager() {
        mOutletsViewPager.setVisibility(View.VISIBLE);
        mOutletsViewPager.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
    }

    /**
     * Receives an outlet when a pager page reports an event or when a marker's info window is
     * clicked.
     */
    public interface OnOutletSelectedListener {
        void onOutletSelected(Outlet outlet);
    }
}
