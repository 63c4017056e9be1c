package com.elvefen.faces.android.freeppdialog;

/**
 * Callback contract for Freepp dialogs, matching the shape of Android's DialogInterface so
 * listeners can be written the same way.
 */
public interface FreeppDialogInterface {
    /**
     * The identifier constant for the positive button for {@link OnClickListener}.
     */
    public static final int BUTTON_POSITIVE = -1;

    /**
     * The identifier constant for the negative button for {@link OnClickListener}.
     */
    public static final int BUTTON_NEGATIVE = -2;

    /**
     * Interface used to allow the creator of a dialog to run some code when the dialog is canceled.
     * <p/>
     * This will only be called when the dialog is canceled, if the creator needs to know when it is dismissed in general, use
     * {@link OnDismissListener}. </p>
     */
    public interface OnCancelListener {
        /**
         * This method will be invoked when the dialog is canceled.
         * 
         * @param dialog The dialog that was canceled will be passed into the method.
         */
        public void onCancel(FreeppDialogInterface dialog);
    }

    /**
     * Interface used to allow the creator of a dialog to run some code when the dialog is dismissed.
     */
    public interface OnDismissListener {
        /**
         * This method will be invoked when the dialog is dismissed.
         * 
         * @param dialog The dialog that was dismissed will be passed into the method.
         */
        public void onDismiss(FreeppDialogInterface dialog);
    }

    /**
     * Interface used to allow the creator of a dialog to run some code when an item on the dialog is clicked..
     */
    public interface OnClickListener {
        /**
         * This method will be invoked when a button in the dialog is clicked.
         * 
         * @param dialog The dialog that received the click.
         * @param which The button that was clicked (e.g. {@link FreeppDialogInterface#BUTTON_POSITIVE}) or the position of the item clicked.
         */
        void onClick(FreeppDialogInterface dialog, int which);
    }

    /**
     * Dismisses the dialog.
     */
    void dismiss();
}
