/*
 * Shows a list of scanned Bluetooth LE devices in an Android list view, with one row per entry
 * showing the signal strength, the advertised name and the address. The list is kept by reference,
 * so the caller changes it in place and calls notifyDataSetChanged before the view shows the
 * change.
 */
package com.velneza.panicbuttonhd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velneza.panicbuttonhd.R;
import com.velneza.panicbuttonhd.model.SearchBLEDevice;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Shared with the caller rather than copied; getCount and getView read it live, so positions
     * must stay valid between those calls.
     */
    private ArrayList<SearchBLEDevice> devices;

    public DeviceListAdapter (Context ctx, ArrayList<SearchBLEDevice> scanList){
        context = ctx;
        devices = scanList;

    }


    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int pos) {
        return devices.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = mInflater.inflate(R.layout.device_item, parent, false);
        // The name comes from the scan record's advertised name, which is null when the
        // advertisement carried none; setText then shows an empty label.
        final SearchBLEDevice device = devices.get(pos);
        ((TextView)root.findViewById(R.id.deviceRssi)).setText(String.valueOf(device.getScanResult().getRssi()));
        ((TextView)root.findViewById(R.id.deviceName)).setText(device.getScanResult().getScanRecord().getDeviceName());
        ((TextView)root.findViewById(R.id.deviceAddress)).setText(device.getScanResult().getDevice().getAddress());
        return root;
    }
}
