package com.tutk.module.kidewarp;

/**
 * Stand-in for the vendor dewarp library's lens profile: the fisheye circle's centre (X0, Y0) and
 * radius in pixels, and the lens angles, as the app stores them per device and resolution.
 */
public class CamProfile {
    public float VisualAngle;
    public float CutOff;
    public float RSPH;
    public float X0;
    public float Y0;
    public int Radius;
}
