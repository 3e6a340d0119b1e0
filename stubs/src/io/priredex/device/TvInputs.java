/*
 * Serves the three inputs and states fixed in the constructor, with no package scan or hardware
 * events, unlike the Android TV input service, which finds inputs from installed input services
 * and updates their states.
 */
package io.priredex.device;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TV's input service (device side, not the app): one tuner and two HDMI
 * ports, listed through TvInputManager as Android lists them.
 */
final class TvInputs extends ITvInputManager.Default {

    static final String TUNER = "com.android.tv.tuner/.TunerInputService/HW0";
    static final String HDMI1 = "com.android.tv.hdmi/.HdmiInputService/HW1";
    static final String HDMI2 = "com.android.tv.hdmi/.HdmiInputService/HW2";

    private final Map<String, Integer> states = new LinkedHashMap<>();
    private final List<TvInputInfo> inputs = new ArrayList<>();

    TvInputs() {
        inputs.add(info(TUNER, TvInputInfo.TYPE_TUNER, "Live TV", "com.android.tv.tuner"));
        inputs.add(info(HDMI1, TvInputInfo.TYPE_HDMI, "HDMI 1", "com.android.tv.hdmi"));
        inputs.add(info(HDMI2, TvInputInfo.TYPE_HDMI, "HDMI 2", "com.android.tv.hdmi"));
        states.put(TUNER, TvInputManager.INPUT_STATE_CONNECTED);
        states.put(HDMI1, TvInputManager.INPUT_STATE_CONNECTED);
        states.put(HDMI2, TvInputManager.INPUT_STATE_DISCONNECTED);
    }

    /**
     * userId is ignored here and in getTvInputState, so every user sees the same list and states,
     * unlike Android, which keeps them per user.
     */
    @Override
    public List<TvInputInfo> getTvInputList(int userId) {
        return new ArrayList<>(inputs);
    }

    @Override
    public int getTvInputState(String inputId, int userId) {
        Integer state = states.get(inputId);
        return state == null ? TvInputManager.INPUT_STATE_DISCONNECTED : state;
    }

    /** A system input, built from its parcel form since TvInputInfo has no public constructor. */
    private static TvInputInfo info(String id, int type, String label, String pkg) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg;
        service.name = id.substring(id.indexOf('/') + 1, id.lastIndexOf('/'));
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = pkg;
        service.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        Parcel p = Parcel.obtain();
        try {
            resolve.writeToParcel(p, 0);
            p.writeString(id);
            p.writeInt(type);
            p.writeByte((byte) 1);                 // hardware input
            TextUtils.writeToParcel(label, p, 0);
            p.writeParcelable(null, 0);            // icon uri
            p.writeInt(0);                         // label resource
            p.writeParcelable(null, 0);            // icons: normal, standby, disconnected
            p.writeParcelable(null, 0);
            p.writeParcelable(null, 0);
            p.writeString(null);                   // setup activity
            p.writeByte((byte) 0);                 // can record
            p.writeByte((byte) 0);                 // can pause recording
            p.writeInt(type == TvInputInfo.TYPE_TUNER ? 1 : 0);
            p.writeParcelable(null, 0);            // HDMI device
            p.writeByte((byte) 0);                 // behind an HDMI switch
            p.writeInt(0);
            p.writeString(null);                   // parent id
            p.writeBundle(null);
            p.setDataPosition(0);
            return TvInputInfo.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }
}
