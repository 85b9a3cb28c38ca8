/*
 * Searches for a flight. The user first picks an airline, stored as a tag under R.id.IATA_KEY,
 * then types a flight number, then picks a date. updateSearchState shows each step and enables the
 * validate button only when the airline and number are present. onCreateView builds
 * FlightSearchBinding by looking up each required view, throwing with the resource name of the
 * first one missing. onViewCreated wires the listeners, the ListManager with its FlightAdapter and
 * the airline-icon loader, then posts a TaskRunnable. Teardown is split: onDestroyView releases
 * the list, the watcher and the binding, while onDestroy clears the picked date and the icon
 * image.
 */
package com.velbevik.view.travel.segment.flight;

import accommodation.FormTaskCallback;

import adapters.AdapterFactory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;

import tasks.EventBus;

import callbacks.TaskCallback;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.TextViewStyleBase;
import com.velbevik.view.component.police.WaitingButton;

import app.datepicker.DateCallback;
import app.datepicker.DateLoadTask;
import app.datepicker.IntentHelper;

import events.ActionEvent;

import flightbinding.FlightSearchBinding;

import flightform.FlightClickListener;
import flightform.FlightDialogs;
import flightform.FlightTextWatcher;

import flightlist.FlightAdapter;

import fragments.FragmentUtils;

import app.util5.TaggedHandler;

import items.FlightItem;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import listbinding.RecyclerBinding;

import lists.ListDataObserver;
import lists.ListManager;

import selection.SelectionCallback;

import tasks.TaskRunnable;

import topbar.TopBarBinding;

import common.StringUtils;

import app.util3.TextBodies;

public final class SearchFlightFragment extends BaseFragment implements DateCallback {
    /**
     * Non-null from onCreateView until onDestroyView; every method that reads it assumes that
     * window.
     */
    public FlightSearchBinding binding;
    public ListManager listManager;
    public OffsetDateTime returnDate;
    /**
     * True when the "localId" argument is not blank; labels the validate button Save instead of
     * Search.
     */
    public boolean hasLocalId;
    /**
     * Set by onDateSelected and passed to the picker so it reopens at the chosen date; cleared in
     * onDestroy, not onDestroyView, so it outlives a rebuilt view.
     */
    public OffsetDateTime selectedDate;
    public TaggedHandler imageLoader;
    public OffsetDateTime endDate;
    /**
     * Replaced in onViewCreated and nulled in onDestroyView, so this initial instance only covers
     * the time before the first view exists.
     */
    public FlightTextWatcher textWatcher = new FlightTextWatcher(this, 0);

