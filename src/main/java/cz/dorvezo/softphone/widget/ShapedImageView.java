/*
 * Shows its image either as a plain ImageView or, in circle mode, center-cropped into a circle as
 * wide as the smaller view side, optionally with a colored band over the lower part of the bitmap.
 * Every change of bitmap, shape or size goes through setup, which rebuilds the shader, radius and
 * matrix. Calls made before the constructor finishes are recorded in mSetupPending and replayed.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cz.dorvezo.gui.softphone.R;

public class ShapedImageView extends AppCompatImageView {

	/**
	* A radius of the image
	*/
	private float mDrawableRadius;

	/**
	* Bitmap shader. Used to draw bitmap through our mask.
	*/
	private BitmapShader mBitmapShader;

	/**
	* Temporary buffer used by drawing methods.
	*/
	private final RectF mDrawableRect = new RectF();

	/**
	* Shader matrix
	*/
	private final Matrix mShaderMatrix = new Matrix();

	/**
	* Cache
	*/
	private int mBitmapWidth;
	private int mBitmapHeight;
	private Bitmap mBitmap;
	private final Paint mBitmapPaint = new Paint();
	/**
	* Indicates whether the view has been constructed.
	*/
	private boolean mReady;
	
	/**
	* Indicates that {@link #setup()} was requested before the view was ready.
	*/
	private boolean mSetupPending;

	private Shape mShape = Shape.Rectangle;

    /**
     * When non-null, each bitmap set afterwards gets a band of this color, and it stays until
     * setAvatar passes another value.
     */
    private Integer mColor;

	public Shape getShape() {
		return mShape;
	}

    public void setShape(Shape mShape) {
        this.mShape = mShape;
        setup();
    }

    public enum Shape {
		Circle, Rectangle;
	}

    public ShapedImageView(Context context) {
		this(context, null);
	}

	public ShapedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mReady = true;
		// A bitmap drawable set during super() is applied again now that the view is ready.
		Drawable drawable = getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			setImageBitmap(((BitmapDrawable)drawable).getBitmap());
		}

		if (mSetupPending) {
			setup();
		}
		// init runs last, so its setShape does the final setup with the styled shape; the
		// attribute indexes the enum, with 0 giving Circle and 1 Rectangle.
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SoftphoneIcon);
		setShape(Shape.values()[a.getInt(R.styleable.SoftphoneIcon_shape, 0)]);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShape == Shape.Rectangle)
			super.onDraw(canvas);
		else if (getDrawable() != null) {
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, mDrawableRadius, mBitmapPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Radius and matrix depend on the view size, so they are rebuilt; before layout the size,
		// and so the radius, is zero.
		setup();
	}

    public void setAvatar(Bitmap bm, Integer color) {
        // The color is stored first because setImageBitmap reads it.
        mColor = color;
        setImageBitmap(bm);
    }
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null) {
            if(mColor != null){
                // The band is painted on a mutable copy so the caller's bitmap stays unchanged; on
                // a 100px tall bitmap it covers y from 75.7 to 100.
                mBitmap = bm.copy(bm.getConfig(), true);
                Canvas canvas = new Canvas(mBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(mColor);
                // colored band across the bottom part of the image
                canvas.drawRect(0, (float) (mBitmap.getHeight() *0.757), mBitmap.getWidth(), mBitmap.getHeight(), paint);
            } else {
                mBitmap = bm;
            }
			setup();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// As in the constructor, only a bitmap is taken for the circle.
		if (!(drawable instanceof BitmapDrawable))
			return;
		Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
		if (mColor != null) {
			mBitmap = bm.copy(bm.getConfig(), true);
			Canvas canvas = new Canvas(mBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(mColor);
			// colored band across the bottom part of the image
			canvas.drawRect(0, (float) (mBitmap.getHeight() *0.757), mBitmap.getWidth(), mBitmap.getHeight(), paint);
		} else {
			mBitmap = bm;
		}
		setup();
	}

	private void setup() {
		// Rectangle mode draws through ImageView, so no shader is built and nothing stays pending.
		if (mShape == Shape.Rectangle) {
			mSetupPending = false;
		} else if (!mReady) {
			mSetupPending = true;
		} else if (mBitmap == null) {
			mSetupPending = false;
		} else {
			mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mBitmapPaint.setAntiAlias(true);
			mBitmapPaint.setShader(mBitmapShader);

			mBitmapHeight = mBitmap.getHeight();
			mBitmapWidth = mBitmap.getWidth();

			mDrawableRect.set(0, 0, getWidth(), getHeight());

			mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);

			updateShaderMatrix();
			invalidate();
			
			mSetupPending = false;
		}
	}

	private void updateShaderMatrix() {
		float scale;
		float dx = 0;
		float dy = 0;
		
		mShaderMatrix.set(null);

		// Cross-multiplied aspect check: a relatively wider bitmap is scaled to the view height
		// and centered across, otherwise it is scaled to the width and centered down, covering the
		// view like center-crop. A 200x100 bitmap in a 50x50 view gets scale 0.5 and dx -25.
		if (mBitmapWidth * mDrawableRect.height() > mDrawableRect.width() * mBitmapHeight) {
			scale = mDrawableRect.height() / mBitmapHeight;
			dx = (mDrawableRect.width() - mBitmapWidth * scale) * 0.5f;
		} else {
			scale = mDrawableRect.width() / mBitmapWidth;
			dy = (mDrawableRect.height() - mBitmapHeight * scale) * 0.5f;
		}

		mShaderMatrix.setScale(scale, scale);
		// Offsets are made whole by adding 0.5 and truncating, so -25 becomes -24.
		mShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}

}
