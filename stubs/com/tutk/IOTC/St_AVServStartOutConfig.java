package com.tutk.IOTC;

/** Stand-in for the vendor SDK's AV server start output struct; the app reads nothing from it. */
public class St_AVServStartOutConfig {
}
