package com.sec.android.allshare.iface;

import android.os.Bundle;

/** A client-side object that carries its state as a Bundle. */
public interface IBundleHolder {
    Bundle getBundle();
}
