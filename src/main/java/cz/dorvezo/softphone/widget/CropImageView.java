/*
 * A square crop editor: it shows a bitmap under a fixed on-screen square, lets the user drag the
 * image, pinch-zoom it, or drag a corner handle of the square, and cuts the covered region out in
 * getResult. mImageMatrix maps bitmap pixels to the screen, and every gesture edits it with
 * post-operations. mOriginalCropRect is the resting square that the clamps measure against, while
 * mCropRect is the square drawn, which only differs while a corner is dragged. Both matrices are
 * built lazily in onDraw, so initialize must come first, touches are ignored until the first
 * successful draw, and getResult needs that draw to have happened.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Units;

public class CropImageView extends View {

  private static final Log LOG = new Log(CropImageView.class);

  /**
   * Fraction of the canvas width trimmed from every side to get mViewRect; a 1000 px wide canvas
   * loses 50 px on each side.
   */
  private static final float VIEW_INSET_RATIO = 0.05f;
  /**
   * Share of the crop side by which an image edge may enter the square during a drag; a 600 px
   * square allows 100 px.
   */
  private static final float TRANSLATE_TOLERANCE = 1f / 6f;
  /**
   * A dragged corner cannot shrink the square below a quarter of its resting side, e.g. 150 px for
   * a 600 px square.
   */
  private static final float MAX_CROP_RECT_ZOOM = 4f;
  /**
   * The resting square's side is this fraction of mViewRect's width.
   */
  private static final float CROP_SCREEN_RATIO = 0.85f;
  /**
   * Starting size of the square before initCropMatrix scales it; the final side depends only on
   * the view width.
   */
  private static final int CROP_OUTPUT_X = Units.dp(100);
  private static final int CROP_OUTPUT_Y = Units.dp(100);

  /**
   * Bitmap bounds in bitmap pixels; mapping them through mImageMatrix gives mCurrentImageRect, the
   * image's on-screen bounds, which is recomputed before each use.
   */
  private RectF mOriginalImageRect = new RectF();
  private RectF mCurrentImageRect = new RectF();
  /**
   * On-screen square as drawn; shrinks while a corner is dragged inward and is set back to
   * mOriginalCropRect on release.
   */
  private RectF mCropRect = new RectF();
  /**
   * Resting square, set once per matrix build in onDraw; zoom and translate clamp against it.
   */
  private RectF mOriginalCropRect = new RectF();
  /**
   * Candidate square checked by resizeCropRect before it replaces mCropRect.
   */
  private RectF mTestCropRect = new RectF();
  /**
   * Last canvas size, kept to detect a size change between draws.
   */
  private RectF mCanvasRect = new RectF();
  private RectF mViewRect = new RectF();

  private Paint mBitmapPaint = new Paint();
  private Paint mCropRectPaint = new Paint();
  private Paint mShadowPaint = new Paint();
  private Bitmap mBitmap;
  private int mRotation = 0;
  /**
   * Applied when the image matrix is (re)built, so reset restores this rotation, not the
   * accumulated one.
   */
  private int mInitialRotation = 0;

  /**
   * Null until onDraw builds it, and again after reset or a failed build; onTouchEvent ignores
   * input while it is null.
   */
  private Matrix mImageMatrix = null;
  private Matrix mImageMatrixInverse = new Matrix();
  /**
   * Built together with mImageMatrix; a null value in either triggers a rebuild of both on the
   * next draw.
   */
  private Matrix mCropMatrix = null;

  /**
   * Last pointer position, so each move applies only the change since the previous event.
   */
  private float mPrevX = 0;
  private float mPrevY = 0;
  /**
   * Finger distance when the pinch began.
   */
  private float mTouchDistance;
  /**
   * One of the CORNER_ constants, or -1 from getCropCorner; selects which two edges move during
   * resize and the clamps.
   */
  private int mCorner = CORNER_TR;

  private static final int CORNER_TL = 0;
  private static final int CORNER_TR = 1;
  private static final int CORNER_BL = 2;
  private static final int CORNER_BR = 3;
  /**
   * Gesture in progress; the grid is drawn whenever it is not NONE.
   */
  private Mode mState = Mode.NONE;
  private Drawable mCropIndicator;
  /**
   * Side of each corner handle in px, also used as the touch tolerance around each corner.
   */
  private int mIndicatorSize;
  /**
   * Pinch scale already applied since the pinch began, so each move zooms only by the change.
   */
  private float mScale;

  /**
   * NONE is idle, MOVE drags the image, CORNER resizes the square, ZOOM is a two-finger pinch.
   */
  private enum Mode {
    NONE,
    MOVE,
    CORNER,
    ZOOM,
  }

  /**
   * Every constructor calls setup so the paints and handle drawable exist before the first draw.
   */
  public CropImageView(Context context) {
    super(context);
    setup();
  }

  public CropImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public CropImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup();
  }

  /**
   * Clearing both matrices makes the next onDraw rebuild the square and the image placement from
   * mInitialRotation, discarding all drags, zooms and rotations.
   */
  public void reset() {
    mImageMatrix = null;
    mCropMatrix = null;
    invalidate();
  }

  /**
   * Loads the handle drawable and size from resources and sets up a 6 px white stroke for the
   * frame and grid, filtered bitmap drawing, and a translucent black fill for the area outside the
   * square.
   */
  private void setup() {
    mCropIndicator = AndroidUtil.getDrawable(R.drawable.camera_crop);
    mIndicatorSize = AndroidUtil.getDimension(R.dimen.crop_indicator_size);

    mCropRectPaint.setStyle(Paint.Style.STROKE);
    mCropRectPaint.setColor(Color.WHITE);
    mCropRectPaint.setStrokeWidth(6f);
    mBitmapPaint.setAntiAlias(true);
    mBitmapPaint.setFilterBitmap(true);

    mShadowPaint.setStyle(Paint.Style.FILL);
    mShadowPaint.setColor(0x88000000);
  }

  /**
   * Does not clear the matrices; if a layout was already built, call reset so the new bitmap is
   * placed again.
   */
  public void initialize(Bitmap image, int rotation) {
    mBitmap = image;
    mOriginalImageRect.set(0, 0, image.getWidth(), image.getHeight());
    mCurrentImageRect.set(mOriginalImageRect);
    mInitialRotation = rotation;
    mRotation = rotation;
    invalidate();
  }

  /**
   * Always returns true so the view keeps receiving the rest of the gesture.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();

    if (mImageMatrix == null || mImageMatrixInverse == null) {
      return true;
    }

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // A new down while a gesture is still marked active is ignored.
        if (mState != Mode.NONE) {
          break;
        }

        mPrevX = event.getX();
        mPrevY = event.getY();

        // A touch within mIndicatorSize of a corner starts a resize; any other touch, even outside
        // the square, starts a drag.
        mCorner = getCropCorner(event.getX(), event.getY());
        if (mCorner != -1) {
          mState = Mode.CORNER;
          break;
        }

        mState = Mode.MOVE;
        break;

      case MotionEvent.ACTION_POINTER_DOWN:
        // Pinch zoom
        mState = Mode.ZOOM;
        mTouchDistance = getDistance(event);
        mScale = 1f;
        break;

      case MotionEvent.ACTION_UP:

        // During a drag translate lets edges sit up to a sixth inside the square; fixTranslation
        // pulls them out so the image covers it fully.
        if (mState == Mode.MOVE) {
          fixTranslation();
          invalidate();
        } else if (mState == Mode.CORNER) {
          // The shrunk square's content is zoomed to fill the resting square: scale is resting
          // side over current side, e.g. 600/300 = 2. For the top-left corner moved in 300 px, the
          // dif values are (-150, -150): scaling by 2 about the shrunk centre puts its left edge
          // 150 px right of the resting edge, and the shift brings it back, subject to translate's
          // clamping.
          if (mCropRect.width() < mOriginalCropRect.width()) {
            float scale = 1f / (mCropRect.width() / mOriginalCropRect.width());
            float difX = 0f;
            float difY = 0f;
            switch (mCorner) {
              case CORNER_TL:
                difX = difY = (mOriginalCropRect.left - mCropRect.left) / 2f;
                break;
              case CORNER_TR:
                difX = (mOriginalCropRect.right - mCropRect.right) / 2f;
                difY = -difX;
                break;
              case CORNER_BL:
                difX = (mOriginalCropRect.left - mCropRect.left) / 2f;
                difY = -difX;
                break;
              case CORNER_BR:
                difX = difY = (mOriginalCropRect.right - mCropRect.right) / 2f;
                break;
            }
            mImageMatrix.postScale(scale, scale, mCropRect.centerX(), mCropRect.centerY());
            translate(difX, difY);
          }
          // With the square back at rest, the check moves the last dragged corner inward if the
          // image no longer covers it, so the square can end smaller than at rest.
          mCropRect.set(mOriginalCropRect);
          checkCropRectOutOfBounds();

          invalidate();
        }
        mState = Mode.NONE;
        break;
      // Lifting one of two fingers ends the gesture; the finger left down does nothing until a
      // fresh down.
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        mState = Mode.NONE;
        break;
      case MotionEvent.ACTION_MOVE:
        if (mState == Mode.MOVE) {
          float diffX = x - mPrevX;
          float diffY = y - mPrevY;

          // translate may shorten or drop the shift, but mPrev still advances to the finger.
          translate(diffX, diffY);
          mPrevX = x;
          mPrevY = y;
          invalidate();
          break;
        }

        if (mState == Mode.ZOOM) {
          float currentDistance = getDistance(event);
          // Scale is measured from the pinch start and divided by what was already applied:
          // distances 200, 300, 360 give 1.5 then 1.2, totalling 1.8.
          float scale = currentDistance / mTouchDistance;
          float relativeScale = scale / mScale;

          PointF eventCenter = new PointF();
          getEventCenter(eventCenter, event);
          zoom(relativeScale, eventCenter);

          mScale = scale;
          break;
        }

        if (mState == Mode.CORNER) {
          float diffX = x - mPrevX;
          float diffY = y - mPrevY;

          // resizeCropRect keeps the square square and may refuse the step; dragging outward past
          // the resting size is turned into a zoom-out below.
          resizeCropRect(diffX, diffY);
          if (mCropRect.width() > mOriginalCropRect.width()) {
            float centerX = mCropRect.centerX();
            float centerY = mCropRect.centerY();
            switch (mCorner) {
              case CORNER_TL:
                centerX = mCropRect.right;
                centerY = mCropRect.bottom;
                break;
              case CORNER_TR:
                centerX = mCropRect.left;
                centerY = mCropRect.bottom;
                break;
              case CORNER_BL:
                centerX = mCropRect.right;
                centerY = mCropRect.top;
                break;
              case CORNER_BR:
                centerX = mCropRect.left;
                centerY = mCropRect.top;
                break;
            }
            // Zooms by resting side over current side, e.g. 600/660, about the corner opposite the
            // dragged one, which stays fixed on screen.
            zoom(mOriginalCropRect.width() / mCropRect.width(), new PointF(centerX, centerY));
            // The square goes back to its size at the anchored corner, so the next move zooms
            // only by its own change.
            mCropRect.set(mOriginalCropRect);
          }

          invalidate();
          mPrevX = x;
          mPrevY = y;
        }
        break;
    }

    // Every handled event requests a redraw, whichever branch ran.
    invalidate();
    return true;
  }

  /**
   * Makes sure that the crop square stays inside of the image. If the image is not zoomed enough to fit, the dragged corner moves towards the center
   *
   */
  private void checkCropRectOutOfBounds() {

    // Current on-screen image bounds, after any zoom applied on release.
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    // Only one overflow is tested per corner, the vertical one first; delta moves both edges of
    // the dragged corner by the same amount so the square stays square, e.g. image top at 120 and
    // square top at 100 moves top and left inward by 20.
    float delta = 0f;
    switch (mCorner) {
      case CORNER_TL:
        if (mCropRect.top < mCurrentImageRect.top) {
          delta = mCurrentImageRect.top - mCropRect.top;
        } else if (mCropRect.left < mCurrentImageRect.left) {
          delta = mCurrentImageRect.left - mCropRect.left;
        }

        mCropRect.top += delta;
        mCropRect.left += delta;
        break;
      case CORNER_TR:
        if (mCropRect.top < mCurrentImageRect.top) {
          delta = mCurrentImageRect.top - mCropRect.top;
        } else if (mCropRect.right > mCurrentImageRect.right) {
          delta = mCropRect.right - mCurrentImageRect.right;
        }

        mCropRect.top += delta;
        mCropRect.right -= delta;
        break;
      case CORNER_BL:
        if (mCropRect.bottom > mCurrentImageRect.bottom) {
          delta = mCurrentImageRect.bottom - mCropRect.bottom;
        } else if (mCropRect.left < mCurrentImageRect.left) {
          delta = mCropRect.left - mCurrentImageRect.left;
        }

        mCropRect.bottom += delta;
        mCropRect.left -= delta;

        break;
      case CORNER_BR:
        if (mCropRect.bottom > mCurrentImageRect.bottom) {
          delta = mCurrentImageRect.bottom - mCropRect.bottom;
        } else if (mCropRect.right > mCurrentImageRect.right) {
          delta = mCurrentImageRect.right - mCropRect.right;
        }
        mCropRect.bottom += delta;
        mCropRect.right += delta;
        break;
    }
  }

  /**
   * Zoom the image around the point
   * Makes sure that the image stays in the crop square area and can't be smaller than it
   * @param scale scale amount relative to the current scale
   * @param eventCenter point where the zoom is performed
   */
  private void zoom(float scale, PointF eventCenter) {
    Matrix m = new Matrix();
    float[] values = new float[9];
    mImageMatrix.getValues(values);
    m.set(mImageMatrix);
    m.postScale(scale, scale, eventCenter.x, eventCenter.y);
    // Bounds before the zoom, used to decide whether a zoom-out is allowed at all.
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    // A zoom-out is refused once either image side already equals the square's side, comparing
    // ceilings so sub-pixel differences count as equal.
    if (scale < 1f
      && (Math.ceil(mCurrentImageRect.height()) == Math.ceil(mOriginalCropRect.height())
        || Math.ceil(mCurrentImageRect.width()) == Math.ceil(mOriginalCropRect.width()))) {
      // Image is too small, ignore the zoom
      return;
    }

    // Apply zoom
    mImageMatrix.postScale(scale, scale, eventCenter.x, eventCenter.y);

    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);
    // After a zoom-out the larger of the two rescale ratios is applied so both sides cover the
    // square again, e.g. height 500 against a 600 square gives 1.2.
    if (scale < 1f) {
      // Image is no longer zoomed enough, fix it
      float rescaleX = 1f;
      float rescaleY = 1f;
      if (mCurrentImageRect.height() < mOriginalCropRect.height()) {
        // Prevent scaling down the image to be smaller than crop square
        rescaleY = mOriginalCropRect.height() / mCurrentImageRect.height();
      }
      if (mCurrentImageRect.width() < mOriginalCropRect.width()) {
        // Prevent scaling down the image to be smaller than crop square
        rescaleX = mOriginalCropRect.width() / mCurrentImageRect.width();
      }

      float rescale = rescaleX > rescaleY ? rescaleX : rescaleY;
      if (rescale != 1f) {
        // No pivot is given, so this scales about the view origin and moves the image; the shift
        // below puts it back over the square.
        mImageMatrix.postScale(rescale, rescale);
        mCurrentImageRect.set(mOriginalImageRect);
        mImageMatrix.mapRect(mCurrentImageRect);
      }
    }

    // Shifts so no image edge lies inside the resting square; per axis only one side is tested.
    float dx = 0f;
    float dy = 0f;
    if (mCurrentImageRect.left > mOriginalCropRect.left) {
      dx = mOriginalCropRect.left - mCurrentImageRect.left;
    } else if (mCurrentImageRect.right < mOriginalCropRect.right) {
      dx = mOriginalCropRect.right - mCurrentImageRect.right;
    }
    if (mCurrentImageRect.top > mOriginalCropRect.top) {
      dy = mOriginalCropRect.top - mCurrentImageRect.top;
    } else if (mCurrentImageRect.bottom < mOriginalCropRect.bottom) {
      dy = mOriginalCropRect.bottom - mCurrentImageRect.bottom;
    }

    if (dx != 0f || dy != 0f) {
      mImageMatrix.postTranslate(dx, dy);
    }
  }

  /**
   * Translate the image but keep it in the crop square area.
   * @param dx delta X in px
   * @param dy delta Y in px
   */
  private void translate(float dx, float dy) {
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    // With a 600 px square each threshold is 100 px.
    float widthTreshold = mOriginalCropRect.width() * TRANSLATE_TOLERANCE;
    float heightTreshold = mOriginalCropRect.height() * TRANSLATE_TOLERANCE;

    // A move that would push the left edge more than the threshold inside the square is dropped if
    // the edge is already at that limit, otherwise shortened to reach it: left edge 80 px inside,
    // dx 50, limit 100 gives dx 20. The right, top and bottom tests follow the same pattern.
    if (mCurrentImageRect.left + dx > mOriginalCropRect.left + widthTreshold) {
      if (mCurrentImageRect.left >= Math.ceil(mOriginalCropRect.left + widthTreshold)) {
        dx = 0;
      } else {
        dx = (mOriginalCropRect.left + widthTreshold) - mCurrentImageRect.left;
      }
    } else if (mCurrentImageRect.right + dx < mOriginalCropRect.right - widthTreshold) {
      if (mCurrentImageRect.right >= Math.floor(mOriginalCropRect.right - widthTreshold)) {
        dx = 0;
      } else {
        dx = mCurrentImageRect.right - (mOriginalCropRect.right - widthTreshold);
      }
    }

    if (mCurrentImageRect.top + dy > mOriginalCropRect.top + heightTreshold) {
      if (mCurrentImageRect.top >= Math.ceil(mOriginalCropRect.top + heightTreshold)) {
        dy = 0;
      } else {
        dy = mOriginalCropRect.top + heightTreshold - mCurrentImageRect.top;
      }
    } else if (mCurrentImageRect.bottom + dy < mOriginalCropRect.bottom - heightTreshold) {
      if (mCurrentImageRect.bottom >= Math.floor(mOriginalCropRect.bottom - heightTreshold)) {
        dy = 0;
      } else {
        dy = mCurrentImageRect.bottom - (mOriginalCropRect.bottom - heightTreshold);
      }
    }

    mImageMatrix.postTranslate(dx, dy);
  }

  /**
   * Translate the image to keep it inside of crop square
   * Ideally, run this after User moved image by it's dragging
   */
  private void fixTranslation() {
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    float dx = 0f;
    float dy = 0f;
    // Measures against mCropRect, not the resting square; a left edge 40 px inside the square
    // gives dx -40, and only one side per axis is tested.
    if (mCurrentImageRect.left > mCropRect.left) {
      dx = mCropRect.left - mCurrentImageRect.left;
    } else if (mCurrentImageRect.right < mCropRect.right) {
      dx = mCropRect.right - mCurrentImageRect.right;
    }
    if (mCurrentImageRect.top > mCropRect.top) {
      dy = mCropRect.top - mCurrentImageRect.top;
    } else if (mCurrentImageRect.bottom < mCropRect.bottom) {
      dy = mCropRect.bottom - mCurrentImageRect.bottom;
    }

    mImageMatrix.postTranslate(dx, dy);
  }

  /**
   * Rotate the image
   * @param rotation rotation in degrees
   */
  public void rotate(int rotation) {
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    // Rotates about the square's centre so the part under the square stays centred; the crop rects
    // are not changed here.
    mImageMatrix.postRotate(rotation, mCropRect.centerX(), mCropRect.centerY());
    mRotation += rotation;

    invalidate();
  }

  /**
   * Uses pointer indexes 0 and 1, so it is only called while two fingers are down.
   */
  private float getDistance(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  private void getEventCenter(PointF point, MotionEvent event) {
    // The midpoint of the two fingers where they are now.
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2f, y / 2f);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Nothing is drawn until initialize has supplied a bitmap.
    if (mBitmap == null) return;

    // A change of width or height recomputes the rects. The inset uses the width for both axes.
    if (mCanvasRect.width() != canvas.getWidth() || mCanvasRect.height() != canvas.getHeight()) {
      mCanvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
      mViewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
      mViewRect.inset(canvas.getWidth() * VIEW_INSET_RATIO, canvas.getWidth() * VIEW_INSET_RATIO);
    }

    // Runs on the first draw and after reset or a failed build.
    if (null == mImageMatrix || null == mCropMatrix) {
      // The square is built at its output size, then mapped by the crop matrix to its centred
      // screen size.
      mCropRect.set(0, 0, CROP_OUTPUT_X, CROP_OUTPUT_Y);
      mCropMatrix = new Matrix();
      mCropMatrix.reset();
      // On failure mImageMatrix stays null, so touches stay ignored and the next draw tries again.
      if (!initCropMatrix(mCropMatrix, mCropRect, mViewRect)) {
        LOG.error("Failed to initialize crop matrix");
        mImageMatrix = null;
        return;
      }

      mCropMatrix.mapRect(mCropRect);
      mOriginalCropRect.set(mCropRect);

      mImageMatrix = new Matrix();
      mImageMatrix.reset();
      if (!initImageMatrix(mImageMatrix, mOriginalImageRect, mViewRect, mCropRect, mInitialRotation)) {
        LOG.error("Failed to initialize image matrix");
        mImageMatrix = null;
        return;
      }
    }

    // The shadow covers only the area outside the square, and the handles are drawn last so they
    // sit on top.
    canvas.drawBitmap(mBitmap, mImageMatrix, mBitmapPaint);
    canvas.drawRect(mCropRect, mCropRectPaint);
    drawShadow(canvas);
    if (mState != Mode.NONE) {
      drawGrid(canvas);
    }
    drawIndicators(canvas);
  }

  /**
   * Rotates the bitmap bounds to learn their size, then picks the larger of square side over
   * rotated width and over rotated height so the shorter side equals the square: a 3000x4000
   * rotated result with a 765 square scales by 0.255 to 765x1020. The result is then centred in
   * screen, and true is returned only if postScale and postTranslate both succeed.
   */
  public boolean initImageMatrix(Matrix imageMatrix, RectF image, RectF screen, RectF crop, int rotation) {
    RectF rotatedImageRect = new RectF();
    imageMatrix.setRotate(rotation);
    imageMatrix.mapRect(rotatedImageRect, image);

    // For rotations where the rotated bounds begin at a negative x or y, this shifts the image
    // back to 0 before it is scaled.
    float offsetDx = Math.abs(rotatedImageRect.left);
    float offsetDy = Math.abs(rotatedImageRect.top);

    float scale = Math.max(crop.width() / rotatedImageRect.width(), crop.width() / rotatedImageRect.height());
    float dx = screen.left + (screen.width() - rotatedImageRect.width() * scale) * 0.5f;
    float dy = screen.top + (screen.height() - rotatedImageRect.height() * scale) * 0.5f;

    imageMatrix.setRotate(rotation);
    imageMatrix.postTranslate(offsetDx, offsetDy);
    boolean ps = imageMatrix.postScale(scale, scale);
    boolean pt = imageMatrix.postTranslate(dx, dy);
    return ps && pt;
  }

  /**
   * Scales the square so its side is CROP_SCREEN_RATIO of the screen width and centres it, using
   * the width for both axes because the rect is square; a 900 px wide screen at left 50 gives side
   * 765 and left 117.5.
   */
  public boolean initCropMatrix(Matrix cropMatrix, RectF crop, RectF screen) {
    float scale = CROP_SCREEN_RATIO * screen.width() / crop.width();
    float dx = screen.left + (screen.width() - crop.width() * scale) * 0.5f;
    float dy = screen.top + (screen.height() - crop.width() * scale) * 0.5f;

    cropMatrix.setScale(scale, scale);
    return cropMatrix.postTranslate(dx, dy);
  }

  /**
   * Maps the square back into bitmap pixels through the inverse matrix; edges are rounded up and
   * sizes down, and an overflow on the right or bottom shifts the region back, e.g. left 3500.4
   * width 500.7 in a 4000 px bitmap becomes left 3501 width 500, then left 3500. createBitmap also
   * applies mImageMatrix with filtering to the cut region.
   */
  public Bitmap getResult() {
    mCurrentImageRect.set(mOriginalImageRect);
    mImageMatrix.mapRect(mCurrentImageRect);

    Matrix m = new Matrix();

    mImageMatrix.invert(m);

    RectF crop = new RectF(mCropRect);
    m.mapRect(crop);

    // various roundings to make sure the image is not out of bounds
    int top = (int) Math.ceil(crop.top);
    int left = (int) Math.ceil(crop.left);
    int width = (int) Math.floor(crop.width());
    int height = (int) Math.floor(crop.height());
    if (left + width > mBitmap.getWidth()) {
      left = mBitmap.getWidth() - width;
    }
    if (top + height > mBitmap.getHeight()) {
      top = mBitmap.getHeight() - height;
    }

    return Bitmap.createBitmap(mBitmap, left, top, width, height, mImageMatrix, true);
  }

  /**
   * Four strips cover everything outside the square without overlap: full-height left strip, top
   * strip to its right, right strip below it, and the strip under the square.
   */
  public void drawShadow(Canvas canvas) {
    canvas.drawRect(0, 0, mCropRect.left, canvas.getHeight(), mShadowPaint);
    canvas.drawRect(mCropRect.left, 0, canvas.getWidth(), mCropRect.top, mShadowPaint);
    canvas.drawRect(mCropRect.right, mCropRect.top, canvas.getWidth(), canvas.getHeight(), mShadowPaint);
    canvas.drawRect(mCropRect.left, mCropRect.bottom, mCropRect.right, canvas.getHeight(), mShadowPaint);
  }

  /**
   * Lines at one and two thirds of the square, drawn with the frame's paint.
   */
  public void drawGrid(Canvas canvas) {
    float height = mCropRect.height();
    float width = mCropRect.width();
    float lineX1 = mCropRect.left + width * (1f / 3f);
    float lineX2 = mCropRect.left + width * (2f / 3f);
    float lineY1 = mCropRect.top + height * (1f / 3f);
    float lineY2 = mCropRect.top + height * (2f / 3f);

    canvas.drawLine(mCropRect.left, lineY1, mCropRect.right, lineY1, mCropRectPaint);
    canvas.drawLine(mCropRect.left, lineY2, mCropRect.right, lineY2, mCropRectPaint);
    canvas.drawLine(lineX1, mCropRect.top, lineX1, mCropRect.bottom, mCropRectPaint);
    canvas.drawLine(lineX2, mCropRect.top, lineX2, mCropRect.bottom, mCropRectPaint);
  }

  public void drawIndicators(Canvas canvas) {
    drawIndicator(canvas, mCropRect.left, mCropRect.top);
    drawIndicator(canvas, mCropRect.right, mCropRect.top);
    drawIndicator(canvas, mCropRect.left, mCropRect.bottom);
    drawIndicator(canvas, mCropRect.right, mCropRect.bottom);
  }

  /**
   * The centre is truncated to int before half the size is subtracted: size 48 and centre 100.7
   * give left 76.
   */
  public void drawIndicator(Canvas canvas, float centerX, float centerY) {
    int left = (int) centerX - mIndicatorSize / 2;
    int top = (int) centerY - mIndicatorSize / 2;

    mCropIndicator.setBounds(left, top, mIndicatorSize + left, mIndicatorSize + top);
    mCropIndicator.draw(canvas);
  }

  /**
   * Each corner owns a square of side twice mIndicatorSize around it; they are tested top-left,
   * bottom-left, top-right, bottom-right, so where zones overlap on a small square the earlier
   * wins, and -1 means none.
   */
  public int getCropCorner(float x, float y) {
    RectF cornerRect = new RectF();
    float touchTolerance = mIndicatorSize;

    cornerRect.set(mCropRect.left - touchTolerance, mCropRect.top - touchTolerance, mCropRect.left + touchTolerance, mCropRect.top + touchTolerance);
    if (cornerRect.contains(x, y)) {
      return CORNER_TL;
    }

    cornerRect.set(mCropRect.left - touchTolerance, mCropRect.bottom - touchTolerance, mCropRect.left + touchTolerance, mCropRect.bottom + touchTolerance);
    if (cornerRect.contains(x, y)) {
      return CORNER_BL;
    }

    cornerRect.set(mCropRect.right - touchTolerance, mCropRect.top - touchTolerance, mCropRect.right + touchTolerance, mCropRect.top + touchTolerance);
    if (cornerRect.contains(x, y)) {
      return CORNER_TR;
    }

    cornerRect.set(mCropRect.right - touchTolerance, mCropRect.bottom - touchTolerance, mCropRect.right + touchTolerance, mCropRect.bottom + touchTolerance);
    if (cornerRect.contains(x, y)) {
      return CORNER_BR;
    }

    return -1;
  }

  /**
   * Resize the crop square
   * @param x Delta x
   * @param y Delta y
   */
  private void resizeCropRect(float x, float y) {
    mTestCropRect.set(mCropRect);
    switch (mCorner) {
      case CORNER_TL: {
        // The larger inward component moves both edges, keeping the square: a top-left move of
        // (+10, -4) shrinks by 10, while a negative delta grows it.
        float delta = Math.max(x, y);
        mTestCropRect.top += delta;
        mTestCropRect.left += delta;
        break;
      }
      case CORNER_TR: {
        float delta = Math.max(-x, y);
        mTestCropRect.top += delta;
        mTestCropRect.right -= delta;
        break;
      }
      case CORNER_BL: {
        float delta = Math.max(x, -y);
        mTestCropRect.bottom -= delta;
        mTestCropRect.left += delta;
        break;
      }
      case CORNER_BR: {
        float delta = Math.max(-x, -y);
        mTestCropRect.bottom -= delta;
        mTestCropRect.right -= delta;
        break;
      }
    }

    // A step below the minimum side is dropped whole, not clamped to the limit.
    if (mTestCropRect.width() < mOriginalCropRect.width() / MAX_CROP_RECT_ZOOM || mTestCropRect.height() < mOriginalCropRect.height() / MAX_CROP_RECT_ZOOM) {
      return;
    }

    mCropRect.set(mTestCropRect);
  }
}
