// Stand-in for Google Maps (a renderer, not on these machines): instead of map tiles it shows the
// markers and the camera target as plain text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setPadding(32, 32, 32, 32);
        view.setTextColor(0xFF000000);
        map = new GoogleMap(view);
        if (!pending.isEmpty()) {
            deliver();
        }
        return view;
    }

    /** The map is handed over on the main thread once its view exists, never inside this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (OnMapReadyCallback callback : new ArrayList<>(pending)) {
                    callback.onMapReady(map);
                }
                pending.clear();
            }
        });
    }
}
