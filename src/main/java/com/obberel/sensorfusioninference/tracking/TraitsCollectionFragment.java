/*
 * Collects the user's weight, height, age, sex, units and an accuracy confirmation, and saves
 * every change at once to the "traits" shared preferences. Each change also recolors the continue
 * button from TraitsContainer.isUsable, and each input is restored from those preferences when the
 * view is created. On each resume the fragment starts and binds SensorTrackingService and sends a
 * status request. IncomingHandler handles the reply and blocks or unblocks the inputs depending on
 * whether recording is running; the binding is dropped on stop and destroy. The continue button
 * asks the owning TrackingContainerFragment to switch to the tracking view once the traits are
 * usable.
 */
package com.obberel.sensorfusioninference.tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obberel.sensorfusioninference.R;
import com.obberel.sensorfusioninference.tracking.service.SensorTrackingService;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TraitsCollectionFragment extends Fragment {

    EditText mHeightInput;
    EditText mAgeInput;
    Spinner mSexInput;
    CheckBox mAccurateInformationInput;

    private View mInputBlocker;
    private TextView mInputBlockerText;
    private View mInputContainer;
    private Button mReadyButton;

    /**
     * Cached result of the last updateContinuationButton call; the click handler reads it instead
     * of reloading preferences.
     */
    private boolean mUsableTraits = false;

    /**
     * Must be set through the setter before the continue button is clicked, because the click
     * handler dereferences it without a null check.
     */
    WeakReference<TrackingContainerFragment> trackingContainerFragmentWeakReference;

    /**
     * Reply-to target handed to the service with each status request, so replies reach
     * IncomingHandler.
     */
    Messenger mMessenger;

    /**
     * True from the bindService call until doUnbindService runs; it guards against unbinding a
     * connection twice.
     */
    private boolean mIsBound;
    private Messenger mService;
    private ServiceConnection mConnection;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_traits_collection, container, false);
    }

    /**
     * Recurses depth first, so the view itself and every descendant at any depth get the same
     * enabled state.
     */
    public static void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup vg = (ViewGroup)view;
            for ( int idx = 0 ; idx < vg.getChildCount() ; idx++ ) {
                setEnabledAll(vg.getChildAt(idx), enabled);
            }
        }
    }

    void allowEdits(){
        mInputBlocker.setVisibility(View.GONE);
        mInputContainer.setAlpha(1.0f);
        setEnabledAll(mInputContainer, true);
        mInputContainer.setClickable(true);
        mInputBlockerText.setText(R.string.waiting_for_service);
    }

    void disallowEdits() {
        disallowEdits(R.string.stop_tracking_to_edit_traits);
    }

    /**
     * Dims the container to 30% opacity, disables all of its descendants and shows the overlay
     * with the given message.
     */
    void disallowEdits(int textResource){
        mInputBlocker.setVisibility(View.VISIBLE);
        mInputContainer.setAlpha(0.3f);
        setEnabledAll(mInputContainer, false);
        mInputContainer.setClickable(false);
        mInputBlockerText.setText(textResource);
    }

    public void setTrackingContainerFragmentWeakReference(WeakReference<TrackingContainerFragment> trackingContainerFragmentWeakReference) {
        this.trackingContainerFragmentWeakReference = trackingContainerFragmentWeakReference;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler holds only a weak reference, so a pending service reply does not keep a
        // destroyed fragment alive.
        mMessenger = new Messenger(new IncomingHandler(new WeakReference<TraitsCollectionFragment>(this)));

        mInputBlocker = view.findViewById(R.id.input_blocker);
        mInputContainer = view.findViewById(R.id.trait_input_container);
        mInputBlockerText = view.findViewById(R.id.input_blocker_info);
        // Starts blocked. Only a reply to the status request, or FINISHED, unblocks the inputs.
        disallowEdits(R.string.waiting_for_service);

        // The weight field is not kept in a field; its Done action moves focus to height and
        // returns true to consume the action.
        setupEditTextInput(view, R.id.weight_input, "weight").setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mHeightInput.requestFocus();
                    return true;
                }
                return false;
            }
        });
        setupSpinnerInput(view, R.id.weight_unit_input, "weight_unit", R.array.weight_units);
        mHeightInput = setupEditTextInput(view, R.id.height_input, "height");
        mHeightInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    mAgeInput.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Age is stored under the "birthday" key, which is the key TraitsContainer reads as age.
        mAgeInput = setupEditTextInput(view, R.id.age_input, "birthday");

        setupSpinnerInput(view, R.id.height_unit_input, "height_unit", R.array.height_units);
        mSexInput = setupSpinnerInput(view, R.id.sex_input, "sex", R.array.sexes);

        mAccurateInformationInput = setupCheckBoxInput(view, R.id.accurate_information, "accurate_information");

        mReadyButton = view.findViewById(R.id.continuation);
        mReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the traits are usable but the container fragment has been collected, the
                // click does nothing.
                TrackingContainerFragment trackingContainerFragment = trackingContainerFragmentWeakReference.get();
                if(trackingContainerFragment != null && mUsableTraits){
                    trackingContainerFragment.switchToView(R.id.tracking_nav_tracking);
                }
                if(!mUsableTraits){
                    new AlertDialog.Builder(getContext())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.more_info_required_confirm_title)
                            .setMessage(R.string.more_info_requested_message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        // Sets the initial button state even when no stored value fired a change listener during
        // setup.
        updateContinuationButton();
    }

    /**
     * The service is started as well as bound, so it keeps running after this fragment unbinds.
     */
    void statsMessage() {
        Intent intent = new Intent(getContext(), SensorTrackingService.class);
        getContext().startService(intent);
        // Status request; the service replies through mMessenger
        Message msg = Message.obtain(null, SensorTrackingService.Messages.STATS, hashCode(), 0);
        msg.replyTo = mMessenger;
        doBindService(msg);
    }

    /**
     * Releases the binding when the fragment leaves the screen; onResume binds again and requests
     * fresh status.
     */
    @Override
    public void onStop() {
        super.onStop();
        doUnbindService();
    }

    @Override
    public void onResume() {
        super.onResume();
        statsMessage();
    }

    /**
     * Usually a no-op after onStop, because mIsBound is already false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbindService();
    }

    /**
     * Any earlier binding is dropped first, so repeated resumes hold one connection. The captured
     * message is sent only once onServiceConnected delivers the binder; a null message just binds.
     */
    void doBindService(@Nullable final Message msg) {
        doUnbindService();
        final Context context = getContext();
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mService = new Messenger(service);
                try {
                    if(msg != null) mService.send(msg);
                } catch (RemoteException e) {
                    Log.d(getClass().getSimpleName(), e.toString());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };
        context.bindService(new Intent(context, SensorTrackingService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bindService call, whatever that call returns.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            getContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * The listener is attached before the stored text is restored. Restoring therefore fires
     * onTextChanged, which writes the same value back and recomputes the button state.
     */
    private EditText setupEditTextInput(View view, int resource, final String SHARED_PREF_TAG){
        EditText input = view.findViewById(resource);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE);
                // The value is saved as typed, with no trimming or validation; apply() writes
                // asynchronously.
                sharedPreferences.edit().putString(SHARED_PREF_TAG, s.toString()).apply();
                updateContinuationButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE);
        input.setText(sharedPreferences.getString(SHARED_PREF_TAG, ""));
        return input;
    }

    /**
     * Copies the current configuration with an English locale, so string arrays resolve to the
     * same entries whatever the device language.
     */
    private Context getEnglishContext(){
        Configuration configuration = new Configuration(getContext().getResources().getConfiguration());
        configuration.setLocale(new Locale("en"));
        return getContext().createConfigurationContext(configuration);
    }

    /**
     * Saves the English entry rather than the displayed, possibly translated, text or the index,
     * so stored values stay the same across locales.
     */
    private Spinner setupSpinnerInput(View view, int resource, final String SHARED_PREF_TAG, final int ENTRIES_RESOURCE){
        Spinner input = view.findViewById(resource);
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the selected position to the English array; position 1, for example, stores
                // the second English entry.
                String value = getEnglishContext().getResources().getStringArray(ENTRIES_RESOURCE)[position];
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(SHARED_PREF_TAG, value).apply();
                updateContinuationButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE);
        String sharedPreferencesValue = sharedPreferences.getString(SHARED_PREF_TAG, "");
        List<String> entries = Arrays.asList(getEnglishContext().getResources().getStringArray(ENTRIES_RESOURCE));
        int sharedPreferencesPosition = entries.indexOf(sharedPreferencesValue);
        // A missing value ("" when nothing was saved) or one absent from the English array falls
        // back to the first entry.
        if(sharedPreferencesPosition == -1) sharedPreferencesPosition = 0;

        // The listener is already attached, so a resulting selection event can write the chosen
        // entry back to preferences.
        input.setSelection(sharedPreferencesPosition);
        return input;
    }

    private CheckBox setupCheckBoxInput(View view, int resource, final String SHARED_PREF_TAG){
        CheckBox checkBox = view.findViewById(resource);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean(SHARED_PREF_TAG, isChecked).apply();
                updateContinuationButton();
            }
        });
        // An unsaved checkbox starts unchecked.
        boolean sharedPreferencesValue = getContext().getSharedPreferences("traits", Context.MODE_PRIVATE).getBoolean(SHARED_PREF_TAG, false);
        checkBox.setChecked(sharedPreferencesValue);
        return checkBox;
    }

    /**
     * Looks the button up again because the setup helpers call this before onViewCreated assigns
     * mReadyButton. It rebuilds TraitsContainer from preferences on every change.
     */
    void updateContinuationButton(){
        mReadyButton = getView().findViewById(R.id.continuation);
        mUsableTraits = new TraitsContainer(getContext()).isUsable();
        if(mUsableTraits){
            mReadyButton.setText(R.string.traits_ready);
            mReadyButton.setBackgroundColor(ContextCompat.getColor(mReadyButton.getContext(), R.color.green_accent));
        }else{
            mReadyButton.setText(R.string.tracking_need_more_info);
            mReadyButton.setBackgroundColor(ContextCompat.getColor(mReadyButton.getContext(), R.color.red_accent));
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not pin the fragment; a message that
     * arrives after the fragment is collected is dropped.
     */
    private static class IncomingHandler extends Handler {
        WeakReference<TraitsCollectionFragment> mTraitsCollectionFragmentWeakReference;

        IncomingHandler(WeakReference<TraitsCollectionFragment> traitsCollectionFragmentWeakReference) {
            mTraitsCollectionFragmentWeakReference = traitsCollectionFragmentWeakReference;
        }

        @Override
        public void handleMessage(Message msg) {
            TraitsCollectionFragment traitsCollectionFragment = mTraitsCollectionFragmentWeakReference.get();
            if(traitsCollectionFragment == null) return;
            switch (msg.what) {
                case 2:
                    traitsCollectionFragment.doUnbindService();
                    break;
                case SensorTrackingService.Messages.STATS:
                    // Reply to the status request. obj must be a Bundle; IS_RECORDING true blocks
                    // edits, and a missing key reads as false and allows them.
                    if(((Bundle) msg.obj).getBoolean(SensorTrackingService.BundleKeys.IS_RECORDING)) traitsCollectionFragment.disallowEdits();
                    else traitsCollectionFragment.allowEdits();
                    break;
                // Recording has ended, so the inputs unblock without reading the message's bundle.
                case SensorTrackingService.Messages.FINISHED:
                    traitsCollectionFragment.allowEdits();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
