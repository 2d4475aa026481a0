/*
 * Stand-in for Google Play services' map fragment: a plain map-coloured area holding one
 * stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View area = new View(getActivity());
        area.setBackgroundColor(0xFFE5E3DF);
        return area;
    }

    /**
     * Never null here; the real fragment's map can be.
     */
    public GoogleMap getMap() {
        return map;
    }
}
