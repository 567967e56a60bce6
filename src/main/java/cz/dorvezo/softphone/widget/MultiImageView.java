/*
 * Builds an avatar for an event stream from one drawable per stream party. A single drawable is
 * shown as it is, while several are scaled into tiles and packed into one 40dp square bitmap.
 * loadImages and getDrawable choose a contact photo or a generated default for each party, and
 * getCombinedBitmap places two, three or four tiles at fixed dp offsets.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;

public class MultiImageView extends AppCompatImageView {



    public MultiImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setImageDrawable(EventStream eventStream) {
        Drawable [] drawables = loadImages(eventStream);
        // One party needs no merging, so its drawable is set directly at its own size.
        if(drawables.length == 1)
            setImageDrawable(drawables[0]);
        else {
            setImageBitmap(getCombinedBitmap(drawables));
        }
    }

    public Bitmap getCombinedBitmap(Drawable[] drawables) {
        Bitmap combineBmp = Bitmap.createBitmap(Units.dp(40),  Units.dp(40), Bitmap.Config.ARGB_8888);
        int largeSize = Units.dp(23);
        int smallSize = Units.dp(20);
        Canvas combineCanvas = new Canvas(combineBmp);
        // Tiles are drawn in array order, so a later party covers an earlier one where they
        // overlap.
        switch (drawables.length){
            case 2:
                Bitmap bmp0 = ContactDrawable.drawableToBitmap(drawables[0], largeSize, largeSize);
                Bitmap bmp1 = ContactDrawable.drawableToBitmap(drawables[1], largeSize, largeSize);
                mergeBitmaps(combineCanvas, bmp0, bmp1);
                break;
            case 3:
                largeSize = Units.dp(21);
                bmp0 = ContactDrawable.drawableToBitmap(drawables[0], largeSize, largeSize);
                bmp1 = ContactDrawable.drawableToBitmap(drawables[1], largeSize, largeSize);
                Bitmap bmp2 = ContactDrawable.drawableToBitmap(drawables[2], smallSize, smallSize);
                mergeBitmaps(combineCanvas, bmp0, bmp1, bmp2);
                break;
            // Any count other than two or three lands here and reads only the first four
            // drawables, so further parties are left out.
            default: //In default case we use 4
                bmp0 = ContactDrawable.drawableToBitmap(drawables[0], smallSize, smallSize);
                bmp1 = ContactDrawable.drawableToBitmap(drawables[1], smallSize, smallSize);
                bmp2 = ContactDrawable.drawableToBitmap(drawables[2], smallSize, smallSize);
                Bitmap bmp3 = ContactDrawable.drawableToBitmap(drawables[3], smallSize, smallSize);
                mergeBitmaps(combineCanvas, bmp0, bmp1, bmp2, bmp3);
                break;
        }
        return combineBmp;
    }

    private void mergeBitmaps(Canvas combineCanvas, Bitmap bmp0, Bitmap bmp1) {
        // In dp, the first tile spans 0–23 and the second 16–39 on both axes, so they overlap in a
        // 7dp square with the second on top.
        drawBitmap(combineCanvas, bmp0, 0, 0);
        drawBitmap(combineCanvas, bmp1, Units.dp(16),  Units.dp(16));
    }

    private void mergeBitmaps(Canvas combineCanvas, Bitmap bmp0, Bitmap bmp1, Bitmap bmp2) {
        // In dp, bmp0 starts at half its 21dp width and spans about 10.5–31.5 across the top; bmp1
        // spans 0–21 across and 18–39 down; bmp2 spans 20–40 across and 19–39 down.
        drawBitmap(combineCanvas, bmp0, bmp0.getWidth()/2, 0);
        drawBitmap(combineCanvas, bmp1, 0,  Units.dp(18));
        drawBitmap(combineCanvas, bmp2, Units.dp(20),  Units.dp(19));
    }
    private void mergeBitmaps(Canvas combineCanvas, Bitmap bmp0, Bitmap bmp1, Bitmap bmp2, Bitmap bmp3) {
        // A 2x2 grid of 20dp tiles whose offsets come from the tile sizes, so the four tiles
        // exactly fill the 40dp square.
        drawBitmap(combineCanvas, bmp0, 0,0);
        drawBitmap(combineCanvas, bmp1, bmp0.getWidth(), 0);
        drawBitmap(combineCanvas, bmp2,  0, bmp2.getHeight());
        drawBitmap(combineCanvas, bmp3,  bmp1.getWidth(), bmp2.getHeight());
    }

    private void drawBitmap(Canvas comboImage, Bitmap bitmap, int left, int top) {
        comboImage.drawBitmap(bitmap, left, top, null);
    }

    private Drawable [] loadImages(EventStream eventStream){
        Drawable [] drawables = new Drawable[eventStream.getStreamPartyCount()];
        for(int i =0; i < eventStream.getStreamPartyCount(); i++){
            StreamParty streamParty = eventStream.getStreamParty(i);
            drawables[i] = getDrawable(streamParty);
        }
        return drawables;
    }

    private Drawable getDrawable(StreamParty streamParty){
        String name;
        Bitmap photo = null;
        if(streamParty.contactId != null)
            photo = DrawableUtil.getContactPhoto(streamParty.contactId);
        RemoteUser remoteUser = streamParty.toRemoteUser();
        // TextUtils.isEmpty is true for null and for an empty string, so a party without a display
        // name is labeled by its transport URI.
        if(TextUtils.isEmpty(remoteUser.getDisplayName()))
            name = remoteUser.getTransportUri();
         else
            name = remoteUser.getDisplayName();
        // Without a photo, a default image is generated from the contact id, the label and the
        // generic URI.
        return photo == null ? ContactDrawable.getDefaultImageForContact(getContext().getResources(), streamParty.contactId, name, streamParty.genericUri) : ContactDrawable.getImageForContact(getContext().getResources(), photo);
    }


}
