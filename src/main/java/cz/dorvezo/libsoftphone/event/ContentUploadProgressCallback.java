/*
 * Receives upload progress updates as AttachmentProgressInfo objects carrying progress and total
 * counts.
 */
package cz.dorvezo.libsoftphone.event;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.AttachmentProgressInfo;

public interface ContentUploadProgressCallback
{
	public void onProgressUpdate(@NonNull AttachmentProgressInfo progressInfo);
}
