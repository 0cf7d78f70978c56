package com.welterex.androidsdk.h4v_jpg;

public class H4vJsonCameraView {
    public float xLocation;
    public float yLocation;
    public int monodisparityId;
    public int disparityId;
    public int albedoId; //-1 refers to the base app1 image
}
