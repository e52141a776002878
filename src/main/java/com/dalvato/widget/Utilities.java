package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.ImageTools;

/**
 * Class to support utility functions such as thumbnail creations, font settings etc.
 *
 */
public final class Utilities {
    /** DEBUG **/
    private static final String TAG = "Utilities - ";

    /** Icon width and height **/
    private static int sIconWidth = -1;
    /**
     * Both sizes start at -1 to mark them as unset; the first thumbnail call loads them once from
     * app_icon_size and they are square.
     */
    private static int sIconHeight = -1;

    /**
     * Reusable Paint object that is being used by various methods to enable filtered graphics.
     */
    private static final Paint sPaint = new Paint();

    /**
     * Various bounds being used.
     */
    private static final Rect sBounds = new Rect();
    private static final Rect sOldBounds = new Rect();

    /** Reusable canvas supporting dithered and filtered image operations **/
    private static Canvas sCanvas = new Canvas();
    static {
        // Every icon thumbnail drawn through the shared canvas gets dithering removed and bitmap
        // filtering added.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Centering of Bitmap when the smaller than given width.
     *
     * @param bitmap The Bitmap object to center.
     * @param width The width parameter.
     * @param height The height parameter
     * @param context The context object used to retrieve the window background color
     * @return {@link android.graphics.Bitmap} The centered bitmap
     */
    public static Bitmap centerToFit(Bitmap bitmap, int width, int height, Context context) {
        int wpWidth = width;
        int wpHeight = height;
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // A bitmap at least as large as the target in both directions is returned unchanged.
        if (bmpWidth < wpWidth || bmpHeight < wpHeight) {
            final Resources res = context.getResources();
            final int color = res.getColor(R.color.window_background);

            int dw = wpWidth;
            int dh = wpHeight;

            if (bmpWidth < wpWidth) {
                dw = wpWidth;
            } else {
                dw = bmpWidth;
            }
            if (bmpHeight < wpHeight) {
                dh = wpHeight;
            } else {
                dh = bmpHeight;
            }

            // The result keeps the larger extent on each axis, e.g. a 100x300 bitmap into 200x200
            // gives 200x300.
            Bitmap tmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(tmp);
            c.drawColor(color);
            // An offset is zero on an axis where the bitmap is larger, so the bitmap fills that
            // axis and is centred on the other.
            float dx = (dw - bmpWidth) / (2f);
            float dy = (dh - bmpHeight) / (2f);

            c.drawBitmap(bitmap, dx, dy, null);
            bitmap = tmp;
        }
        return bitmap;
    }

    /**
     * Utility method that scales the given Drawable object down to an icon sized thumbnail.
     *
     * @param icon {@link android.graphics.drawable.Drawable} to which this change to be applied
     * @param context Application context
     * @return {@link android.graphics.drawable.Drawable} The thumbnail, or the icon itself if it already fits.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        // These statics and the shared canvas and rects hold no lock, so thumbnail calls are meant
        // to stay on one thread.
        if (sIconWidth == -1) {
            sIconWidth = sIconHeight = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }

        int width = sIconWidth;
        int height = sIconHeight;

        final int iconWidth = icon.getIntrinsicWidth();
        final int iconHeight = icon.getIntrinsicHeight();

        // A PaintDrawable has its intrinsic size forced to the icon size, but the check below
        // still uses the size read before this change.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }

        // Only icons larger than the icon box on some axis are scaled; smaller or equal icons are
        // returned as they are.
        if (width > 0 && height > 0 && (width < iconWidth || height < iconHeight)) {
            // Keeps the aspect ratio, e.g. a 96x48 icon in a 48 box gives ratio 2 and a drawn size
            // of 48x24.
            final float ratio = (float) iconWidth / iconHeight;

            if (iconWidth > iconHeight) {
                height = (int) (width / ratio);
            }else if (iconHeight > iconWidth) {
                width = (int) (height * ratio);
            }

            // Non-opaque icons need an alpha channel, so only opaque ones get the cheaper RGB_565.
            final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE
                    ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
            final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(thumb);
            // The icon's bounds are saved and restored so the caller's drawable keeps its own
            // layout after being drawn here.
            sOldBounds.set(icon.getBounds());
            icon.setBounds((sIconWidth - width) / 2, (sIconHeight - height) / 2,
                    (sIconWidth - width) / 2 + width, (sIconHeight - height) / 2 + height);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);
            icon = ImageTools.createBitmapDrawable(context, thumb);
        }

        return icon;
    }

    /**
     * Utility method that takes in a bitmap and returns an icon sized thumbnail drawn with bitmap filtering.
     *
     * @param bitmap The source bitmap image
     * @param context Application context to access all the device internal Resources
     * @return {@link android.graphics.Bitmap} The thumbnail, or the source bitmap if it already fits.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
        if (sIconWidth == -1) {
            sIconWidth = sIconHeight = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }

        int width = sIconWidth;
        int height = sIconHeight;

        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        // Only bitmaps larger than the icon box on some axis are scaled; a smaller bitmap is
        // returned itself, not a copy.
        if (width > 0 && height > 0 && (width < bitmapWidth || height < bitmapHeight)) {
            final float ratio = (float) bitmapWidth / bitmapHeight;
            if (bitmapWidth > bitmapHeight) {
                // Keeps the aspect ratio, e.g. 200x100 in a 48 box gives ratio 2 and 48x24,
                // centred with 12 px above and below.
                height = (int) (width / ratio);
            } else if (bitmapHeight > bitmapWidth) {
                width = (int) (height * ratio);
            }

            // The source config is reused only when the image fills the whole box; otherwise
            // ARGB_8888 keeps the margins transparent.
            final Bitmap.Config c = (width == sIconWidth && height == sIconHeight)
                    ? bitmap.getConfig()
                            : Bitmap.Config.ARGB_8888;
            final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
            final Canvas canvas = sCanvas;
            final Paint paint = sPaint;
            canvas.setBitmap(thumb);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            sBounds.set((sIconWidth - width) / 2, (sIconHeight - height) / 2,
                    (sIconWidth - width) / 2 + width, (sIconHeight - height) / 2 + height);
            // sOldBounds is reused here as the full source rectangle; it is shared with
            // createIconThumbnail.
            sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
            return thumb;
        }

        return bitmap;
    }

    /**
     * Applies font setting for given TextView.
     *
     * @param a_Activity containing the TextView specified by id.
     * @param a_TextViewId Id of the TextView.
     */
    public static void setTextViewFontFace(Activity a_Activity, int a_TextViewId) {
        final TextView a_View = (TextView) a_Activity.findViewById(a_TextViewId);
        Utilities.setTextViewFontFace(a_Activity, a_View);
    }

    /**
     * Applies font setting for given TextView.
     * 
     * @param a_Activity Containing the TextView.
     * @param a_View The TextView object.
     */
    public static void setTextViewFontFace(Activity a_Activity, TextView a_View) {
        if (a_View != null) {
            // The font is looked up for every call; a null font or a missing view only logs and
            // leaves the view's typeface as it is.
            final Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Regular.ttf");
            if (Font != null) {
                a_View.setTypeface(Font);
            } else {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "initFont failed as Font is NULL");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "initFont failed as TextView is NULL");
        }
    }

