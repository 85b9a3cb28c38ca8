package com.velbevik.view.guide;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The guide screen: its toolbar actions (favourite, search, nearby, augmented reality) go through TripQueries. */
public class GuideActivityFragment extends Fragment {

    public static final String ARG_GUIDE_SKU = "guide_sku";

    public FavoriteController favoriteController;
    public int nearByRequestCode = 4601;
    public int cameraRequestCode = 4602;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getArguments() == null ? "" : getArguments().getString(ARG_GUIDE_SKU, "");
        favoriteController = new FavoriteController(requireContext(), sku);
    }
}
