package com.elvefen.faces.android.ui.moments;

public abstract class MomentAttachment implements MomentItem {

    /**
     * return a description about this class
     */
    @Override
    public String getDescription() {
        // Default description shared by all attachments.
        return "This is a attachment";
    }

    /**
     * whether this attachment is shown; false by default
     */
    public boolean isShow() {
        // Subclasses override this to report that they are shown.
        return false;
    }

}
