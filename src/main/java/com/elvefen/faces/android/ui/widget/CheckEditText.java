/*
 * An EditText that checks its own text on each edit and shows a pass or fail image at its right
 * edge. The constructor reads the images, a regex and a country-code setting from the
 * CheckEditText styleable. Regex mode needs a regex and at least one image, and country mode also
 * needs the country-code setting. afterTextChanged picks the mode: country mode checks the text
 * length against the index set by setCountryIdx and reports to the EditorListener, while regex
 * mode only updates the icon and isValid. getIsValid returns the outcome of the latest check.
 */
package com.elvefen.faces.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.reg.EditorListener;
import com.elvefen.faces.android.utility.Print;

import org.cybergarage.util.StringUtil;

public class CheckEditText extends EditText implements TextWatcher {

    private static final String TAG = CheckEditText.class.getSimpleName();

    /**
     * Country indexes compared against mCountryIdx in setCountryIcon; any index not listed accepts
     * any non-empty input.
     */
    public static final int COUNTRY_IDX_AMERICA = 214;
    public static final int COUNTRY_IDX_CANADA = 36;
    public static final int COUNTRY_IDX_TAIWAN = 196;
    public static final int COUNTRY_IDX_FRANCE = 71;
    public static final int COUNTRY_IDX_ENGLAND = 211;
    public static final int COUNTRY_IDX_GERMANY = 77;
    public static final int COUNTRY_IDX_JAPAN = 103;
    public static final int COUNTRY_IDX_CHINA = 42;
    public static final int COUNTRY_IDX_KOREA = 109;

    private int imgIdCheckPass;
    private int imgIdCheckFail;

    private String checkRegex;
    private String checkCountryCode;
    /**
     * True when a regex and at least one check image are set; both checking modes require it.
     */
    private boolean activated = false;
    /**
     * Result of the latest check; it stays false until text is entered and checked.
     */
    private boolean isValid = false;

    private int mCountryIdx;
    /**
     * True when a country-code attribute and at least one image are set; together with activated
     * it replaces the regex check with the country length check.
     */
    private boolean checkCountyCode_activated = false;

    private EditorListener mEditorListener;

    public CheckEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CheckEditText, 0, 0);

        try {
            // Attributes are read by their position in the styleable array; a missing image reads
            // as 0 and a missing string as null.
            imgIdCheckPass = a.getResourceId(2, 0);
            imgIdCheckFail = a.getResourceId(1, 0);
            checkRegex = a.getString(3);
            checkCountryCode = a.getString(0);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        if (StringUtil.hasData(checkRegex)) {
            if (imgIdCheckFail != 0 || imgIdCheckPass != 0) {
                activated = true;
            }
        }

        if (StringUtil.hasData(checkCountryCode)) {
            if (imgIdCheckFail != 0 || imgIdCheckPass != 0) {
                Print.d(TAG, "CheckEditText() set checkCountyCode_activated true");
                checkCountyCode_activated = true;
            }
        }

        init();
    }

    /**
     * Built with only a context, both image ids stay 0, so init logs and returns before attaching
     * the text watcher.
     */
    public CheckEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The watcher is attached only when both images are set; with one missing, the text is
        // never checked even if activated is true.
        if (imgIdCheckPass == 0) {
            Print.w(TAG, "Check-Pass Image not set");
            return;
        }
        if (imgIdCheckFail == 0) {
            Print.w(TAG, "Check-Fail Image not set");
            return;
        }
        // Starts with no compound drawables, so no icon shows until the first edit.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Country mode takes precedence: when both flags are set, the regex is not applied.
        if (activated & checkCountyCode_activated) {
            setCountryIcon(s.toString());
        } else {
            if (activated) {
                // Empty text clears the icon and marks invalid in regex mode.
                if (s.toString().length() <= 0) {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    isValid = false;
                } else {
                    // String.matches needs the whole text to match, e.g. a regex of [0-9]+ passes
                    // 123 but fails 12a.
                    if (s.toString().matches(checkRegex)) {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, imgIdCheckPass, 0);
                        isValid = true;
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, imgIdCheckFail, 0);
                        isValid = false;
                    }
                }
            }
        }
    }

    public boolean getIsValid() {
        return this.isValid;
    }

    /**
     * Only stores the index; the icon does not change until the next edit or a call to
     * updateCountryCheck.
     */
    public void setCountryIdx(int idx) {
        this.mCountryIdx = idx;
    }

    public int getCountryIdx() {
        return this.mCountryIdx;
    }

    /**
     * Re-runs the country check on a given string, e.g. after the country index changes, since the
     * watcher fires only on edits; outside country mode it does nothing.
     */
    public void updateCountryCheck(String str) {
        setCountryIcon(str);
    }

    private void setCountryIcon(String str) {
        boolean isCorrectCc = false;
        if (activated & checkCountyCode_activated) {
            // Empty input clears the icon, marks invalid and tells the listener.
            if (str.length() <= 0) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                isValid = false;
                if (mEditorListener != null) {
                    mEditorListener.isContentValid(this, isValid);
                }
            } else {
                // Each group of countries needs an exact length and the characters are not
                // inspected, so for COUNTRY_IDX_CANADA ten letters pass just as ten digits do.
                switch (mCountryIdx) {
                    case COUNTRY_IDX_CANADA:
                    case COUNTRY_IDX_ENGLAND:
                    case COUNTRY_IDX_GERMANY:
                        if (str.length() != 10) {
                            isCorrectCc = false;
                        } else {
                            isCorrectCc = true;
                        }
                        break;
                    case COUNTRY_IDX_CHINA:
                    case COUNTRY_IDX_JAPAN:
                    case COUNTRY_IDX_KOREA:
                    case COUNTRY_IDX_AMERICA:
                        if (str.length() != 11) {
                            isCorrectCc = false;
                        } else {
                            isCorrectCc = true;
                        }
                        break;
                    case COUNTRY_IDX_FRANCE:
                        if (str.length() != 9) {
                            isCorrectCc = false;
                        } else {
                            isCorrectCc = true;
                        }
                        break;
                    // A leading 0 needs 10 characters and any other start needs 9, e.g. 0912345678
                    // and 912345678 both pass.
                    case COUNTRY_IDX_TAIWAN:
                        if (str.startsWith("0")) {
                            if (str.length() != 10) {
                                isCorrectCc = false;
                            } else {
                                isCorrectCc = true;
                            }
                        } else {
                            if (str.length() != 9) {
                                isCorrectCc = false;
                            } else {
                                isCorrectCc = true;
                            }
                        }
                        break;
                    // Indexes with no rule, including the default of 0, accept any non-empty text.
                    default:
                        isCorrectCc = true;
                        break;
                }

                if (isCorrectCc) {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, imgIdCheckPass, 0);
                    isValid = true;
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, imgIdCheckFail, 0);
                    isValid = false;
                }

                // Unlike regex mode, country mode notifies the listener on every check, for empty
                // input as well as for a result.
                if (mEditorListener != null) {
                    mEditorListener.isContentValid(this, isValid);
                }
            }
        }
    }

    public void setEditorListener(EditorListener listener) {
        this.mEditorListener = listener;
    }

}
