/*
 * Lets the signed-in user edit their profile. onCreate builds the form and calls fetchInfo, and
 * the reply fills the fields through setupForm; OK runs saveInfo, which sends the edited values.
 * Both requests report to the same onResponse and onErrorResponse. So a successful save also
 * refills the form from the reply, copies the names into the session user and broadcasts a refresh
 * that ProfileMeFragment listens for. mCalendar is shared state: setupForm and onDateChanged write
 * it, and saveInfo reads it to decide whether a birth date is sent.
 */
package com.jalmevio.songfanatik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.jalmevio.songfanatik.etc.GenderAdapter;
import com.jalmevio.songfanatik.etc.SfSession;
import com.jalmevio.songfanatik.etc.Utils;
import com.jalmevio.songfanatik.model.AccountType;
import com.jalmevio.songfanatik.model.Gender;
import com.jalmevio.songfanatik.model.User;
import com.jalmevio.songfanatik.net.ApiJsonObjectRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the listener for its own API requests, for clicks on the birth date field and both
 * buttons, and for date changes from the inline picker.
 */
public class ProfileEditActivity extends Activity implements
        ApiJsonObjectRequest.Listener, View.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Flags for DateUtils.formatDateRange in onDateChanged, so the displayed birth date always
     * includes its year.
     */
    private static final int DATE_UTILS_FLAGS = DateUtils.FORMAT_SHOW_YEAR;

    /**
     * Holds the chosen birth date. Once cleared, YEAR is unset and saveInfo sends an empty
     * birthdate instead of a formatted one.
     */
    private Calendar mCalendar;

    private InputMethodManager mImm;

    private TextView mLastNameField;
    private TextView mFirstNameField;
    private TextView mLinkField;
    private TextView mLinkField2;
    private TextView mLinkField3;
    private TextView mLinkField4;
    private TextView mLinkField5;
    private TextView mLocationField;
    private TextView mDescriptionField;
    private TextView mBirthdateField;
    private GenderAdapter mGenderAdapter;
    private Spinner mGenderSelector;
    private View mNetworkIndicator;
    private View mOkButton;
    private View mCancelButton;

    /**
     * Strict yyyy-MM-dd in Locale.US, used both to parse the server's birthdate and to format the
     * one sent back, so the value round-trips. Being non-lenient, an impossible date such as month
     * 13 throws ParseException instead of rolling into the next year.
     */
    private DateFormat mBirthdateFormat;
    private DatePicker mBirthdatePicker;
    /**
     * Reused for every date rendering; its StringBuilder output is emptied before each format in
     * onDateChanged.
     */
    private Formatter mDateFormatter;

    /**
     * The one request in flight, either the fetch or the save, kept so onDestroy can cancel it.
     */
    private ApiJsonObjectRequest mRequest;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCalendar = Calendar.getInstance();

        mBirthdateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        mBirthdateFormat.setLenient(false);

        mDateFormatter = new Formatter();

        mGenderAdapter = new GenderAdapter(this, Gender.values());

        mImm = Utils.inputMethodManager(this);

        setContentView(R.layout.activity_profile_edit);

        mLastNameField = (TextView)findViewById(R.id.tfLastName);
        mFirstNameField = (TextView)findViewById(R.id.tfFirstName);
        mLinkField = (TextView)findViewById(R.id.tfLink);
        mLocationField = (TextView)findViewById(R.id.tfLocation);
        mDescriptionField = (TextView)findViewById(R.id.tfDescription);

        mBirthdateField = (TextView)findViewById(R.id.tfBirthDate);
        mBirthdateField.setOnClickListener(this);

        mBirthdatePicker = (DatePicker)findViewById(R.id.birthDatePicker);
        // Opens at today's month and day 13 years back and routes every later change to
        // onDateChanged.
        mBirthdatePicker.init(mCalendar.get(Calendar.YEAR) - 13, mCalendar.get(Calendar.MONTH),
                              mCalendar.get(Calendar.DAY_OF_MONTH), this);
        // Limit the selectable birth date to roughly 12 to 61 years ago.
        mBirthdatePicker.setMinDate(System.currentTimeMillis() - 1918425600000L); // ~61 years
        mBirthdatePicker.setMaxDate(System.currentTimeMillis() - 377395200000L);  // ~12 years

        mGenderSelector = (Spinner)findViewById(R.id.genderSelector);
        mGenderSelector.setAdapter(mGenderAdapter);

        mOkButton = findViewById(R.id.okButton);
        mOkButton.setOnClickListener(this);

        mCancelButton = findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(this);

        mNetworkIndicator = findViewById(R.id.networkIndicator);

        mLinkField2 = (TextView)findViewById(R.id.tfLink2);
        mLinkField3 = (TextView)findViewById(R.id.tfLink3);
        mLinkField4 = (TextView)findViewById(R.id.tfLink4);
        mLinkField5 = (TextView)findViewById(R.id.tfLink5);

        // Only premium accounts see link fields 2 to 5. The hidden fields still receive tokens in
        // setupForm and are still read by saveInfo, so links stored past the first are sent back
        // as loaded.
        if (SfSession.getSession().getInfo().getAccountType() != AccountType.PREMIUM) {
            mLinkField2.setVisibility(View.GONE);
            mLinkField3.setVisibility(View.GONE);
            mLinkField4.setVisibility(View.GONE);
            mLinkField5.setVisibility(View.GONE);
        }

        fetchInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling keeps a late reply from reaching the listener and touching the views of a
        // destroyed activity.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    private void fetchInfo() {
        // Cancel stays usable while loading so the user can leave, but OK stays off until
        // onResponse has filled the form.
        mNetworkIndicator.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(false);
        mCancelButton.setEnabled(true);

        Map<String, String> params = new ArrayMap<String, String>(1);
        params.put("part", "info");
        // Only user_id is sent here, without the access token that saveInfo adds.
        params.put("user_id", SfSession.getSession().userID);

        mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/public_user/retrieve_user_p",
                                            params);
        mRequest.setListener(this);
        SfApplication.queue(mRequest);
    }

    /** Returns tokens[index] if index refers to an immediate element in tokens, or an empty String otherwise. */
    private static String getStringOrEmpty(String[] tokens, int index) {
        // Example: with tokens {a, b}, index 1 gives b and index 3 gives an empty string; index
        // must not be negative.
        return index < tokens.length ? tokens[index] : "";
    }

    private void setupForm(JSONObject jobj) {
        mFirstNameField.setText(jobj.optString("firstname"));
        mLastNameField.setText(jobj.optString("lastname"));
        mLocationField.setText(jobj.optString("location"));
        mDescriptionField.setText(jobj.optString("description"));

        try {
            // An empty or malformed birthdate makes parse throw ParseException, which is handled
            // below.
            Date birthDate = mBirthdateFormat.parse(jobj.optString("birthdate"));
            mCalendar.setTime(birthDate);
            // updateDate reports a differing date through onDateChanged, which writes the visible
            // birth date text; mBirthdateField is not set directly here.
            mBirthdatePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                                        mCalendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            Log.e("SfUiTracer", e.getMessage());
            // No birth date on file: the cleared calendar sends none until one is picked.
            mCalendar.clear();
        }

        // A missing gender falls back to Gender.NULL's value. The value is lower-cased before the
        // linear search, and if nothing matches, the spinner keeps its current selection.
        String genderVal = jobj.optString("gender", Gender.NULL.getValue()).toLowerCase(Locale.US);
        for (int i=0; i<mGenderAdapter.getCount(); i++) {
            if (mGenderAdapter.getItem(i).getValue().equals(genderVal)) {
                mGenderSelector.setSelection(i);
                break;
            }
        }

        // Links arrive as one string split by Utils.PATTERN_SPACES into up to five fields; tokens
        // after the fifth are dropped and missing ones become empty.
        String[] tokens = Utils.PATTERN_SPACES.split(jobj.optString("link"));
        mLinkField.setText(getStringOrEmpty(tokens, 0));
        mLinkField2.setText(getStringOrEmpty(tokens, 1));
        mLinkField3.setText(getStringOrEmpty(tokens, 2));
        mLinkField4.setText(getStringOrEmpty(tokens, 3));
        mLinkField5.setText(getStringOrEmpty(tokens, 4));
    }

    private void saveInfo() {
        mNetworkIndicator.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(false);
        // Cancel is disabled as well, which also makes onBackPressed ignore Back until the save
        // answers.
        mCancelButton.setEnabled(false);

        Map<String, String> params = new ArrayMap<String, String>(9);
        params.put("user_id", SfSession.getSession().userID);
        params.put("access_token", SfSession.getSession().accessToken);

        // Trim name tokens
        params.put("lastname", mLastNameField.getText().toString().trim());
        params.put("firstname", mFirstNameField.getText().toString().trim());

        // Trim link tokens
        StringBuilder sb = new StringBuilder();
        // All five fields are joined even when empty or hidden. The whole string is then trimmed
        // and each PATTERN_SPACES match replaced by one space, the reverse of the split in
        // setupForm.
        sb.append(mLinkField.getText().toString().trim()).append(' ');
        sb.append(mLinkField2.getText().toString().trim()).append(' ');
        sb.append(mLinkField3.getText().toString().trim()).append(' ');
        sb.append(mLinkField4.getText().toString().trim()).append(' ');
        sb.append(mLinkField5.getText().toString().trim()).append(' ');
        String link = Utils.PATTERN_SPACES.matcher(sb.toString().trim()).replaceAll(" ");
        params.put("link", link);

        params.put("location", mLocationField.getText().toString().trim());
        params.put("description", mDescriptionField.getText().toString().trim());

        // YEAR is unset only after mCalendar.clear() in setupForm; in that case an empty birthdate
        // is sent rather than a formatted cleared calendar.
        params.put("birthdate", mCalendar.isSet(Calendar.YEAR) ? mBirthdateFormat.format(mCalendar.getTime()) : "");

        // Spinner items come from the GenderAdapter built on Gender.values(), so the cast holds.
        Gender gender = (Gender) mGenderSelector.getSelectedItem();
        params.put("gender", gender.getValue());

        mRequest = new ApiJsonObjectRequest("https://api.musicapp.example/apiv1.4/user/update_profile",
                                            params);
        mRequest.setListener(this);
        SfApplication.queue(mRequest);
    }

    @Override
    public void onResponse(ApiJsonObjectRequest request, JSONObject response) {
        // Replies to both fetchInfo and saveInfo land here. When the reply has no info object, the
        // top-level object is read as the profile.
        JSONObject jobj = response.optJSONObject("info");
        if (jobj == null) {
            jobj = response;
        }
        setupForm(jobj);

        mOkButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mNetworkIndicator.setVisibility(View.GONE);

        // Update the user information kept in the current session
        String firstName = jobj.optString("firstname");
        String lastName = jobj.optString("lastname");
        User me = SfSession.getSession().getInfo();
        me.setFirstName(firstName);
        me.setLastName(lastName);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Same action string that ProfileMeFragment registers for, which makes it reload the
        // profile.
        lbm.sendBroadcast(new Intent("com.jalmevio.songfanatik.RefreshProfile"));
    }

    @Override
    public void onErrorResponse(ApiJsonObjectRequest request, VolleyError error) {
        mOkButton.setEnabled(true);
        mCancelButton.setEnabled(true);
        mNetworkIndicator.setVisibility(View.GONE);
        Toast.makeText(this, Utils.getMessage(error, getResources()), Toast.LENGTH_LONG).show();
        // On recoverable errors the form stays open with its buttons re-enabled for another try;
        // any other error closes the activity after the toast.
        if (!Utils.isUserRecoverable(error)) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mBirthdateField) {
            // Toggles the inline picker and gives it focus when shown.
            if (mBirthdatePicker.getVisibility() == View.GONE) {
                mBirthdatePicker.setVisibility(View.VISIBLE);
                mBirthdatePicker.requestFocus();
            } else {
                mBirthdatePicker.setVisibility(View.GONE);
            }
        } else if (view == mOkButton) {
            // Hides the keyboard before saving, using the OK button's window token.
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            saveInfo();
        } else if (view == mCancelButton) {
            finish();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day are set; the time-of-day fields in mCalendar keep whatever they
        // held.
        mCalendar.set(year, monthOfYear, dayOfMonth);
        // formatDateRange appends to the Formatter's StringBuilder, so it is emptied first or
        // dates would pile up. Passing the same start and end millis renders a single date.
        StringBuilder sb = (StringBuilder)mDateFormatter.out();
        sb.setLength(0);
        DateUtils.formatDateRange(this, mDateFormatter, mCalendar.getTimeInMillis(),
                                  mCalendar.getTimeInMillis(), DATE_UTILS_FLAGS);
        mBirthdateField.setText(mDateFormatter.out().toString());
    }

    @Override
    public void onBackPressed() {
        // While a save runs Cancel is disabled, so Back does nothing until the reply arrives.
        if (mCancelButton.isEnabled()) {
            super.onBackPressed();
        }
    }

}
