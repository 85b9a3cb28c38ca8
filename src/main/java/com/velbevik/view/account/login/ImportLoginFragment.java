/*
 * Inflates the booking-import layout and keeps its first-name, last-name and booking-code views in
 * the public Form. It then hands the import button a MultiTypeDelegate task built with this
 * fragment and 4. The fields are filled in onViewCreated, so they are null until the view exists.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import fragments.TaskFragment;
import widgets.LoadingButton;

/** Imports a booked trip with the traveller's first name, last name and booking code. */
public class ImportLoginFragment extends TaskFragment {

    /** The three fields of the form. */
    public static class Form {
        /**
         * Declared as plain View, so a reader must cast them to read their text.
         */
        public View first;
        public View second;
        public View third;
    }

    public final Form form = new Form();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_import_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ids must exist in fragment_import_login, or findViewById returns null here.
        form.first = view.findViewById(R.id.import_first_name);
        form.second = view.findViewById(R.id.import_last_name);
        form.third = view.findViewById(R.id.import_booking_code);
        LoadingButton importButton = view.findViewById(R.id.import_button);
        // The button receives the task and null as its second argument.
        importButton.setTask(new MultiTypeDelegate(this, 4), null);
    }
}
