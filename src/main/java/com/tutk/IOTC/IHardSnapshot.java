package com.tutk.IOTC;

/** Saves the picture a view shows as a JPEG of at most maxSize bytes, width x height. */
public interface IHardSnapshot {
    boolean hardSnapshot(String path, long maxSize, int width, int height);

    boolean hardSnapshot(String path, long maxSize, int width, int height, boolean addToGallery);
}