    /**
     * 
     * Applies the bold font face for the text view specified by its id.
     * 
     * @param a_Activity The activity to which the view belong to.
     * @param a_TextViewId Specifying the id of the TextView.
     */
    public static void setBoldTextViewFontFace(Activity a_Activity, int a_TextViewId) {
        final TextView a_View = (TextView) a_Activity.findViewById(a_TextViewId);
        Utilities.setBoldTextViewFontFace(a_Activity, a_View);
    }

    /**
     * Applies bold font face for a_TextView passed as argument
     * 
     * @param a_TextView Ref of the TextView whose font to be changed
     */
    public static void setBoldTextViewFontFace(Activity a_Activity, TextView a_TextView) {
        if (a_TextView != null) {
            final Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Bold.ttf");
            if (Font != null) {
                a_TextView.setTypeface(Font);
            } else {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "initFont failed as Font is NULL");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "initFont failed as TextView is NULL");
        }
    }

    /**
     * Api to set Default fontface type for the button whose id is passed
     * 
     * @param a_ButtonId Id of the button.
     */
    public static void setButtonFontFace(Activity a_Activity, int a_ButtonId) {
        final Button a_View = (Button) a_Activity.findViewById(a_ButtonId);

        Utilities.setButtonFontFace(a_Activity, a_View);
    }

    /**
     * This method sets normal font face for provided views of the activity
     * 
     * @param a_ViewIds Indicates the id of the views for which normal font is to be set
     */
    public static void setNormalFontFace(Activity a_Activity, int[] a_ViewIds) {
        Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Regular.ttf");

        // A null id array sets nothing; ids not found in the layout are skipped by setFontFace.
        for (int i = 0; (a_ViewIds != null) && (i < a_ViewIds.length); i++) {
            Utilities.setFontFace(Font, a_Activity.findViewById(a_ViewIds[i]));
        }
    }

    /**
     * This method sets bold font face for provided views of the activity
     * 
     * @param a_ViewIds Indicates the id of the views for which bold font is to be set
     */
    public static void setBoldFontFace(Activity a_Activity, int[] a_ViewIds) {
        Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Bold.ttf");

        for (int i = 0; (a_ViewIds != null) && (i < a_ViewIds.length); i++) {
            Utilities.setFontFace(Font, a_Activity.findViewById(a_ViewIds[i]));
        }
    }

    /**
     * This method sets normal font face for provided views and provided parent
     * 
     * @param a_Parent The parent view of the child views specified in a_ViewIds array
     * @param a_ViewIds Indicates the id of the views for which normal font is to be set
     */
    public static void setNormalFontFace(Activity a_Activity, View a_Parent, int[] a_ViewIds) {
        Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Regular.ttf");

        for (int i = 0; (a_ViewIds != null) && (i < a_ViewIds.length); i++) {
            // Ids are looked up under a_Parent rather than the whole activity, so a_Parent must
            // not be null.
            Utilities.setFontFace(Font, a_Parent.findViewById(a_ViewIds[i]));
        }
    }

    /**
     * This method sets bold font face for provided views and provided parent
     * 
     * @param a_Parent The parent view of the child views specified in a_ViewIds array
     * @param a_ViewIds Indicates the id of the views for which bold font is to be set
     */
    public static void setBoldFontFace(Activity a_Activity, View a_Parent, int[] a_ViewIds) {
        Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Bold.ttf");

        for (int i = 0; (a_ViewIds != null) && (i < a_ViewIds.length); i++) {
            Utilities.setFontFace(Font, a_Parent.findViewById(a_ViewIds[i]));
        }
    }

    /**
     * Sets the given font face on a TextView, Button or EditText
     * 
     * @param a_Font Font that need to be set
     * @param a_View View whose font has to be changed
     */
    private static void setFontFace(Typeface a_Font, View a_View) {
        if (a_Font == null) {
            // In case Font is not provided.
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "setFontFace Font is Null");
            return;
        }
        if (a_View == null) {
            // If the view is not found in current xml.
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "setFontFace View is Null");
            return;
        }
        // Button and EditText both extend TextView, so the TextView branch takes them first and
        // the later branches are never reached.
        if (a_View instanceof TextView) {
            try {
                ((TextView) a_View).setTypeface(a_Font);
            }catch (Exception e) {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "setFontFace Exception while setting font to TextView ", e);
            }
        }else if (a_View instanceof Button) {
            try {
                ((Button) a_View).setTypeface(a_Font);
            }catch (Exception e) {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "setFontFace Exception while setting font to Button ", e);
            }
        }else if (a_View instanceof EditText) {
            try {
                ((EditText) a_View).setTypeface(a_Font);
            }catch (Exception e) {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "setFontFace Exception while setting font to EditText ", e);
            }
        }else {
            // Views that are not text views are logged and left unchanged.
            if (a_View.getClass() != null) {
                if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "setFontFace invalid View " + a_View.getClass().getName());
            }else {
                if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "setFontFace invalid View ");
            }
        }
    }

    /**
     * This method sets FontFace for the Button passed it as an argument
     * 
     * @param a_View The Button to which the new font to be set
     */
    public static void setButtonFontFace(Activity a_Activity, Button a_View) {
        if (a_View != null) {
            final Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Regular.ttf");
            if (Font != null) {
                a_View.setTypeface(Font);
            } else {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "initFont failed as Font is NULL");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "initFont failed as TextView is NULL");
        }
    }

    /**
     * 
     * Sets Bold font for button specified by its id.
     * 
     * @param a_Activity Containing the button.
     * @param a_ButtonId The id of the button.
     */
    public static void setBoldButtonFontFace(Activity a_Activity, int a_ButtonId) {
        // A view with this id that is not a Button throws ClassCastException from the cast.
        final Button a_View = (Button) a_Activity.findViewById(a_ButtonId);
        if (a_View != null) {
            final Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Bold.ttf");
            if (Font != null) {
                a_View.setTypeface(Font);
            } else {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "initFont failed as Font is NULL");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "initFont failed as TextView is NULL");
        }
    }

    /**
     * Applies Italic font face for provided TextView
     * 
     * @param a_Activity Containing the TextView.
     * @param a_TextViewId Id of the view
     */
    public static void setItalicTextViewFontFace(Activity a_Activity, int a_TextViewId) {
        final TextView a_View = (TextView) a_Activity.findViewById(a_TextViewId);
        if (a_View != null) {
            final Typeface Font = AppResProxy.getFont(a_Activity, "Roboto-Italic.ttf");
            if (Font != null) {
                a_View.setTypeface(Font);
            } else {
                if (AppConfig.DEBUG)
                    Log.e("VODAFONEBACKUP", TAG + "initFont failed as Font is NULL");
            }
        } else {
            if (AppConfig.DEBUG) Log.e("VODAFONEBACKUP", TAG + "initFont failed as TextView is NULL");
        }
    }
}
