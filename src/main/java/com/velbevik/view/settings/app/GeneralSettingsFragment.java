/*
 * Runs a settings screen. It inflates a scrolling layout, checks that every required view exists,
 * and keeps the views it later uses in a binding. It then wires the language and home-currency
 * pickers, a two-button toggle, location tracking, and the switches for background location, exact
 * alarms and notifications. Switch states are read from permission helpers when the view is
 * created, again on each resume, and again after certain dialog buttons. Picker results arrive
 * through onLocaleSelected and onCurrencySelected, which update labels, clear cached formatters in
 * FlagStore and store the choice. Launchers set in registerLaunchers are used by
 * onPositiveBtnClick and unregistered in onDestroy.
 */
package com.velbevik.view.settings.app;

import alarms.ExactAlarmHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import base.BaseSettingsFragment;

import bindingutils.BindingUtils;

import com.acis.guides.R;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.ButtonBaseStyle;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.velbevik.view.component.police.ToggleButtonBase;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.travel.destination.TripEntryActivity;

import app.common.FlagStore;
import common.StringUtils;

import app.util6.AppUtils;

import currency.Currency;

import currencypicker.CurrencyListener;

import databinding.SettingsGeneralBinding;
import databinding.ToggleGroupBinding;

import dialogcallbacks.CallbackFactory;

import dialogs.DialogHelper;

import app.dispatch2.ActionDispatcher;

import fragments.FragmentUtils;

import java.util.Locale;

import app.datepicker.LanguageHelper;

import languagepicker.LocaleListener;

import listeners.ClickListenerFactoryBase;

import localechange.LanguageCallback;

import app.util.MapAppUtils;

import observers.LocationCallback;

import org.apache.commons.text.WordUtils;

import settings.AppSettings;
import app.settings.CurrencySettings;

import launcher.ResultLauncher;

import separators.ViewUtils;

import settingslisteners.CheckedListenerFactory;
import settingslisteners.ClickListenerFactory;
import settingslisteners.ResultCallbackFactory;
import settingslisteners.TouchContextFactory;

import sync.SyncUtils;

import toggles.TextWatcherHolder;

import ui.TouchListener;

import viewmodel.LiveDataSource;
import viewmodel.SettingsViewModel;

/**
 * Implementing LocaleListener and CurrencyListener is what lets the pickers hand their results
 * back to onLocaleSelected and onCurrencySelected.
 */
public class GeneralSettingsFragment extends BaseSettingsFragment implements LocaleListener, CurrencyListener {

    /**
     * Last locale chosen in the language picker; it is written only by onLocaleSelected.
     */
    public Locale locale;
    /**
     * Set at the end of onViewCreated, after the observer is attached; onDestroy detaches the
     * observer only when this is non-null.
     */
    public SettingsViewModel viewModel;
    /**
     * Built in the constructor, so it exists before onViewCreated attaches it to the view model's
     * live data.
     */
    public LocationCallback locationObserver;
    /**
     * Set in registerLaunchers and used by onPositiveBtnClick to open location settings; onDestroy
     * unregisters it and clears the field.
     */
    public ResultLauncher locationLauncher;
    /**
     * Set in registerLaunchers and used by onPositiveBtnClick to open exact-alarm settings;
     * onDestroy unregisters it and clears the field.
     */
    public ResultLauncher exactAlarmLauncher;
    /**
     * Created in onViewCreated; dialog button callbacks pass it to DialogHelper's static handlers,
     * and onDestroy releases it.
     */
    public DialogHelper dialogHelper;
    /**
     * Created in onViewCreated; dialog button callbacks pass it to ExactAlarmHelper's static
     * handlers, and onDestroy releases it.
     */
    public ExactAlarmHelper exactAlarmHelper;
    /**
     * Last currency chosen in the currency picker; it is written only by onCurrencySelected.
     */
    public Currency currency;
    /**
     * Null until onCreateView succeeds and again after onDestroy; getNotificationSwitch checks for
     * that, while the other users expect it to be set.
     */
    public SettingsGeneralBinding binding;
    /**
     * Wraps the two toggle buttons of the included toggle group; created in onViewCreated and
     * cleared in onDestroy.
     */
    public TextWatcherHolder toggleController;
    public int state = 0;

