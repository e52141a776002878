/*
 * Loads the image named by the intent's data URI and lets the user drag a square or circular crop
 * zone over it, resizing it with a corner handle. On OK, it cuts that area out of the bitmap,
 * optionally scales it to a requested width, and writes it as JPEG to the file URI passed in
 * EXTRA_OUTPUT. onCreate checks the extras, decodes the image and picks the overlay. The first
 * window focus, which comes after layout, measures the image view and derives the scale and the
 * blank margins; screen positions are mapped back to bitmap pixels with these values. The touch
 * listeners call moveCropZone and resizeCropZone, which keep the zone inside the image and move
 * the handle with it.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Allow choosing a zone in a photo to resize it.
 * 
 */
public class ImageCroppingActivity extends Activity {

    /**
     * Prefix for every log message; LOG_TAG below is the tag they are logged under.
     */
    private static final String TAG = ImageCroppingActivity.class.getSimpleName() + " - ";

    private static final String LOG_TAG = "PHONEBACKUP";

    /**
     * Border width in dip; the OK handler multiplies it by the density and insets the extracted
     * area by two strokes on each side, so the border itself is not extracted.
     */
    public final static int STROKE_WIDTH = 3;

    public final static String EXTRA_OUTPUT = "EXTRA_OUTPUT";
    /**
     * Optional int extra giving the output width in pixels; absent means -1, which keeps the crop
     * at bitmap resolution.
     */
    public final static String EXTRA_RESIZE_WIDTH = "EXTRA_RESIZE_WIDTH";
    /**
     * Optional boolean extra; true shows the circular overlay instead of the square one, though
     * the saved crop is still rectangular.
     */
    public final static String EXTRA_CIRCLE = "EXTRA_CIRCLE";
    /**
     * We return this code in case we couldn't extract the result because of a memory shortage.
     */
    public static final int RESULT_MEMORY_ISSUE = 2;

    // UI
    private ViewGroup mParent;
    private ImageView mImage;
    private View mCropZone;
    /**
     * Drag handle drawn over the crop zone's lower-right area; dragging it resizes the zone.
     */
    private ImageView mHandle;
    private Uri mOutputUri;

    // Layout params
    private FrameLayout.LayoutParams mCropZoneLayoutParams;
    /**
     * These are the views' own layout params, mutated in place and re-applied with
     * setLayoutParams.
     */
    private FrameLayout.LayoutParams mHandleLayoutParams;
    /**
     * Screen density, used to turn dip values (default zone size, stroke width) into pixels.
     */
    private float mDensity;
    /**
     * Intrinsic width of the handle drawable; half of it is subtracted so the handle's centre sits
     * on the target point.
     */
    private int mHandleWidth;