    @Override
    public final void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or blank "localId" gives false.
        this.hasLocalId = !StringUtils.isBlank(FragmentUtils.getStringArg(this.getArguments(), "localId"));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater,ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.search_flight_fragment, viewGroup, false);
        // Each required view is looked up in turn; the id of the first missing one is reported
        int missingId = R.id.airlineBarrier;
        // Before each lookup, missingId is set to the view about to be sought. If airlineET is
        // missing, for example, missingId still holds its id when control falls through to the
        // throw at the end.
        Barrier airlineBarrier = (Barrier) TextBodies.findView(view, R.id.airlineBarrier);
        if (airlineBarrier != null) {
            missingId = R.id.airlineET;
            EditTextFrameLayout airlineET = (EditTextFrameLayout) TextBodies.findView(view,R.id.airlineET);
            if (airlineET != null) {
                missingId = R.id.airlineIconITV;
                IconTextView airlineIconITV = (IconTextView) TextBodies.findView(view,R.id.airlineIconITV);
                if (airlineIconITV != null) {
                    missingId = R.id.airlineIconIV;
                    ImageViewWithCallBack airlineIconIV = (ImageViewWithCallBack) TextBodies.findView(view,R.id.airlineIconIV);
                    if (airlineIconIV != null) {
                        missingId = R.id.dateET;
                        TextViewStyleBase dateET = (TextViewStyleBase) TextBodies.findView(view,R.id.dateET);
                        if (dateET !=null) {
                            missingId = R.id.dateGroup;
                            Group dateGroup = (Group) TextBodies.findView(view,R.id.dateGroup);
                            if (dateGroup !=null) {
                                missingId = R.id.dateIconTV;
                                IconTextView dateIconTV = (IconTextView) TextBodies.findView(view,R.id.dateIconTV);
                                if (dateIconTV !=null) {
                                    missingId = R.id.flightNumberBarrier;
                                    Barrier flightNumberBarrier = (Barrier) TextBodies.findView(view,R.id.flightNumberBarrier);
                                    if (flightNumberBarrier != null) {
                                        missingId = R.id.flightNumberET;
                                        EditTextFrameLayout flightNumberET = (EditTextFrameLayout) TextBodies.findView(view,R.id.flightNumberET);
                                        if (flightNumberET != null) {
                                            missingId = R.id.flightNumberGroup;
                                            Group flightNumberGroup = (Group) TextBodies.findView(view,R.id.flightNumberGroup);
                                            if (flightNumberGroup != null) {
                                                missingId = R.id.flightNumberIconTV;
                                                IconTextView flightNumberIconTV = (IconTextView) TextBodies.findView(view,R.id.flightNumberIconTV);
                                                if (flightNumberIconTV != null) {
                                                    missingId = R.id.iconBarrier;
                                                    Barrier iconBarrier = (Barrier) TextBodies.findView(view,R.id.iconBarrier);
                                                    if (iconBarrier != null) {
                                                        missingId = R.id.recyclerViewInclude;
                                                       View recylerInclude = TextBodies.findView(view,R.id.recyclerViewInclude);
                                                       if (recylerInclude != null) {
                                                           // The included layout's root is the sticky-header
                                                           // grid itself, so the include view is cast directly.
                                                           StickyListHeadersRecyclerGridView recyclerView= (StickyListHeadersRecyclerGridView) recylerInclude;
                                                           RecyclerBinding recyclerBinding = new RecyclerBinding(recyclerView,12);
                                                           missingId = R.id.topBarInc;
                                                           View topBarInc = TextBodies.findView(view,R.id.topBarInc);
                                                           if (topBarInc != null) {
                                                               // Top-bar views are looked up inside topBarInc with
                                                               // their own tracker, so the error names a top-bar
                                                               // id.
                                                               int missingTopBarId = R.id.backBtn;
                                                               IconTextView backBtn = (IconTextView) TextBodies.findView(topBarInc,R.id.backBtn);
                                                               if (backBtn != null) {
                                                                   missingTopBarId = R.id.validateBtn;
                                                                   TextViewStyleBase validateBtn = (TextViewStyleBase) TextBodies.findView(topBarInc,R.id.validateBtn);
                                                                   if (validateBtn != null) {
                                                                       missingTopBarId = R.id.waitingValidationBtn;
                                                                       WaitingButton waitingValidationBtn = (WaitingButton) TextBodies.findView(topBarInc,R.id.waitingValidationBtn);
                                                                       if (waitingValidationBtn != null) {
                                                                           Object defaultBinding = TopBarBinding.DEFAULT;
                                                                           FrameLayout topBarLayout = (FrameLayout) topBarInc;
                                                                           TopBarBinding topBarBinding = new TopBarBinding(backBtn,validateBtn,waitingValidationBtn,7);
                                                                           ConstraintLayout rootLayout = (ConstraintLayout) view;
                                                                           // Reached only when every lookup succeeded; the root
                                                                           // is assumed to be a ConstraintLayout.
                                                                           binding = new FlightSearchBinding(rootLayout,airlineET,airlineIconITV,airlineIconIV,dateET,dateGroup,flightNumberET,flightNumberGroup,recyclerBinding,topBarBinding);
                                                                           return rootLayout;
                                                                       }
                                                                   }
                                                               }

                                                               // getResourceName gives the full resource name, so
                                                               // the exception says exactly which top-bar view the
                                                               // layout lacks.
                                                               String message = topBarInc.getResources().getResourceName(missingTopBarId);
                                                               throw new NullPointerException("Missing required view with ID: ".concat(message));
                                                           }
                                                       }
                                                    }


                                                }
                                        }
                                }
                            }
                        }
                    }
                }
            }
        }
        }
        }
        // Reached when any lookup outside the top bar returned null.
        String message = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(message));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.selectedDate = null;
        if (this.imageLoader != null) {
            // The loaded image is cleared before the loader reference is dropped.
            this.imageLoader.clearImage();
        }
        this.imageLoader = null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.textWatcher = null;
        if (this.listManager != null) {
            // The list is released with the view that hosts its RecyclerView.
            this.listManager.release();
            this.listManager = null;
        }
        if (this.binding !=null) {
            // The validation button's waiting state is stopped before the binding that reaches it
            // is dropped.
            WaitingButton waitingValidationBtn = (WaitingButton) ((TopBarBinding) this.binding.topBarInc).waitingValidationBtn;
            waitingValidationBtn.stopWaiting();
        }
        this.binding = null;
    }

    public final void updateSearchState() {
        // There are three cases. With no airline tag, the number group is hidden and the button
        // disabled. With an airline but an empty number, the group shows and the button stays
        // disabled. With both, the button is enabled; for example, an airline picked plus "123"
        // typed enables it.
        if (StringUtils.isNull(((EditTextFrameLayout) this.binding.airlineET).getTag(R.id.IATA_KEY))) {
            ((Group) this.binding.flightNumberGroup).setVisibility(View.GONE);
            ((TextViewStyleBase) ((TopBarBinding) this.binding.topBarInc).validateBtn).setEnabled(false);
        } else if (StringUtils.isNullOrEmpty(((EditTextFrameLayout) this.binding.flightNumberET).getText())) {
            ((Group) this.binding.flightNumberGroup).setVisibility(View.VISIBLE);
            ((TextViewStyleBase) ((TopBarBinding) this.binding.topBarInc).validateBtn).setEnabled(false);
        } else {
            ((Group) this.binding.flightNumberGroup).setVisibility(View.VISIBLE);
            ((TextViewStyleBase) ((TopBarBinding) this.binding.topBarInc).validateBtn).setEnabled(true);
        }

        // The date group appears only once both the IATA code and the flight number are non-blank.
        if (!StringUtils.isBlank(this.getIataCode()) && !StringUtils.isBlank(((EditTextFrameLayout) this.binding.flightNumberET).getText().toString())) {
            ((Group) this.binding.dateGroup).setVisibility(View.VISIBLE);
        } else {
            ((Group) this.binding.dateGroup).setVisibility(View.GONE);
        }

    }

    public final String getIataCode() {
        // Null when no airline has been picked, which hides the later steps.
        Object tag = ((EditTextFrameLayout) this.binding.airlineET).getTag(R.id.IATA_KEY);
        return tag != null ? tag.toString() : null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IconTextView backBtn = (IconTextView) ((TopBarBinding) this.binding.topBarInc).backBtn;
        FlightClickListener flightClickListener = new FlightClickListener(this, 0);
        backBtn.setOnClickListener(flightClickListener);
        ((TextViewStyleBase) ((TopBarBinding) this.binding.topBarInc).validateBtn).setText(this.hasLocalId ? R.string.Save : R.string.Search);
        ((TextViewStyleBase) ((TopBarBinding) this.binding.topBarInc).validateBtn).setEnabled(false);
        // Items are FlightItem rows shown in the bound grid; selections go to the
        // SelectionCallback.
        ListManager listManager = new ListManager(new AdapterFactory(new SelectionCallback(this,11),13),(StickyListHeadersRecyclerGridView) ((RecyclerBinding) this.binding.recyclerViewInclude).recyclerView, FlightItem.class, this.getActivity());
        listManager.enabled = true;
        ((FlightAdapter) listManager.adapter).registerAdapterDataObserver(new ListDataObserver(listManager,1));
        this.listManager = listManager;
        // The loader drives the airline image view; it starts GONE while the icon text view is
        // shown.
        TaggedHandler taggedHandler = new TaggedHandler(0.15F,0.15F,(ImageViewWithCallBack) this.binding.airlineIconIV);
        this.imageLoader = taggedHandler;
        ((IconTextView) this.binding.airlineIconITV).setVisibility(View.VISIBLE);
        this.imageLoader.setVisibilityValue(View.GONE);
        this.imageLoader.setImageCallback(new TaskCallback(this, 16));
        ((EditTextFrameLayout) this.binding.airlineET).setOnClickListener(new FlightClickListener(this, 1));
        // onDestroyView drops the watcher, so each new view gets its own.
        this.textWatcher = new FlightTextWatcher(this, 0);
        ((EditTextFrameLayout) this.binding.airlineET).addTextWatcher(this.textWatcher);
        ((EditTextFrameLayout) this.binding.airlineET).setCleanBtnOnClickListener(new FlightClickListener(this, 2));
        ((EditTextFrameLayout) this.binding.flightNumberET).setCleanBtnOnClickListener(new FlightClickListener(this, 3));
        ((EditTextFrameLayout) this.binding.flightNumberET).addTextWatcher(new FlightTextWatcher(this, 1));
        // The result list starts hidden with no item animator.
        IntentHelper.setupList((RecyclerView) this.listManager.recyclerView, false, 1, this.getContext());
        ((RecyclerView) this.listManager.recyclerView).setItemAnimator(null);
        ((RecyclerView) this.listManager.recyclerView).setVisibility(View.GONE);
        ((TextViewStyleBase) this.binding.dateET).setOnClickListener(new FlightClickListener(this, 4));
        WaitingButton waitingValidationBtn = (WaitingButton) ((TopBarBinding) this.binding.topBarInc).waitingValidationBtn;
        FormTaskCallback formTaskCallback = new FormTaskCallback(this, 3);
        waitingValidationBtn.setWaitingTask(formTaskCallback);
        // Applies the initial state: with no airline tag yet, the number and date groups are
        // hidden and the button is disabled.
        this.updateSearchState();
        EventBus.post(new TaskRunnable(this, 11));
    }

    @Override
    public final void onEvent(ActionEvent event) {
        // One action shows FlightDialogs with text taken from the event data; the other two open
        // the date picker.
        if (event.isAction(812)) {
            Object data = event.data;
            FlightDialogs.show(StringUtils.extractText(data), false, this.getChildFragmentManager());
        } else if (event.isAction(811,88)) {
            this.showDatePicker();
        }
    }

    @Override
    public final void onDateSelected(OffsetDateTime selectedDate) {
        // Returns without storing anything when the fragment cannot use its views.
        if (FragmentUtils.isUnavailable(this)) {
            return;
        }
        // Stored before the text is updated, so the next picker opens at this date.
        this.selectedDate = selectedDate;
        TextViewStyleBase dateET = (TextViewStyleBase) this.binding.dateET;
        // The date text uses the formatter StringUtils.dateFormat returns for this context.
        DateTimeFormatter dateFormat = StringUtils.dateFormat(getContext());
        String text = selectedDate.format(dateFormat);
        dateET.setText(text);
    }

    /** Opens the departure-date picker at the date already picked. */
    public final void showDatePicker() {
        if (FragmentUtils.isUnavailable(this)) {
            return;
        }
        // selectedDate is null until a first pick, so the first picker opens without a preset
        // date; the child fragment manager hosts it.
        EventBus.post(new DateLoadTask(this.getActivity(), null, null, this.selectedDate, true, this, this.getChildFragmentManager()));
    }
}
