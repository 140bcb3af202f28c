package com.sec.android.allshare.iface;

parcelable CVMessage;
