/*
 * Stand-in for the muzhi camera SDK's CameraSdkParameterInfo (the SDK is not served): the options
 * the app hands its photo picker in the "extra_camerasdk_parameter" extra, and the picked files it
 * gets back in the same extra.
 */
package com.muzhi.camerasdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSdkParameterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean single_mode;
    private boolean show_camera;
    private int max_image;
    private boolean croper_image;
    private boolean filter_image;
    /** 2 lets the picker return a video as well as images. */
    private int supportVideoMode;
    private boolean video;
    private int position;
    private ArrayList<String> image_list = new ArrayList<String>();

    public void setSingle_mode(boolean single_mode) {
        this.single_mode = single_mode;
    }

    public void setShow_camera(boolean show_camera) {
        this.show_camera = show_camera;
    }

    public void setMax_image(int max_image) {
        this.max_image = max_image;
    }

    public void setCroper_image(boolean croper_image) {
        this.croper_image = croper_image;
    }

    public boolean isFilter_image() {
        return filter_image;
    }

    public void setFilter_image(boolean filter_image) {
        this.filter_image = filter_image;
    }

    public void setSupportVideoMode(int supportVideoMode) {
        this.supportVideoMode = supportVideoMode;
    }

    /** True when the picked file is a video rather than images. */
    public boolean isVideo() {
        return video;
    }

    /** The picked image the picker was opened on. */
    public int getPosition() {
        return position;
    }

    public ArrayList<String> getImage_list() {
        return image_list;
    }

    public void setImage_list(ArrayList<String> image_list) {
        this.image_list = image_list;
    }
}
