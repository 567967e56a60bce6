/*
 * Lets the user fill in one quick-dial entry and stores it through QuickDialUtil. onCreate loads
 * the entry whose id arrives in the intent and fills the fields from it. When no entry matches, it
 * reserves a fresh id instead. Tapping the photo opens a content picker, and a picked image goes
 * on to CropImageActivity. Save writes the photo as a PNG under the app's files, saves the entry
 * with that path, and ends the screen with RESULT_OK.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.EditText;
import android.widget.ImageView;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.SoftphoneActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the quick-dial entry given by "id", or a new one: its name, number and photo. The photo
 * is picked, then cropped square by CropImageActivity.
 */
public class EditQuickDialActivity extends SoftphoneActivity {

    private static final Log LOG = new Log(EditQuickDialActivity.class);

    /** Extra: the id of the entry to edit. */
    public static final String EXTRA_ID = "id";
    /**
     * The two request codes tell the picker's result apart from the cropper's in onActivityResult.
     */
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CROP = 2;

    /**
     * Set once in onCreate. save uses it for the photo's file name and for the entry, so
     * QuickDialUtil.save replaces an entry with this id instead of adding another.
     */
    private int mId;
    private EditText mName;
    private EditText mNumber;
    private ImageView mPhotoView;
    @Nullable
    private Bitmap mPhoto;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_quick_dial);
        mName = findViewById(R.id.quick_dial_name);
        mNumber = findViewById(R.id.quick_dial_number);
        mPhotoView = findViewById(R.id.quick_dial_photo);
        // Without the extra the id is -1, which nextId (counting from 1) does not hand out, so the
        // screen then starts a new entry.
        final QuickDialUtil.QuickDialItem item = QuickDialUtil.queryById(getIntent().getIntExtra(EXTRA_ID, -1));
        // nextId returns one past the highest id, at least 1; with entries 1 and 4 a new entry
        // gets 5.
        mId = item == null ? QuickDialUtil.nextId() : item.getId();
        if (item != null) {
            mName.setText(item.getName());
            // An entry without a callee shows an empty number field.
            mNumber.setText(item.getCallee() == null ? "" : item.getCallee().get());
            // setPhoto also keeps the decoded bitmap, so saving rewrites the same photo into its
            // file.
            if (item.getPhoto() != null)
                setPhoto(BitmapFactory.decodeFile(item.getPhoto()));
        }
        mPhotoView.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK));
        findViewById(R.id.quick_dial_save).setOnClickListener(view -> save());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a content URI goes on to cropping; cancelled or
        // empty results are dropped here.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null)
            startActivityForResult(new Intent(this, CropImageActivity.class).setData(data.getData()), REQUEST_CROP);
    }

    /**
     * Takes the cropped photo of the entry.
     */
    public void setPhoto(@Nullable Bitmap photo) {
        mPhoto = photo;
        mPhotoView.setImageBitmap(photo);
    }

    private void save() {
        // The photo file is written before the entry so that the entry can carry its path; if
        // writing fails, photo stays null and the entry is saved without one.
        String photo = null;
        if (mPhoto != null) {
            final File file = new File(getFilesDir(), "quickdial_" + mId + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality 100 has no effect on the output.
                mPhoto.compress(Bitmap.CompressFormat.PNG, 100, out);
                photo = file.getPath();
            } catch (IOException x) {
                LOG.error("Failed to store the photo: %s", x);
            }
        }
        // A blank number stores a null callee, and the quick-dial tile does nothing when such an
        // entry is tapped.
        final String number = mNumber.getText().toString().trim();
        QuickDialUtil.save(new QuickDialUtil.QuickDialItem(mId, mName.getText().toString().trim(), null,
                number.isEmpty() ? null : new PeerAddress(number), photo));
        setResult(RESULT_OK);
        finish();
    }
}
