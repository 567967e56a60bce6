package cz.dorvezo.libsoftphone.event;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * File attached to an outgoing message.
 */
public class MessageAttachment
{
	/**
	 * Set only by native code during construction; stays null when the private constructor is
	 * used.
	 */
	@NonNull
	private String mKey = null;

	/**
	 * Content type of the attachment. Used as the Content-Type MIME header ("image/jpeg",
	 * "video/mp4", etc). When sending: MUST be non-null when sending.
	 * When receiving: MUST be non-null in any event passed to client app.
	 */
	@NonNull
	public String contentType = null;

	/**
	 * Local file path of this content.
	 * MUST be non-null when sending.
	 */
	@NonNull
	public File path = null;

	/**
	 * Image width, if known.
	 */
	@IntRange(from = 0)
	@Nullable
	public Integer previewWidth = null;

	/**
	 * Image height, if known.
	 */
	@IntRange(from = 0)
	@Nullable
	public Integer previewHeight = null;

	/**
	 * Local file path of this attachment's image preview. The SDK supplies image previews from
	 * some supported formats by itself; use this to point to a preview file supplied by the client
	 * app.
	 */
	@Nullable
	public File previewPath = null;

	/**
	 * URL of this content.
	 * When sending: Makes sense to specify this in cases when such URL was advertised by the receiving party.
	 * When receiving: Will be supplied if this value has been stored on the outgoing event when it was sent.
	 */
	@Nullable
	public String contentUrl = null;

	/**
	 * File name to use for the attachment when sending. When receiving: Will be supplied if this value has been
	 * stored on the outgoing event when it was sent.
	 */
	@Nullable
	public String filename = null;


	/**
	 * Native construct fills the key and fields from the content type and file path.
	 */
	public MessageAttachment(@NonNull String contentType, @NonNull File path)
	{
		construct(contentType, path);
	}


	/**
	 * Lets native code create an instance without running construct.
	 */
	private MessageAttachment(Void unused)
	{
	}


	@NonNull
	public String getKey()
	{
		return mKey;
	}

	private native void construct(@NonNull String contentType, @NonNull File path);
}
