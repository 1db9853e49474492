package com.selnevan.ello.i.nougat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.dualsim.Lollipop22TdmProvider;

/**
 * Dual SIM on API 24 and later. The subscription APIs it uses are those of API 22, so it works
 * as Lollipop22TdmProvider does; DeviceManager picks it for API 24 and later.
 */
@TargetApi(Build.VERSION_CODES.N)
public class Nougat24Tdm extends Lollipop22TdmProvider {

    private static Nougat24Tdm instance24;

    protected Nougat24Tdm() {
        super();
    }

    /**
     * The static context is replaced on every call, as in Lollipop22TdmProvider.
     */
    public static synchronized DeviceManager getInstance(Context curContext) {
        context = curContext;
        if (instance24 == null) {
            Logger2.info("SmartChat:Nougat24TDM", "creating instance");
            instance24 = new Nougat24Tdm();
        }
        return instance24;
    }
}