    public GeneralSettingsFragment() {

        // The observer gets this fragment and the value 14 before any view exists; it is attached
        // to live data later, in onViewCreated.
        locationObserver = new LocationCallback(this, 14);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.settings_general_layout, container, false);

        // Every required view is looked up in turn; the first one missing is reported after the block.
        int missingId = R.id.allowAlarmSeparatorInc;
        // Each break skips the return and lands on the throw after the block. For example, if
        // bkgLocationSwitchBtn is absent, missingId already holds R.id.bkgLocationSwitchBtn, and
        // the exception message carries that view's resource name.
        lookup:
        {
            View allowAlarmSeparatorInc = BindingUtils.findChildViewById(root, R.id.allowAlarmSeparatorInc);
            if (allowAlarmSeparatorInc == null) {
                break lookup;
            }
            // Separators are bound as soon as they are found, so a view missing further down
            // throws only after some separators are already bound.
            ViewUtils.bindSeparator(allowAlarmSeparatorInc);

            missingId = R.id.allowBackgroundLocationGroup;
            Group allowBackgroundLocationGroup = (Group) BindingUtils.findChildViewById(root, R.id.allowBackgroundLocationGroup);
            if (allowBackgroundLocationGroup == null) {
                break lookup;
            }

            missingId = R.id.allowBackgroundSeparatorInc;
            View allowBackgroundSeparatorInc = BindingUtils.findChildViewById(root, R.id.allowBackgroundSeparatorInc);
            if (allowBackgroundSeparatorInc == null) {
                break lookup;
            }
            ViewUtils.bindSeparator(allowBackgroundSeparatorInc);

            missingId = R.id.allowExactAlarmDescriptionTV;
            // Some views are only checked for presence and are not kept. The cast still throws
            // ClassCastException if a view with this id has a different type.
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.allowExactAlarmDescriptionTV) == null) {
                break lookup;
            }

            missingId = R.id.allowExactAlarmGroup;
            Group allowExactAlarmGroup = (Group) BindingUtils.findChildViewById(root, R.id.allowExactAlarmGroup);
            if (allowExactAlarmGroup == null) {
                break lookup;
            }

            missingId = R.id.allowExactAlarmTitleTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.allowExactAlarmTitleTV) == null) {
                break lookup;
            }

            missingId = R.id.allowExactNotificationGroup;
            Group allowExactNotificationGroup = (Group) BindingUtils.findChildViewById(root, R.id.allowExactNotificationGroup);
            if (allowExactNotificationGroup == null) {
                break lookup;
            }

            missingId = R.id.allowNotificationDescriptionTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.allowNotificationDescriptionTV) == null) {
                break lookup;
            }

            missingId = R.id.allowNotificationSeparatorInc;
            View allowNotificationSeparatorInc = BindingUtils.findChildViewById(root, R.id.allowNotificationSeparatorInc);
            if (allowNotificationSeparatorInc == null) {
                break lookup;
            }
            ViewUtils.bindSeparator(allowNotificationSeparatorInc);

            missingId = R.id.bkgLocationSwitchBtn;
            SwitchButton bkgLocationSwitchBtn = (SwitchButton) BindingUtils.findChildViewById(root, R.id.bkgLocationSwitchBtn);
            if (bkgLocationSwitchBtn == null) {
                break lookup;
            }

            missingId = R.id.bottomSpace;
            if ((Space) BindingUtils.findChildViewById(root, R.id.bottomSpace) == null) {
                break lookup;
            }

            missingId = R.id.currencySeparatorBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.currencySeparatorBarrier) == null) {
                break lookup;
            }

            missingId = R.id.currencySeparatorInc;
            View currencySeparatorInc = BindingUtils.findChildViewById(root, R.id.currencySeparatorInc);
            if (currencySeparatorInc == null) {
                break lookup;
            }
            ViewUtils.bindSeparator(currencySeparatorInc);

            missingId = R.id.descriptionAllowExactAlarmSwitchBtn;
            SwitchButton descriptionAllowExactAlarmSwitchBtn = (SwitchButton) BindingUtils.findChildViewById(root, R.id.descriptionAllowExactAlarmSwitchBtn);
            if (descriptionAllowExactAlarmSwitchBtn == null) {
                break lookup;
            }

            missingId = R.id.descriptionAllowExactNotificationSwitchBtn;
            SwitchButton descriptionAllowExactNotificationSwitchBtn = (SwitchButton) BindingUtils.findChildViewById(root, R.id.descriptionAllowExactNotificationSwitchBtn);
            if (descriptionAllowExactNotificationSwitchBtn == null) {
                break lookup;
            }

            missingId = R.id.descriptionAllowExactNotificationTitleTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.descriptionAllowExactNotificationTitleTV) == null) {
                break lookup;
            }

            missingId = R.id.distanceUnitLL;
            if ((LinearLayout) BindingUtils.findChildViewById(root, R.id.distanceUnitLL) == null) {
                break lookup;
            }

            missingId = R.id.distanceUnitTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.distanceUnitTV) == null) {
                break lookup;
            }

            missingId = R.id.enableAlarmBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.enableAlarmBarrier) == null) {
                break lookup;
            }

            // Both description text views are kept because onViewCreated fills them with formatted
            // strings.
            missingId = R.id.enableBackgroundLocationDescriptionTV;
            TextViewStyleBase enableBackgroundLocationDescriptionTV = (TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.enableBackgroundLocationDescriptionTV);
            if (enableBackgroundLocationDescriptionTV == null) {
                break lookup;
            }

            missingId = R.id.enableBackgroundLocationTitleTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.enableBackgroundLocationTitleTV) == null) {
                break lookup;
            }

            missingId = R.id.enableBkgLocationBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.enableBkgLocationBarrier) == null) {
                break lookup;
            }

            missingId = R.id.enableLocationBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.enableLocationBarrier) == null) {
                break lookup;
            }

            missingId = R.id.enableLocationTrackingDescriptionTV;
            TextViewStyleBase enableLocationTrackingDescriptionTV = (TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.enableLocationTrackingDescriptionTV);
            if (enableLocationTrackingDescriptionTV == null) {
                break lookup;
            }

            missingId = R.id.enableLocationTrackingSeparatorInc;
            View enableLocationTrackingSeparatorInc = BindingUtils.findChildViewById(root, R.id.enableLocationTrackingSeparatorInc);
            if (enableLocationTrackingSeparatorInc == null) {
                break lookup;
            }
            ViewUtils.bindSeparator(enableLocationTrackingSeparatorInc);

            missingId = R.id.enableLocationTrackingTitleTV;
            if ((TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.enableLocationTrackingTitleTV) == null) {
                break lookup;
            }

            // The currency and language buttons and their titles are kept because onViewCreated
            // and the picker callbacks attach listeners, set text and re-enable them.
            missingId = R.id.homeCurrencyTV;
            ButtonBaseStyle homeCurrencyTV = (ButtonBaseStyle) BindingUtils.findChildViewById(root, R.id.homeCurrencyTV);
            if (homeCurrencyTV == null) {
                break lookup;
            }

            missingId = R.id.homeCurrencyTitleTV;
            TextViewStyleBase homeCurrencyTitleTV = (TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.homeCurrencyTitleTV);
            if (homeCurrencyTitleTV == null) {
                break lookup;
            }

            missingId = R.id.languageGroup;
            if ((Group) BindingUtils.findChildViewById(root, R.id.languageGroup) == null) {
                break lookup;
            }

            missingId = R.id.languageSeparatorBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.languageSeparatorBarrier) == null) {
                break lookup;
            }

            missingId = R.id.languageSeparatorInc;
            View languageSeparatorInc = BindingUtils.findChildViewById(root, R.id.languageSeparatorInc);
            if (languageSeparatorInc == null) {
                break lookup;
            }
            ViewUtils.bindSeparator(languageSeparatorInc);

            missingId = R.id.languageTV;
            ButtonBaseStyle languageTV = (ButtonBaseStyle) BindingUtils.findChildViewById(root, R.id.languageTV);
            if (languageTV == null) {
                break lookup;
            }

            missingId = R.id.languageTitleTV;
            TextViewStyleBase languageTitleTV = (TextViewStyleBase) BindingUtils.findChildViewById(root, R.id.languageTitleTV);
            if (languageTitleTV == null) {
                break lookup;
            }

            missingId = R.id.linearLayout;
            if ((ConstraintLayout) BindingUtils.findChildViewById(root, R.id.linearLayout) == null) {
                break lookup;
            }

            missingId = R.id.startingInclude;
            View startingInclude = BindingUtils.findChildViewById(root, R.id.startingInclude);
            if (startingInclude == null) {
                break lookup;
            }

            // Views inside the include are reported against the include itself.
            int includeMissingId = R.id.firstTB;
            // A missing toggle inside the include throws here at once instead of breaking out, so
            // missingId plays no part for these two views.
            ToggleButtonBase firstTB = (ToggleButtonBase) BindingUtils.findChildViewById(startingInclude, R.id.firstTB);
            if (firstTB == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(startingInclude.getResources().getResourceName(includeMissingId)));
            }
            includeMissingId = R.id.secondTB;
            ToggleButtonBase secondTB = (ToggleButtonBase) BindingUtils.findChildViewById(startingInclude, R.id.secondTB);
            if (secondTB == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(startingInclude.getResources().getResourceName(includeMissingId)));
            }
            // The cast confirms that the include's root is a LinearLayout; a different root type
            // throws ClassCastException.
            LinearLayout startingIncludeRoot = (LinearLayout) startingInclude;
            // The two toggles are wrapped separately, so the main binding reaches them as
            // toggleGroup.firstTB and toggleGroup.secondTB.
            ToggleGroupBinding toggleGroup = new ToggleGroupBinding(firstTB, secondTB);

            missingId = R.id.switchBtnBarrier;
            if ((Barrier) BindingUtils.findChildViewById(root, R.id.switchBtnBarrier) == null) {
                break lookup;
            }

            missingId = R.id.top1Space;
            if ((Space) BindingUtils.findChildViewById(root, R.id.top1Space) == null) {
                break lookup;
            }

            missingId = R.id.topSpace;
            if ((Space) BindingUtils.findChildViewById(root, R.id.topSpace) == null) {
                break lookup;
            }

            missingId = R.id.trackSwitchBtn;
            SwitchButton trackSwitchBtn = (SwitchButton) BindingUtils.findChildViewById(root, R.id.trackSwitchBtn);
            if (trackSwitchBtn == null) {
                break lookup;
            }

            missingId = R.id.trackingGroup;
            Group trackingGroup = (Group) BindingUtils.findChildViewById(root, R.id.trackingGroup);
            if (trackingGroup == null) {
                break lookup;
            }

            // The layout root must be a ScrollView. The binding keeps it, and it is returned as
            // the fragment's view.
            ScrollView scrollView = (ScrollView) root;
            // The binding is assigned only when every lookup has succeeded, so a failed inflation
            // never leaves a partly filled binding.
            binding = new SettingsGeneralBinding(scrollView, allowBackgroundLocationGroup, allowExactAlarmGroup,
                    allowExactNotificationGroup, bkgLocationSwitchBtn, descriptionAllowExactAlarmSwitchBtn,
                    descriptionAllowExactNotificationSwitchBtn, enableBackgroundLocationDescriptionTV,
                    enableLocationTrackingDescriptionTV, homeCurrencyTV, homeCurrencyTitleTV, languageTV,
                    languageTitleTV, toggleGroup, trackSwitchBtn, trackingGroup);

            return scrollView;
        }

        // Reached only through a break, with missingId naming the first view that was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onDestroy() {
        // Cleanup runs in onDestroy rather than onDestroyView, so the binding and helpers live for
        // the whole fragment lifetime.
        super.onDestroy();

        if (viewModel != null) {
            // The observer is removed before the field is cleared, because removeObserver needs
            // the same instance that was registered. If no view model was ever set, the field
            // keeps its observer.
            viewModel.removeObserver(locationObserver);
            locationObserver = null;
        }

        toggleController = null;
        binding = null;

        // Each launcher is unregistered before its field is cleared, so its registration does not
        // outlive the fragment.
        FragmentUtils.unregister(locationLauncher);
        locationLauncher = null;

        FragmentUtils.unregister(exactAlarmLauncher);
        exactAlarmLauncher = null;

        DialogHelper.release(dialogHelper);
        dialogHelper = null;

        ExactAlarmHelper.release(exactAlarmHelper);
        exactAlarmHelper = null;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Permission states are re-read on every resume, so a change made in system settings while
        // the screen was paused shows when the user comes back.
        refreshSwitches();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // This relies on onCreateView having set the binding; every binding access below would
        // fail if it had not.
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();

        // The currency title is clickable too, using factory code 0, while the currency button
        // itself uses code 3.
        binding.homeCurrencyTitleTV.setOnClickListener(new ClickListenerFactory(this, 0));

        toggleController = new TextWatcherHolder(binding.toggleGroup.firstTB, binding.toggleGroup.secondTB);
        // The toggle's starting mode comes from the stored AppSettings value, not from the layout.
        toggleController.setMode(AppSettings.getToggleMode(context));
        // The pairing is crossed: the first button gets context-factory index 0 with the final
        // value 1, and the second gets index 1 with the final value 0.
        toggleController.firstButton.setOnTouchListener(new TouchListener(toggleController, new TouchContextFactory(context, 0), 1));
        toggleController.secondButton.setOnTouchListener(new TouchListener(toggleController, new TouchContextFactory(context, 1), 0));

        binding.homeCurrencyTV.setOnClickListener(new ClickListenerFactory(this, 3));

        binding.languageTV.setOnClickListener(new ClickListenerFactory(this, 4));

        // The stored choices are shown, as after a selection (the screen is rebuilt after a
        // language change).
        Locale language = AppSettings.getLocale(context);
        // The language is named in its own language, lowercased, and then each word is
        // capitalised. A display name of "English" becomes "english" and then "English".
        binding.languageTV.setText(WordUtils.capitalize(language.getDisplayLanguage(language).toLowerCase()));
        // The same "currencyKey" preference is written by onCurrencySelected. When nothing is
        // stored, the button keeps its layout text.
        String currencyCode = AppSettings.getInstance(context).getString("currencyKey", null);
        if (currencyCode != null) {
            // java.util.Currency.getInstance throws IllegalArgumentException for a code it does
            // not know. For "EUR", the display name in the default locale is used alongside the
            // code.
            binding.homeCurrencyTV.setText(new Currency(currencyCode,
                    java.util.Currency.getInstance(currencyCode).getDisplayName(Locale.getDefault())).toString());
        }

        // The first placeholder takes the app's icon name and the second takes the platform's
        // background-location option label from MapAppUtils.
        binding.enableLocationTrackingDescriptionTV.setText(getString(R.string.Location_permission_is_required___Please_go_to_the_location_permissions_for_STRING_and_select__STRING_,
                getString(R.string.app_icon_name), MapAppUtils.getBackgroundLocationLabel(getContext())));

        binding.enableBackgroundLocationDescriptionTV.setText(getString(R.string.Feature_is_automatically_activated_when_the_location_permission_is_set_to__STRING_,
                MapAppUtils.getBackgroundLocationLabel(getContext())));

        // The switch is on only when the stored location mode equals LOCATION_MODE_TRACKING. The
        // listener is attached afterwards, so this initial setChecked does not reach it.
        binding.trackSwitchBtn.setChecked(CurrencySettings.getLocationMode(binding.trackSwitchBtn.getContext()) == CurrencySettings.LOCATION_MODE_TRACKING);
        binding.trackSwitchBtn.setOnCheckedChangeListener(new CheckedListenerFactory(this, 0));

        // Below Android 10 the background-location group keeps its layout visibility and its
        // switch gets no listener.
        if (AppUtils.isAtLeastAndroid10()) {
            binding.allowBackgroundLocationGroup.setVisibility(View.VISIBLE);
            binding.bkgLocationSwitchBtn.setChecked(StringUtils.isBackgroundLocationEnabled(binding.bkgLocationSwitchBtn.getContext()));
            binding.bkgLocationSwitchBtn.setOnClickListener(new ClickListenerFactory(this, 2));
        }

        if (AppUtils.isAtLeastAndroid12()) {
            // As with tracking, the state is set before the click listener is added. The
            // exact-alarm switch is wired only on Android 12 and later.
            binding.descriptionAllowExactAlarmSwitchBtn.setChecked(StringUtils.isExactAlarmAllowed(binding.descriptionAllowExactAlarmSwitchBtn.getContext()));
            binding.descriptionAllowExactAlarmSwitchBtn.setOnClickListener(new ClickListenerFactory(this, 1));
        }

        Context currentContext = getContext();
        if (AppUtils.isAtLeastAndroid13()) {
            // The notification switch is read and wired only on Android 13 and later, using the
            // context fetched just above.
            binding.descriptionAllowExactNotificationSwitchBtn.setChecked(StringUtils.isExactNotificationAllowed(currentContext));
            binding.descriptionAllowExactNotificationSwitchBtn.setOnClickListener(new ClickListenerFactoryBase(this, currentContext, 15));
        }

        // The fragment, not the view lifecycle, is the observer's owner, so the observer stays
        // attached until onDestroy removes it.
        SettingsViewModel model = FragmentUtils.getViewModel(SettingsViewModel.class, this);
        ((LiveDataSource) model.getLiveData(true)).observe(this, locationObserver);
        viewModel = model;

        // A new helper is built on each view creation with this fragment as its host; the dialog
        // button callbacks below depend on it.
        dialogHelper = new DialogHelper(
                62,
                2450000,
                false,
                new CallbackFactory(this, 12),
                this);

        // The exact-alarm helper is given a dispatcher and a result callback that both point back
        // to this fragment; onDestroy releases it.
        exactAlarmHelper = new ExactAlarmHelper(
                true,
                new ActionDispatcher(this, 15),
                new ResultCallbackFactory(this, 2),
                this);
    }

    @Override
    public final void onLocaleSelected(@NonNull Locale locale) {

        Context context = getContext();

        // The language row is enabled again as soon as a selection arrives.
        binding.languageTV.setEnabled(true);
        // Both the language button and its title are re-enabled before any other work, so an early
        // return below still leaves them usable.
        binding.languageTitleTV.setEnabled(true);

        // A null display name is replaced by a default before toLowerCase, so a locale without a
        // display name does not throw here.
        String languageName = WordUtils.capitalize(StringUtils.nullToDefault(locale.getDisplayLanguage(locale), "").toLowerCase());
        binding.languageTV.setText(languageName);

        this.locale = locale;

        // The restart-pending flag is cleared before the detach check, so it is cleared even when
        // the fragment is no longer attached.
        AppSettings.setRestartPending(context, false);

        if (FragmentUtils.isDetached(this)) {
            return;
        }

        Activity activity = getActivity();

        // Inside GuidesActivity or TripEntryActivity, the language is resolved and applied to the
        // running activity. Any other host only saves the language code.
        if (activity instanceof GuidesActivity || activity instanceof TripEntryActivity) {

            // The stored settings map the bare language code to a full Locale, and only that
            // Locale's language code is passed to LanguageHelper.
            Locale resolved = AppSettings.getInstance(context).resolveLanguage(context, locale.getLanguage());
            LanguageHelper.setLanguage(resolved.getLanguage(), requireActivity());

            FlagStore flagStore = FlagStore.getInstance(context);
            // The three cached formatters are cleared, so none built for the previous language is
            // reused from these fields.
            flagStore.currencyFormatter = null;
            flagStore.priceFormatter = null;
            flagStore.numberFormatter = null;
        } else {
            AppSettings.getInstance(context).saveLanguage(context, locale.getLanguage());
        }

        // Sync workers are queued with a callback that carries the chosen locale; this happens for
        // both host branches.
        SyncUtils.enqueueSyncWorkers(false, getActivity(), new LanguageCallback(this, locale, 3), context);
    }

    @Override
    public final void onCurrencySelected(@NonNull Currency currency) {

        // Like the language row, the currency button is enabled again as soon as a selection
        // arrives.
        binding.homeCurrencyTV.setEnabled(true);

        // Unlike the language row, the currency selection has no detach check, so all of this runs
        // whenever the callback arrives.
        binding.homeCurrencyTV.setText(currency.toString());

        this.currency = currency;

        Context context = getContext();

        // The cached formatters are cleared here too, so none built for the previous currency is
        // reused from these fields.
        FlagStore flagStore = FlagStore.getInstance(context);
        flagStore.currencyFormatter = null;
        flagStore.priceFormatter = null;
        flagStore.numberFormatter = null;

        // The code is written under "currencyKey", the key onViewCreated reads to label the button
        // on the next view creation.
        PreferenceWriter.putString("currencyKey", currency.code);
    }

    /**
     * Re-reads each permission-backed switch under the same version gates as onViewCreated, so
     * switches on older platforms are left untouched. Called from onResume and from the dialog
     * button callbacks.
     */
    public final void refreshSwitches() {

        Context context = getContext();

        if (AppUtils.isAtLeastAndroid10()) {

            binding.bkgLocationSwitchBtn.setChecked(StringUtils.isBackgroundLocationEnabled(context));
        }

        if (AppUtils.isAtLeastAndroid12()) {
            binding.descriptionAllowExactAlarmSwitchBtn.setChecked(StringUtils.isExactAlarmAllowed(context));
        }

        if (AppUtils.isAtLeastAndroid13()) {
            binding.descriptionAllowExactNotificationSwitchBtn.setChecked(StringUtils.isExactNotificationAllowed(context));
        }

    }


    @Override
    public final void onNegativeBtnClick(int dialogId, String tag, Object data) {
        super.onNegativeBtnClick(dialogId, tag, data);

        // The two helpers are given the id in turn, and each acts only on its own dialogs.
        DialogHelper.handleNegative(dialogId, this, dialogHelper);

        ExactAlarmHelper.handleNegative(dialogId, exactAlarmHelper);

        // For these ids and the exact-alarm helper's dialog, the switches are re-read after the
        // dialog closes, so each shows the real permission state rather than the tapped one.
        if (dialogId == 4440000 ||
                dialogId == 4520000 ||
                dialogId == 4450000 ||
                dialogId == 4400000 ||
                dialogId == ExactAlarmHelper.DIALOG_ID) {

            refreshSwitches();
        }
    }

    @Override
    public final void onNeutralBtnClick(int dialogId, String tag, Object data) {

        // Unlike the other two button callbacks, this one does not call the superclass first.
        DialogHelper.handleNeutral(dialogId, this, dialogHelper);

        ExactAlarmHelper.handleNeutral(dialogId, exactAlarmHelper, this);

        // The refresh list here is the negative list without 4400000, so a neutral press on that
        // dialog leaves the switches as they are.
        if (dialogId == 4440000 ||
                dialogId == 4520000 ||
                dialogId == 4450000 ||
                dialogId == ExactAlarmHelper.DIALOG_ID) {

            refreshSwitches();
        }
    }

    @Override
    public final void onPositiveBtnClick(int dialogId, String tag, Object data) {
        // Every dialog id goes to the superclass and both helpers first; the id-specific steps
        // follow.
        super.onPositiveBtnClick(dialogId, tag, data);

        DialogHelper.handlePositive(dialogId, this, dialogHelper);

        ExactAlarmHelper.handlePositive(dialogId, exactAlarmHelper, this);

        // At most one branch of this chain runs: a dismissal through the dialog helper, or one of
        // the two settings screens opened through its launcher.
        if (dialogId == 4440000 ||
                dialogId == 4520000) {

            DialogHelper.dismiss(dialogHelper, this);

        } else if (dialogId == 4400000) {

            // The exact-alarm settings screen is opened through the launcher registered with
            // result callback 1.
            StringUtils.launchExactAlarmSettings(exactAlarmLauncher, this);

        } else if (dialogId == 4450000) {

            // The location settings screen is opened through the launcher registered with result
            // callback 0.
            StringUtils.launchLocationSettings(locationLauncher, getContext());
        }

        // This check is separate from the chain above, so the helper's own dialog gets its action
        // whatever the chain did.
        if (dialogId == ExactAlarmHelper.DIALOG_ID) {

            ExactAlarmHelper.handleAction(dialogId, exactAlarmHelper, this);
        }
    }

    /** The notification-permission switch (read by the permission listener). */
    public final SwitchButton getNotificationSwitch() {
        // Returns null before onCreateView and after onDestroy, so a caller can tell that no
        // switch exists.
        return binding == null ? null : binding.descriptionAllowExactNotificationSwitchBtn;
    }

    @Override
    public final void registerLaunchers() {
        // The superclass registers its launchers first; this fragment's two are added afterwards.
        super.registerLaunchers();

        // Callback 0 receives the result from location settings, and callback 1 the result from
        // exact-alarm settings; onPositiveBtnClick launches them and onDestroy unregisters them.
        locationLauncher = FragmentUtils.registerLauncher(new ResultCallbackFactory(this, 0), this);

        exactAlarmLauncher = FragmentUtils.registerLauncher(new ResultCallbackFactory(this, 1), this);
    }
}