    // Image data
    private int mBitmapWidth;
    /**
     * Size of the decoded bitmap in bitmap pixels.
     */
    private int mBitmapHeight;
    /**
     * Size of the image view in screen pixels; zero until initImageValues runs after layout.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Empty bands above and left of the displayed bitmap when it is letterboxed in the view; the
     * crop zone is kept out of them.
     */
    private int mTopMargin;
    private int mLeftMargin;
    /**
     * Screen pixels per bitmap pixel; crop coordinates are divided by it to get bitmap
     * coordinates.
     */
    private double mScaleFactor;
    private double mDrawableRatio;
    private double mImageRatio;
    private int mResizeWidth;
    private boolean mCircle;
    /**
     * True until the first window focus has run the size-dependent setup.
     */
    private boolean mFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loading default layout.
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_cropping);

        mFirstTime = true;

        mParent = (ViewGroup)this.findViewById(R.id.cropping_parent);
        mDensity = this.getResources().getDisplayMetrics().density;

        Intent intent = this.getIntent();
        Uri inputeUri = intent.getData();
        if (inputeUri == null) {
            // A missing data URI crashes the activity instead of returning a result.
            throw new IllegalArgumentException("data must be set");
        }

        mOutputUri = intent.getParcelableExtra(EXTRA_OUTPUT);
        if (mOutputUri == null) {
            throw new IllegalArgumentException("EXTRA_OUTPUT must be set");
        }
        // The output is later opened through File(getPath()), so only the file scheme works.
        if (!"file".equals(mOutputUri.getScheme())) {
            throw new IllegalArgumentException("EXTRA_OUTPUT must be a file:// uri");
        }

        mImage = (ImageView)this.findViewById(R.id.cropping_image);

        // Reading the file: in data.
        Bitmap bitmap;
        try {
            bitmap = ImageTools.retryDecodeUri(this.getContentResolver(), inputeUri);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, TAG + "Cannot open file", e);
            // An unopenable input becomes an IllegalArgumentException; a decodable file that holds
            // no image instead finishes quietly with the default RESULT_CANCELED.
            throw new IllegalArgumentException("data");
        }
        if (bitmap == null) {
            // Invalid file: quit.
            Log.d(LOG_TAG, TAG + "File doesn't contain photo");
            this.finish();
            return;
        }

        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mBitmapWidth=" + mBitmapWidth);
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mBitmapHeight=" + mBitmapHeight);

        mImage.setImageBitmap(bitmap);

        mResizeWidth = intent.getIntExtra(EXTRA_RESIZE_WIDTH, -1);
        mCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false);

        // mCircle must already be read, since it selects which overlay becomes mCropZone.
        initCropZoneAndHandle();

        Button buttonOk = (Button)this.findViewById(R.id.cropping_ok);
        buttonOk.setOnClickListener(mButtonOkOnClickListener);
        Button buttonCancel = (Button)this.findViewById(R.id.cropping_cancel);
        buttonCancel.setOnClickListener(mButtonCancelOnClickListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View sizes are still zero in onCreate; the first focus change comes after layout, and
        // the flag stops later focus changes from resetting the user's zone.
        if (mFirstTime) {
            this.initImageValues();

            // Default dimension: 100 dip.
            int newWidth = (int)(100 * mDensity);
            // The zone is resized before it is moved, so the clamping in moveCropZone uses the new
            // width and height.
            resizeCropZone(newWidth, newWidth);
            moveCropZone((mImageWidth - newWidth) / 2, (mImageHeight - newWidth) / 2);

            mFirstTime = false;
        }
    }

    private void initCropZoneAndHandle() {
        // Crop zone initialisation.
        if (mCircle) {
            mCropZone = this.findViewById(R.id.cropping_circle);
            // Both overlays exist in the layout; the unused one is hidden with GONE.
            this.findViewById(R.id.cropping_square).setVisibility(View.GONE);
        } else {
            mCropZone = this.findViewById(R.id.cropping_square);
            this.findViewById(R.id.cropping_circle).setVisibility(View.GONE);
        }

        // The cast requires the overlay to sit in a FrameLayout, whose margins position it.
        mCropZoneLayoutParams = (FrameLayout.LayoutParams)mCropZone.getLayoutParams();
        mCropZone.setOnTouchListener(this.mCropZoneOnTouchListener);

        // Handle initialisation.
        mHandle = (ImageView)this.findViewById(R.id.cropping_handle);
        mHandleLayoutParams = (FrameLayout.LayoutParams)mHandle.getLayoutParams();
        Drawable dw = mHandle.getDrawable();
        mHandleWidth = dw.getIntrinsicWidth();
        mHandle.setOnTouchListener(mHandleOnTouchListener);
    }

    private void initImageValues() {
        // Various init values.
        mImageWidth = mImage.getWidth();
        mImageHeight = mImage.getHeight();
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mImageWidth=" + mImageWidth);
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mImageHeight=" + mImageHeight);
        // Assumes the bitmap is scaled to fit the view and centred. If the bitmap is
        // proportionally taller than the view, height limits the scale and the spare width is
        // split left and right. Otherwise width limits it: a 1000x500 bitmap in a 400x400 view
        // gives scale 0.4, mLeftMargin 0 and mTopMargin (400 - 200) / 2 = 100.
        mDrawableRatio = (double)mBitmapWidth / mBitmapHeight;
        mImageRatio = (double)mImageWidth / mImageHeight;
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "drawableRatio=" + mDrawableRatio);
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "imageRatio=" + mImageRatio);
        if (mDrawableRatio < mImageRatio) {
            mScaleFactor = (double)mImageHeight / mBitmapHeight;
            mTopMargin = 0;
            mLeftMargin = (int)((mImageWidth - mScaleFactor * mBitmapWidth) / 2);
        } else {
            mScaleFactor = (double)mImageWidth / mBitmapWidth;
            mLeftMargin = 0;
            mTopMargin = (int)((mImageHeight - mScaleFactor * mBitmapHeight) / 2);
        }
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mScaleFactor=" + mScaleFactor);
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mTopMargin=" + mTopMargin);
        if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mLeftMargin=" + mLeftMargin);
    }

    /**
     * Clamps the requested top-left so the zone stays within the image area: at least the margins,
     * and its far edge one pixel short of the opposite margin. With parent width 400, no left
     * margin and zone width 200, a request of 250 becomes 199.
     */
    void moveCropZone(int newLeftMargin, int newTopMargin) {
        int x = newLeftMargin;
        int y = newTopMargin;
        if (x < mLeftMargin) {
            x = mLeftMargin;
        }
        if (y < mTopMargin) {
            y = mTopMargin;
        }
        if (newLeftMargin >= mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width) {
            x = mParent.getWidth() - mLeftMargin - mCropZoneLayoutParams.width - 1;
        }
        if (newTopMargin >= mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height) {
            y = mParent.getHeight() - mTopMargin - mCropZoneLayoutParams.height - 1;
        }

        mCropZoneLayoutParams.leftMargin = x;
        mCropZoneLayoutParams.topMargin = y;
        mCropZone.setLayoutParams(mCropZoneLayoutParams);

        this.updateHandlePosition();
    }

    /**
     * Applies the new size only if the lower-right corner stays strictly inside the image area;
     * otherwise the call changes nothing, with no partial clamping.
     */
    void resizeCropZone(int newWidth, int newHeight) {
        if ((mCropZoneLayoutParams.leftMargin + newWidth < mParent.getWidth() - mLeftMargin)
                        && (mCropZoneLayoutParams.topMargin + newHeight < mParent.getHeight()
                                        - mTopMargin)) {
            mCropZoneLayoutParams.width = newWidth;
            mCropZoneLayoutParams.height = newHeight;
            mCropZone.setLayoutParams(mCropZoneLayoutParams);

            this.updateHandlePosition();
        }
    }

    /**
     * For the square, the handle is centred on the lower-right corner. For the circle, it is
     * centred at 80% of the width and height. With left 50, width 200 and handle 40, that gives
     * 190 for the circle and 230 for the square.
     */
    private void updateHandlePosition() {
        if (mCircle) {
            mHandleLayoutParams.leftMargin = (int)(mCropZoneLayoutParams.leftMargin + 0.8
                            * mCropZoneLayoutParams.width - mHandleWidth / 2);
            mHandleLayoutParams.topMargin = (int)(mCropZoneLayoutParams.topMargin + 0.8
                            * mCropZoneLayoutParams.height - mHandleWidth / 2);
        } else {
            mHandleLayoutParams.leftMargin = mCropZoneLayoutParams.leftMargin
                            + mCropZoneLayoutParams.width - mHandleWidth / 2;
            mHandleLayoutParams.topMargin = mCropZoneLayoutParams.topMargin
                            + mCropZoneLayoutParams.height - mHandleWidth / 2;
        }
        mHandle.setLayoutParams(mHandleLayoutParams);
    }

    /**
     * On down, remembers the finger's offset from the zone's top-left in raw screen coordinates;
     * each move subtracts it, so the grabbed point stays under the finger.
     */
    private final View.OnTouchListener mCropZoneOnTouchListener = new View.OnTouchListener() {

        private int mDragOriginX;
        private int mDragOriginY;

        public boolean onTouch(View v, MotionEvent event) {
            final int eventaction = event.getAction();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    mDragOriginX = (int)event.getRawX() - mCropZoneLayoutParams.leftMargin;
                    mDragOriginY = (int)event.getRawY() - mCropZoneLayoutParams.topMargin;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int)event.getRawX() - mDragOriginX;
                    int y = (int)event.getRawY() - mDragOriginY;
                    moveCropZone(x, y);
            }

            // Returning true on ACTION_DOWN is what makes Android deliver the following MOVE
            // events to this view.
            return true; // Consume
        }
    };

    private final View.OnTouchListener mHandleOnTouchListener = new View.OnTouchListener() {

        private int mDragHandleOriginX;
        private int mDragHandleOriginY;

        public boolean onTouch(View v, MotionEvent event) {
            final int eventaction = event.getAction();

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    // The origin is chosen so that, during a move, x and y give the handle's
                    // centre in parent coordinates, which is taken as the zone's new lower-right
                    // corner.
                    mDragHandleOriginX = (int)event.getRawX() - mHandleLayoutParams.leftMargin
                                    - mHandleWidth / 2;
                    mDragHandleOriginY = (int)event.getRawY() - mHandleLayoutParams.topMargin
                                    - mHandleWidth / 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int)event.getRawX() - mDragHandleOriginX;
                    int y = (int)event.getRawY() - mDragHandleOriginY;
                    double factorX = (x - mCropZoneLayoutParams.leftMargin);
                    double factorY = (y - mCropZoneLayoutParams.topMargin);
                    // Keep the crop zone square.
                    if (factorX / factorY > 1) {
                        y = mCropZoneLayoutParams.topMargin + x - mCropZoneLayoutParams.leftMargin;
                    } else {
                        x = mCropZoneLayoutParams.leftMargin + y - mCropZoneLayoutParams.topMargin;
                    }

                    // Sides of 15 px or less are ignored, and resizeCropZone can still refuse a
                    // size that leaves the image area.
                    final int MIN_SIZE = 15;
                    if ((x > mCropZoneLayoutParams.leftMargin + MIN_SIZE)
                                    && (y > mCropZoneLayoutParams.topMargin + MIN_SIZE)) {
                        resizeCropZone(x - mCropZoneLayoutParams.leftMargin, y
                                        - mCropZoneLayoutParams.topMargin);
                    }
                    break;
            }
            return true; // Consume
        }
    };

    private final View.OnClickListener mButtonOkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast relies on the drawable set by setImageBitmap in onCreate.
            BitmapDrawable bd = (BitmapDrawable)mImage.getDrawable();
            Bitmap bitmap = bd.getBitmap();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "bitmapWidth=" + bitmapWidth);
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "bitmapHeight=" + bitmapHeight);

            // Margins.
            final int X = (int)((mCropZoneLayoutParams.leftMargin - mLeftMargin
                            + STROKE_WIDTH * mDensity * 2) / mScaleFactor);
            final int Y = (int)((mCropZoneLayoutParams.topMargin - mTopMargin
                            + STROKE_WIDTH * mDensity * 2) / mScaleFactor);
            // Clamped to at least 1 because Bitmap.createBitmap rejects a zero width or height.
            final int WIDTH = Math.max(1, (int)((mCropZoneLayoutParams.width - STROKE_WIDTH
                            * mDensity * 4) / mScaleFactor));
            final int HEIGHT = Math.max(1, (int)((mCropZoneLayoutParams.height - STROKE_WIDTH
                            * mDensity * 4) / mScaleFactor));
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "extractX=" + X);
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "extractY=" + Y);
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "extractWidth=" + WIDTH);
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "extractHeight=" + HEIGHT);

            // A null matrix extracts the region at bitmap resolution.
            Matrix matrix = null;
            if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "mResizeWidth=" + mResizeWidth);
            if (mResizeWidth != -1) {
                // Resize action.
                matrix = new Matrix();
                // The crop is scaled so its width becomes mResizeWidth, and the height follows by
                // the same factor. WIDTH is at least 1, so the factor is finite.
                float resizeFactor = (float)mResizeWidth / WIDTH;
                if (AppConfig.DEBUG) Log.d(LOG_TAG, TAG + "resizeFactor=" + resizeFactor);
                matrix.preScale(resizeFactor, resizeFactor);
            }

            Bitmap result;
            try {
                // Filtering is off, so any scaling is done without bilinear filtering.
                result = Bitmap.createBitmap(bitmap, X, Y, WIDTH, HEIGHT, matrix, false);
            } catch (OutOfMemoryError ignored) {
                Log.w(LOG_TAG, TAG + "Couldn't extract bitmap: retrying once", ignored);
                // Retrying once after a GC press.
                System.gc();
                try {
                    result = Bitmap.createBitmap(bitmap, X, Y, WIDTH, HEIGHT, matrix, false);
                } catch (OutOfMemoryError e) {
                    Log.w(LOG_TAG, TAG + "Couldn't extract bitmap after trying twice: giving up", e);
                    // The caller gets RESULT_MEMORY_ISSUE and no file is written.
                    ImageCroppingActivity.this.setResult(RESULT_MEMORY_ISSUE);
                    finish();
                    return;
                }
            }

            try {
				File f = new File(mOutputUri.getPath());
				// Creates any missing parent directories; the result is ignored, since they may
				// already exist.
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				// Written as JPEG at quality 85, whatever the output file's extension.
				result.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				try {
					fos.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, TAG + "close", e);
				}
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, TAG + "Cannot create FileOutputStream", e);
				}
            ImageCroppingActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    private final View.OnClickListener mButtonCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageCroppingActivity.this.setResult(RESULT_CANCELED);
            finish();
        }
    };
}
