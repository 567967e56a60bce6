/*
 * STAND-IN for the native engine's MessageAttachment.construct (a Robolectric shadow): it gives
 * the attachment its key and fields from the content type and file.
 */
package natives;

import cz.dorvezo.libsoftphone.event.MessageAttachment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

@Implements(MessageAttachment.class)
public class ShadowMessageAttachment {

    @RealObject
    private MessageAttachment mAttachment;

    @Implementation
    protected void construct(String contentType, File path) {
        mAttachment.contentType = contentType;
        mAttachment.path = path;
        mAttachment.filename = path.getName();
        try {
            final Field key = MessageAttachment.class.getDeclaredField("mKey");
            key.setAccessible(true);
            key.set(mAttachment, UUID.randomUUID().toString());
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }
}
