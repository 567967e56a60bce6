package cz.dorvezo.libsoftphone.data;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.MessageEvent;

/**
 * Base class for POJOs representing file upload/download status reported to the client app.
 */
public abstract class AttachmentInfo
{
	/**
	 * The message event this upload or download status belongs to.
	 */
	@NonNull
	public MessageEvent message;

	@NonNull
	public String key;
}
