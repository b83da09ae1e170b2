package com.tutk.IOTC;

/** Stand-in for the vendor SDK's AV identity struct; the app only names the type. */
public class St_AvIdentity {
}
