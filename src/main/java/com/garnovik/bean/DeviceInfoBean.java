/*
 * Gson writes these fields under the snake-case names given. Each value is read from
 * android.os.Build when the bean is constructed.
 */
package com.garnovik.bean;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * The device a session was listened on.
 */
public class DeviceInfoBean {

    @SerializedName("manufacturer")
    private final String manufacturer = Build.MANUFACTURER;
    @SerializedName("model")
    private final String model = Build.MODEL;
    @SerializedName("os_version")
    private final String osVersion = Build.VERSION.RELEASE;
}
