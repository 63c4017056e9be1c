/*
 * Keeps a list of AvResult entries whose packages are to be excluded, and lookups compare package
 * names case-insensitively. add skips an entry whose package is already present, so when entries
 * arrive only through add, at most one is stored per package name.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import com.ralsavo.antivirus.sdk.av.AvResult;
import com.ralsavo.antivirus.sdk.av.AvScanExclusion;

import java.util.ArrayList;
import java.util.List;

public class DefaultAvScanExclusion implements AvScanExclusion {
    private List<AvResult> exclusionList = null;

    public DefaultAvScanExclusion() {
        super();
        exclusionList = new ArrayList<AvResult>();
    }

    @Override
    public boolean add(AvResult exclusion) {
        if (exclusion == null) {
            return false;
        } else {
            // A duplicate package counts as success and leaves the existing entry in place.
            if (this.contains(exclusion) == false) {
                return exclusionList.add(exclusion);
            } else {
                return true;
            }
        }
    }

    @Override
    public void clear() {
        exclusionList.clear();
    }

    @Override
    public boolean contains(AvResult exclusion) {
        // Stored results need a scan file with a non-null package name; a null package name on the
        // given result simply matches nothing.
        if (exclusion != null) {
            for (AvResult tmpResult : exclusionList) {
                if (tmpResult.getAvScanFile().getPackageName()
                        .equalsIgnoreCase(exclusion.getAvScanFile().getPackageName())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean contains(String packageName) {
        if (packageName != null) {
            for (AvResult tmpResult : exclusionList) {
                if (tmpResult.getAvScanFile().getPackageName().equalsIgnoreCase(packageName) == true) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public AvResult[] getAll() {
        // Returns a new array, so changes to it do not affect the list.
        AvResult[] array = new AvResult[exclusionList.size()];
        exclusionList.toArray(array);

        return array;
    }

    @Override
    public boolean remove(AvResult exclusion) {
        if (exclusion == null) {
            return false;
        } else {
            // Unlike contains, removal matches with equals, which for DefaultAvResult is reference
            // identity because it defines no equals; a different result for the same package is
            // not removed.
            return exclusionList.remove(exclusion);
        }
    }

}
