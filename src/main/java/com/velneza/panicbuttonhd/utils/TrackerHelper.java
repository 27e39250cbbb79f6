/*
 * Keeps a process-wide static list of trackers, filled by the first getInstance call or by
 * UpdateTrackerList, and looks trackers up by type, falling back to the last list entry, the
 * UNKNOWN tracker, when no type matches. It also holds the currently selected tracker in a static
 * field that the two setters overwrite and GetActualTracker reads; that field stays null until a
 * setter runs.
 */
package com.velneza.panicbuttonhd.utils;

import com.velneza.panicbuttonhd.aletprotocol.AletProtocol;
import com.velneza.panicbuttonhd.model.Tracker;
import com.velneza.panicbuttonhd.model.TrackerType;

import java.util.ArrayList;
import java.util.List;

public class TrackerHelper {

    private static TrackerHelper mInstance = null;
    private static List<Tracker> _trackerList = new ArrayList<Tracker>();
    private static Tracker _actualTracker;

    protected TrackerHelper(){
    }

    public static synchronized TrackerHelper getInstance(){
        if(null == mInstance){
            mInstance = new TrackerHelper();
            // Only the first call fills the list, and synchronized keeps two concurrent first
            // calls from both creating an instance and adding the UNKNOWN entry twice.
            TrackerHelper.AddTrackers();
        }
        return mInstance;
    }

    private static void AddTrackers()
    {
        // This is an 'UNKNOWN' tracker that is only used when the tracker
        // cannot be recognized or instantiated.
        _trackerList.add(new Tracker(TrackerType.UNKNOWN, "NA", "127.0.0.1",
                                                8000, true, new AletProtocol()));

    }

    public static Tracker GetTracker(TrackerType t)
    {
        // The lookup relies on the list having been filled by getInstance or UpdateTrackerList, so
        // that the fallback below has an element to return.
        for (int i = 0; i < _trackerList.size(); i++)
        {
            Tracker tp = _trackerList.get(i);
            if (tp.type() == t) return tp;
        }

        // This last element in the 'tracker list' is always the 'UNKNOWN' tracker.
        return _trackerList.get(_trackerList.size() - 1);
    }

    public static void SetActualTracker(TrackerType type) {_actualTracker = GetTracker(type);}
    public static void SetActualTracker(Tracker actualTracker) {_actualTracker = actualTracker;}
    public static Tracker GetActualTracker() {return _actualTracker;}

    public static void UpdateTrackerList()
    {
        // Clearing before re-adding leaves a single UNKNOWN entry at the end, which the fallback
        // in GetTracker depends on.
        _trackerList.clear();
        AddTrackers();
    }

    public static String GetName(TrackerType type, String defaultString)
    {
        String res = defaultString;
        Tracker tr = GetTracker(type);
        // Testing the result against UNKNOWN means that a failed lookup, or a request for UNKNOWN
        // itself, returns defaultString.
        if (tr.type() != TrackerType.UNKNOWN) res = tr.name();
        return res;
    }

}
