/*
 * Orders list items. Between two devices, one with a non-empty did comes before one whose did is
 * null or empty. Every other pair, including two devices whose dids are both set or both empty,
 * falls through to a comparison of RAW sort keys.
 */
package com.elvefen.faces.android.utility.sortkey;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.entity.nim.Sortable;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorting Item
 */
public class ItemComparator implements Comparator<IItem> {

    @Override
    public int compare(IItem left, IItem right) {
        if (left instanceof BaseDevice && right instanceof BaseDevice) {
            String did = ((BaseDevice) left).getDid();
            String birdId = ((BaseDevice) right).getDid();

            if (TextUtils.isEmpty(did)) {
                if (!TextUtils.isEmpty(birdId)) {
                    return 1;
                }
            } else {
                if (TextUtils.isEmpty(birdId)) {
                    return -1;
                }
            }
        }

        String leftSort = left.getSortKey(Sortable.SortKeyType.RAW);
        String rightSort = right.getSortKey(Sortable.SortKeyType.RAW);
        // Collator.getInstance uses the default locale, so order follows that locale's collation
        // rules rather than raw char codes.
        return Collator.getInstance().compare(leftSort, rightSort);
    }
}
