package com.velneza.panicbuttonhd.utils;

import com.velneza.panicbuttonhd.DefaultSettings;
import com.velneza.panicbuttonhd.model.ElecorPult;
import com.velneza.panicbuttonhd.model.ElecorPultType;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the console list in static fields, like TrackerHelper. getInstance fills it on its first
 * call and lists every known console in DefaultSettings.elecorPults as (name, type value).
 */
public class ElecorPultHelper {

    private static ElecorPultHelper mInstance = null;
    private static List<ElecorPult> _pultList = new ArrayList<ElecorPult>();
    private static ElecorPult _actualPult;

    protected ElecorPultHelper() {
    }

    public static synchronized ElecorPultHelper getInstance() {
        if (null == mInstance) {
            mInstance = new ElecorPultHelper();
            ElecorPultHelper.AddPults();
        }
        return mInstance;
    }

    private static void AddPults() {
        DefaultSettings settings = DefaultSettings.getInstance();
        _pultList.add(new ElecorPult(ElecorPultType.OAELECOR, "Elecor", settings.pultHost, settings.pultPort, true));

        for (ElecorPult pult : _pultList) {
            DefaultSettings.elecorPults.add(new BasicNameValuePair(pult.name(), pult.type().getTypeValue()));
        }

        // This is an 'UNKNOWN' console that is only used when the console
        // cannot be recognized; it is not offered in the list.
        _pultList.add(new ElecorPult(ElecorPultType.UNKNOWN, "NA", "127.0.0.1", 8000, true));
    }

    /**
     * Returns the first console of the given type, else the last entry, which is UNKNOWN.
     */
    public static ElecorPult GetPult(ElecorPultType t) {
        getInstance();
        for (ElecorPult pult : _pultList) {
            if (pult.type() == t) return pult;
        }
        return _pultList.get(_pultList.size() - 1);
    }

    public static void SetActualTracker(ElecorPult actualPult) {
        _actualPult = actualPult;
    }

    /**
     * Asking for UNKNOWN yields defaultString.
     */
    public static String GetName(ElecorPultType type, String defaultString) {
        ElecorPult pult = GetPult(type);
        return pult.type() != ElecorPultType.UNKNOWN ? pult.name() : defaultString;
    }
}
