/*
 * Strategy that picks which of the found files will be uploaded.
 */
package com.quarovex.freeppmobile.android.analyze.uploadlog;

import java.util.List;

public interface IFilterBeheavior {

	/**传入的列表为待上传文件列表，返回的列表为待上传文件列表的子集*/
	 List filter(List files);
}
