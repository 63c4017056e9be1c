/*
 * Defines one step that returns a list chosen from the given list.
 */
package com.elvefen.faces.android.analyze.uploadlog;

import java.util.List;

public interface IFilterBeheavior
{

    List filter(List fileList);
}
