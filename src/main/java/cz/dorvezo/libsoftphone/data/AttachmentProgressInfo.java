package cz.dorvezo.libsoftphone.data;

/**
 * Represents progress of file upload/download reported to the client app.
 */
public final class AttachmentProgressInfo extends AttachmentInfo
{
	/**
	 * Bytes transferred so far out of total.
	 */
	public long progress;
	public long total;
}
