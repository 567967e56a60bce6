package cz.dorvezo.libsoftphone.data;

/**
 * Represents status of file download reported to the client app.
 */
public final class AttachmentStatusInfo extends AttachmentInfo
{
	/**
	 * True once the downloaded content can be read locally.
	 */
	public boolean available;
}
