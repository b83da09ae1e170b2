/*
 * Holds one face picture record in plain fields that callers fill one at a time through setters;
 * no field is read anywhere in this class.
 */
package com.tutk.rdt;

/** A face picture record downloaded over RDT. */
public class FaceInfo {
    private int familarId;
    private int faceId;
    private int filePicSize;
    private String facePicName;
    private boolean checked;

    public void setFamilarId(int familarId) {
        this.familarId = familarId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public void setFilePicSize(int filePicSize) {
        this.filePicSize = filePicSize;
    }

    public void setFacePicName(String facePicName) {
        this.facePicName = facePicName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
