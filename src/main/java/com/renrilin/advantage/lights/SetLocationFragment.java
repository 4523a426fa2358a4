/*
 * Lets the user pick a country and enter a four-digit postcode, resolves that to coordinates and a
 * sunset time, and saves them as the lighting location. Typing a fourth character or pressing Done
 * runs lookupLocationFromPostCode, which tries ConfigStore's geocoder and falls back to a web
 * geocoding request in fetchLocationFromApi. Both paths end in showSunsetTime, which swaps the
 * found and not-found panels and shows Save only for a non-empty sunset time. Save hands the
 * pending coordinates, postcode, country and sunset time held in fields to ConfigStore, and
 * onResume refills the form from the stored AirSystem.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.lighting.ConfigStore;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.myair4.R;

public class SetLocationFragment extends android.support.v4.app.Fragment implements OnClickListener, OnItemSelectedListener {

    private static final String logTag = "SetLocationFragment";
    /** The setting that holds the geocoding service's base address (default: the string geocoding_server). */
    public static final String GEOCODING_SETTING = "geocodingServer";
    private static Handler handler = new Handler();
    private EditText postCodeField;
    private Spinner countrySpinner;
    private TextView sunsetTimeText, locationNotFoundText;
    private Button cancelButton, saveButton;
    private ImageView locationFoundImage, noLocationFoundImage;
    private Dialog unableToSaveDialog;

    /**
     * Pending location from the last lookup that found a place; only a found place writes these,
     * so a failed lookup leaves the old coordinates, postcode and country while showSunsetTime
     * clears sunsetTime.
     */
    private Double latitude;
    private Double longitude;
    private String sunsetTime;
    private String country;
    private String postCode;
    private LinearLayout sunsetLocationFoundLayout;
    private LinearLayout sunsetLocationNotFoundLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_location, container, false);
        cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) view.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(this);
        locationFoundImage = view.findViewById(R.id.location_found_image);
        noLocationFoundImage = (ImageView) view.findViewById(R.id.no_location_found_image);
        sunsetLocationFoundLayout = view.findViewById(R.id.sunset_location_found_layout);
        sunsetLocationNotFoundLayout = view.findViewById(R.id.sunset_location_not_found_layout);
        locationNotFoundText = (TextView) view.findViewById(R.id.location_not_found_text);
        sunsetTimeText = view.findViewById(R.id.sunset_time_text);
        postCodeField = view.findViewById(R.id.editPostCode);
        // Done on the keyboard hides Save and starts a lookup for whatever is typed; returning
        // false leaves the action to the default editor handling as well.
        postCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(logTag, "Done pressed");
                    saveButton.setVisibility(View.INVISIBLE);
                    lookupLocationFromPostCode(v.getContext());
                }
                return false;
            }
        });
        postCodeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lookup starts as soon as the text reaches exactly four characters, e.g. on
                // typing the final 0 of 2000; both branches hide Save, so every edit withdraws it
                // until a lookup succeeds again.
                if (s.length() == 4) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(postCodeField.getWindowToken(), 0);
                    saveButton.setVisibility(View.INVISIBLE);
                    lookupLocationFromPostCode(getContext());
                } else {
                    saveButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // populate spinner with list of countries
        countrySpinner = view.findViewById(R.id.country_spinner);
        // Spinner entries come from the countries_array resource; onResume picks index 1 for South
        // Africa and index 0 otherwise, so this order matters.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.countries_array, R.layout.country_spinner_style);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // spinner handler
        countrySpinner.setOnItemSelectedListener(this);
        return view;
    } // end on create view

    /**
     * The postcode must be exactly four characters matching the numeric pattern and must not be
     * 0000, so 2000 is looked up while 0000 or 20a0 goes straight to the not-found panel. A
     * geocoder hit updates the panel and the pending fields at once, and a miss defers to the web
     * request, whose reply is handled later in its callback.
     */
    private void lookupLocationFromPostCode(Context context) {
        ConfigStore store = ConfigStore.getInstance();
        String countryFromCountryField = countrySpinner.getSelectedItem().toString();
        String postCodeFromPostCodeField = postCodeField.getText().toString();
        if (countryFromCountryField != null) {
            if (postCodeFromPostCodeField.matches("\\d+(?:\\.\\d+)?") && postCodeFromPostCodeField.length() == 4
                    && !postCodeFromPostCodeField.equals("0000")) {
                // try the geocoder first
                Address address = store.getAddress(context, postCodeFromPostCodeField, countryFromCountryField);
                if (address != null) {
                    Log.d(logTag, "location comes from geocoder");
                    showSunsetTime(store.getSunsetTime(address.getLatitude(), address.getLongitude()), false);
                    // pass over data
                    latitude = address.getLatitude();
                    longitude = address.getLongitude();
                    postCode = postCodeFromPostCodeField;
                    country = countryFromCountryField;
                } else {
                    Log.d(logTag, "using google map api server");
                    fetchLocationFromApi(context, postCodeFromPostCodeField, countryFromCountryField);
                }
            } else
                showSunsetTime(null, false);
        }

    }

    /**
     * Also records the value as the one Save will store, so a null or empty time both shows the
     * not-found panel and makes Save open the error dialog. isNoInternet only picks the not-found
     * message: true for a failed request, false for an unknown place.
     */
    private void showSunsetTime(String sunsetTime, boolean isNoInternet) {
        this.sunsetTime = sunsetTime;
        if (sunsetTime != null && !sunsetTime.isEmpty()) {
            Log.d(logTag, "sunset is " + sunsetTime);
            locationFoundImage.setVisibility(View.VISIBLE);
            sunsetLocationFoundLayout.setVisibility(View.VISIBLE);
            noLocationFoundImage.setVisibility(View.INVISIBLE);
            sunsetLocationNotFoundLayout.setVisibility(View.INVISIBLE);
            sunsetTimeText.setText(sunsetTime);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            Log.d(logTag, "invalid location");
            locationFoundImage.setVisibility(View.INVISIBLE);
            sunsetLocationFoundLayout.setVisibility(View.INVISIBLE);
            noLocationFoundImage.setVisibility(View.VISIBLE);
            sunsetLocationNotFoundLayout.setVisibility(View.VISIBLE);
            if (isNoInternet) {
                locationNotFoundText.setText("no internet connection!");
            } else {
                locationNotFoundText.setText("location not found!");
            }
        }
    }

    /**
     * The query joins postcode and country with a comma after the configured base address, so 2000
     * with South Africa asks for /json?address=2000,South Africa&sensor=true; a null argument
     * skips the request and shows not found.
     */
    public void fetchLocationFromApi(Context context, final String postCode, final String country) {
        // look up the location with the online geocoding api
        if (postCode != null && country != null) {
            String encodedParam = postCode + "," + country;
            String geocodeUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(GEOCODING_SETTING,
                    context.getString(R.string.geocoding_server)) + "/json?address=" + encodedParam + "&sensor=true";
            AQuery imgLoader = new AQuery(context);
            // The reply is handled in this callback after the method has returned, so the pending
            // fields are written only if the form still shows the same postcode and country.
            imgLoader.ajax(geocodeUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // A reply for a postcode or country no longer shown is ignored.
                    if (!postCode.equals(postCodeField.getText().toString())
                            || !country.equals(countrySpinner.getSelectedItem().toString()))
                        return;
                    // A null body means the request itself failed and is reported as no internet.
                    // A parsed body whose status is not OK, or whose first address lacks the
                    // country name, falls through to location not found, and an empty results
                    // array throws a JSONException that is logged and ends there too.
                    if (json != null) {
                        try {
                            String result = json.getString("status");
                            String address;
                            double lat;
                            double lng;
                            if (result.equals("OK")) {
                                JSONArray jsonArray = json.getJSONArray("results");
                                address = jsonArray.getJSONObject(0).getString("formatted_address");
                                // Only the first result is used, and it is accepted only when its
                                // formatted address contains the country name exactly as the
                                // spinner shows it.
                                if (address.contains(country)) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(0).getJSONObject("geometry")
                                            .getJSONObject("location");

                                    lat = jsonObj.getDouble("lat");
                                    lng = jsonObj.getDouble("lng");
                                    Log.d(logTag, "location found from api: " + address);
                                    ConfigStore store = ConfigStore.getInstance();
                                    String sunsetTime = store.getSunsetTime(lat, lng);
                                    showSunsetTime(sunsetTime, false);
                                    // pass over the data
                                    SetLocationFragment.this.latitude = lat;
                                    SetLocationFragment.this.longitude = lng;
                                    SetLocationFragment.this.postCode = postCode;
                                    SetLocationFragment.this.country = country;
                                    // Returning here skips the not-found call below, which every
                                    // other parsed path reaches.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            Messages.logError(e);
                        }
                        showSunsetTime(null, false);
                    } else {
                        Log.d(logTag, "ajax error:" + status.getMessage());
                        showSunsetTime(null, true);
                    }
                }

            });
        } else
            showSunsetTime(null, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Also hides the postcode field with GONE; onResume makes it visible again before requesting
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(postCodeField.getWindowToken(), 0);
        postCodeField.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the code that should update view elements goes here
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.getAirSystem(getContext());
            String country = system.system.country;
            String postCode = system.system.postCode;
            String sunsetTime = system.myLights.system.sunsetTime;
            // Only South Africa maps to spinner index 1; any other stored country selects index 0,
            // and a null country leaves the current selection.
            if (country != null) {
                if (country.equals("South Africa"))
                    countrySpinner.setSelection(1);
                else
                    countrySpinner.setSelection(0);
            }
            postCodeField.setVisibility(View.VISIBLE);
            // setText fires the text watcher, so a stored four-digit postcode starts a fresh
            // lookup right here, using the spinner selection set just above.
            if (postCode == null)
                postCodeField.setText("");
            else
                postCodeField.setText(postCode);
            postCodeField.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED brings up the keyboard for the focused postcode field.
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // The stored sunset time then overrides whatever that lookup recorded, and Save is
            // hidden last because showSunsetTime shows it for any stored time; Save reappears only
            // when a later lookup succeeds, such as a web reply arriving after this.
            this.sunsetTime = sunsetTime;
            showSunsetTime(sunsetTime, false);
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel and a completed Save both return through the same Messages.showMainMessage call.
        int id = v.getId();
        if (id == R.id.btnCancel) {
            Messages.showMainMessage(getActivity(), "FragmentLightsSceneSetTime", 0);
        } else if (id == R.id.btnSave) {
            // store sunset time
            if (sunsetTime != null && !sunsetTime.isEmpty()) {
                Context context = v.getContext();
                ConfigStore store = ConfigStore.getInstance();
                // saveLocation receives the pending fields left by the last successful lookup, and
                // updateSystem is then given the freshly loaded AirSystem.
                store.saveLocation(context, postCode, country, latitude, longitude, sunsetTime);
                // Applies the saved location to the system settings under the lock that onResume() uses
                // to read them.
                synchronized (SettingsRepository.class) {
                    AirSystem system = SettingsRepository.getAirSystem(context);
                    store.updateSystem(context, system);
                }
                // switch back to main view
                Messages.showMainMessage(getActivity(), "FragmentLightsSceneSetTime", 0);
            } else {
                // The error dialog reuses the clash dialog layout with its title and description
                // replaced; OK dismisses it and drops the reference.
                unableToSaveDialog = new Dialog(v.getContext());
                unableToSaveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                unableToSaveDialog.setContentView(R.layout.program_clash_dialog_layout);
                TextView titleText = unableToSaveDialog.findViewById(R.id.Message);
                titleText.setText("Unable to save location");
                TextView renameText = unableToSaveDialog.findViewById(R.id.renameDescription);
                renameText.setText(R.string.noLocationFoundDialogString);
                unableToSaveDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                final Button okButton = unableToSaveDialog.findViewById(R.id.buttonOK);
                okButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        unableToSaveDialog.dismiss();
                        unableToSaveDialog = null;
                    }
                });
                unableToSaveDialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;
                // keep the dialog non-focusable while it is shown so that
                // the immersive mode of the activity is not interrupted
                unableToSaveDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                unableToSaveDialog.show();
                // set the dialog's ui visibility flags to match the parent
                // so that
                // the alert also hides the navbar if necessary
                unableToSaveDialog.getWindow().getDecorView()
                        .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                // make the dialog focusable again
                unableToSaveDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                // Taps outside the dialog don't dismiss it.
                unableToSaveDialog.setCanceledOnTouchOutside(false);
            }
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Only logs the choice; changing the country starts no lookup, though it makes any pending
        // web reply for the old country be ignored.
        String selection = parent.getItemAtPosition(pos).toString();
        Log.d(logTag, selection);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
