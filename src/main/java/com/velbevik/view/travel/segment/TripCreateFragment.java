/*
 * Shows a form for creating a trip or editing an existing one, chosen by the boolean "isCreate"
 * argument that open() stores and onCreate reads back. onViewCreated binds the views and sets the
 * button label from that flag. It shows the delete button only when editing, and posts an
 * ImageDownloadTask when creating or a TaskRunnable when editing. It subscribes the fragment's
 * single TripListener through PlacesSession. onDestroy drops the view references, stops the
 * validation button's waiting state and unsubscribes that same listener with the stored
 * registration.
 */
package com.velbevik.view.travel.segment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.BaseSettingsFragment;

import tasks.EventBus;

import callbacks.TaskCallback;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.email.ForwardEmailView;

import app.dispatch3.MultiTypeHandler;

import app.download.ImageDownloadTask;

import fragments.FragmentUtils;

import places.PlacesSession;
import places.PlacesState;

import subscriptions.Subscriptions;

import tasks.TaskRunnable;
import tasks.TripListener;

import tripform.TripClickListener;

import common.AnalyticsTracker;

public class TripCreateFragment extends BaseSettingsFragment  {


    public View feedbackMessage;
    public TextView validateBtn;
    public WaitingButton waitingValidationBtn;
    public WaitingButton waitingDeleteBtn;
    public EditTextFrameLayout travelNameET;

    public ForwardEmailView forwardEmailView;
    /**
     * Read from the arguments in onCreate, before onViewCreated uses it for the button label, the
     * delete button's visibility and which task to post.
     */
    public boolean isCreate ;
    /**
     * Final and created once per fragment, so the instance given to PlacesSession.create is the
     * same one Subscriptions.unsubscribe receives in onDestroy.
     */
    public final TripListener listener = new TripListener(this, 12);
    public PlacesSession registration;
    public int state ;
    public PlacesState helper;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept by the fragment manager when the fragment is recreated, so the mode
        // survives a restore; the key must match the one written in open().
        isCreate =FragmentUtils.getBooleanArg(this.getArguments(),"isCreate");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.trip_create_fragment, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        validateBtn =null;
        // The waiting state is stopped before the reference is dropped, so nothing keeps running
        // on a destroyed button.
        if (this.waitingValidationBtn != null) {
            this.waitingValidationBtn.stopWaiting();
            this.waitingValidationBtn = null;
        }
        travelNameET =null;
        waitingDeleteBtn =null;
        feedbackMessage =null;
        forwardEmailView = null;
        Subscriptions.unsubscribe(registration, listener);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View backBtn=view.findViewById(R.id.backBtn);
        TripClickListener tripClickListener = new TripClickListener(this, 0);
        backBtn.setOnClickListener(tripClickListener);
        validateBtn = view.findViewById(R.id.validateBtn);
        // Create mode labels the button Add, edit mode labels it Save.
        validateBtn.setText(this.isCreate ? R.string.Add : R.string.Save);
        validateBtn.setEnabled(true);
        waitingValidationBtn = view.findViewById(R.id.waitingValidationBtn);
        waitingValidationBtn.setWaitingTask(new TaskCallback(this,5));
        travelNameET =view.findViewById(R.id.travelNameET);
        travelNameET.setCleanBtnOnClickListener(new TripClickListener(this, 1));
        travelNameET.setOnClickListener(new TripClickListener(this, 2));
        waitingDeleteBtn = view.findViewById(R.id.waitingDeleteBtn);
        // Hidden first, then made visible below only in edit mode, since a trip that does not
        // exist yet cannot be deleted.
        waitingDeleteBtn.setVisibility(View.GONE);
        waitingDeleteBtn.setWaitingTask(new MultiTypeHandler(this,23));
        forwardEmailView = view.findViewById(R.id.forwardEmailFEV);
        feedbackMessage =view.findViewById(R.id.feedbackMessageCL);
        if (!this.isCreate) {
            waitingDeleteBtn.setVisibility(View.VISIBLE);
        }
        View createNewLayout =view.findViewById(R.id.createNewLayout);
        // Starts hidden in both modes; in create mode the layout is handed to the posted
        // ImageDownloadTask.
        createNewLayout.setVisibility(View.GONE);
        if (this.isCreate) {
            EventBus.post(new ImageDownloadTask(this,createNewLayout,23));
        }
        if (!this.isCreate) {
            EventBus.post(new TaskRunnable(this,7));
        }
        // Kept in a field because onDestroy needs this registration to unsubscribe the listener.
        registration = PlacesSession.create(listener,getActivity());
        AnalyticsTracker.track(this.getContext(), "Add travel");
    }

    /** Closes the screen once the trip is created, saved or deleted. */
    public final void finishCreation() {
        closeScreen();
    }

    /** Shows the screen in the activity's container: creating a trip, or editing the main one. */
    public static void open(FragmentActivity activity, int containerId, boolean isCreate) {
        TripCreateFragment fragment = new TripCreateFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCreate", isCreate);
        fragment.setArguments(args);
        // replace plus addToBackStack lets the back button restore whatever the container showed
        // before.
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
                .addToBackStack(TripCreateFragment.class.getName()).commit();
    }
}
