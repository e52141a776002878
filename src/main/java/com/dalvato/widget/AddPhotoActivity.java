/*
 * Shows a list of ways to get a contact photo (pick from a gallery, take a picture and, when
 * EXTRA_WITH_AVATAR is set, pick an avatar), starts the matching activity for a result and turns
 * its answer into this activity's own result. Every returned answer arrives in onActivityResult,
 * told apart by the request codes near the end of the class. Gallery and camera images are either
 * handed to ImageCroppingActivity when EXTRA_CROP is set (the default) or decoded and shrunk to
 * fit 160x160 pixels. The private file temp_picture.jpg is shared by capture, cropping and
 * decoding. The caller receives SELECT_PHOTO_LOCAL with EXTRA_BITMAP, SELECT_PHOTO_AVATAR with the
 * picker's data, SELECT_PHOTO_ERROR, or RESULT_CANCELED.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.addressbook.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.AppResProxy;
import com.dalvato.tools.ImageTools;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implementation of AddPhoto activity
 *
 */
public class AddPhotoActivity extends ListActivity {
    private static final String TAG = AddPhotoActivity.class.getSimpleName() + " - ";
    /**
     * Action of the implicit intent sent by doPickAvatar; it is prefixed with the fully qualified
     * class name so the action string is specific to this class.
     */
    public static final String ACTION_ADD_PHOTO = AddPhotoActivity.class.getName() + ".ADD_PHOTO";
    public static final String ACTION_PICK_AVATAR = AddPhotoActivity.class.getName() + ".PICK_AVATAR";
    /**
     * Key under which the chosen or cropped bitmap is put in the result intent for
     * SELECT_PHOTO_LOCAL.
     */
    public static final String EXTRA_BITMAP = "EXTRA_BITMAP";
    public static final String EXTRA_AVATAR_ID = "EXTRA_AVATAR_ID";
    public static final String EXTRA_WITH_AVATAR = "EXTRA_WITH_AVATAR";
    public static final String EXTRA_WITH_SOCIAL_NETWORKS = "EXTRA_WITH_SOCIAL_NETWORKS";
    public static final String EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE = "EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE";
    public static final String EXTRA_CROP = "EXTRA_CROP";

    /**
     * True between onPause and onResume; subclasses can check it before touching the UI.
     */
    protected boolean mPaused;

    /**
     * Read once in onCreate; decides whether gallery and camera images go through
     * ImageCroppingActivity or are scaled directly.
     */
    private boolean mCrop;

    /**
     * Optional custom font hooks; the activity's own implementations both return null, so
     * getIconView keeps the default typeface unless a subclass overrides both.
     */
    public interface IGetFont {
        String getFont();
        IGetFont getManageNewGetFont();
    }

    public IGetFont getManageNewGetFont() {
        return null;
    }

    public String getFont() {
        return null;
    }

    /**
     * mWithAvatar decides whether the adapter shows the third avatar row; the excluded type is -1
     * when the extra is absent.
     */
    protected boolean mWithAvatar;
    protected boolean mWithSocialNetworks;
    protected int mExcludedSocialNetworkType;

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle a_Bundle) {
        super.onCreate(a_Bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_photo);
        Intent intent = getIntent();
        mWithAvatar = intent.getBooleanExtra(EXTRA_WITH_AVATAR, false);
        mWithSocialNetworks = intent.getBooleanExtra(EXTRA_WITH_SOCIAL_NETWORKS, false);
        mExcludedSocialNetworkType = intent.getIntExtra(EXTRA_EXCLUDE_SOCIAL_NETWORK_TYPE, -1);

        // Defaults to true, so callers must pass false explicitly to skip cropping.
        mCrop = intent.getBooleanExtra(EXTRA_CROP, true);

        // Must run after the flags above are read, because the adapter's getCount reads
        // mWithAvatar.
        setListAdapter();
    }

    /**
     * Hook so subclasses can install a different adapter; the row positions must still match
     * onListItemClick.
     */
    protected void setListAdapter() {
        setListAdapter(new BSelectModeAdapter());
    }

    /**
     * @see android.app.Activity#onPause()
     */
    protected void onPause() {
        mPaused = true;
        super.onPause();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        // Resolved up front because the photo, camera and crop branches all use the same private
        // file; getFileStreamPath only builds the path and does not create the file.
        File tempFile = getFileStreamPath(TEMP_FILE_NAME);
        switch (a_RequestCode)
        {
            case REQUEST_PICK_PHOTO:
                // if pick photo canceled
                if (a_ResultCode != Activity.RESULT_OK)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else
                {
                    // remember this uri
                    Uri imageUri = a_Data.getData();
                    // The file is deleted and recreated empty so the cropper writes into a fresh
                    // file that already exists when Uri.fromFile is taken.
                    if (mCrop) {
                        deleteFile(TEMP_FILE_NAME);
                        try {
                            openFileOutput(TEMP_FILE_NAME,  MODE_PRIVATE);
                        } catch (FileNotFoundException fnfe) {
                            // absurd
                            throw new AssertionError(fnfe);
                        }
                        doCropImage(imageUri, tempFile);
                    } else {
                        // inSampleSize 2 halves each dimension while decoding, and
                        // outWidth/outHeight then hold the decoded size: a 1200x800 image decodes
                        // to 600x400 and is scaled further, while 300x200 decodes to 150x100 and
                        // is kept.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        try {
                            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);
                            if (AppConfig.DEBUG)
                            {
                                Log.d("VODAFONEBACKUP", TAG + "image dimensions: width=" + options.outWidth + " height=" + options.outHeight);
                            }
                            if (options.outWidth > RESIZE_WIDTH || options.outHeight > RESIZE_HEIGHT) {
                                // The full-size bitmap is recycled right after scaling so only the
                                // scaled copy keeps pixel memory.
                                Bitmap scaled = ImageTools.scaleDown(bitmap, RESIZE_WIDTH, RESIZE_HEIGHT);
                                bitmap.recycle();
                                bitmap = scaled;
                            }
                            Intent addPhotoData = new Intent();
                            addPhotoData.putExtra(EXTRA_BITMAP, bitmap);
                            // A custom result code is used instead of RESULT_OK so the caller can
                            // tell a local bitmap apart from an avatar.
                            setResult(SELECT_PHOTO_LOCAL, addPhotoData);
                            finish();
                        } catch (FileNotFoundException e) {
                            Log.e("VODAFONEBACKUP", TAG + "onActivityResult", e);
                        }
                    }
                }
                break;
            case REQUEST_TAKE_PICTURE:
                // if take picture canceled
                if (a_ResultCode != Activity.RESULT_OK)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else
                {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("VODAFONEBACKUP", TAG + "data=" + a_Data);
                    }
                    if (AppConfig.DEBUG && a_Data != null)
                    {
                        Log.d("VODAFONEBACKUP", TAG + "data.getData()=" + a_Data.getData());
                    }
                    Bitmap bitmap = null;
                    Uri imageUri = null;
                    // A Uri returned by the camera app wins; otherwise the picture is read from
                    // the temp file that EXTRA_OUTPUT pointed the camera at.
                    if (a_Data != null && a_Data.getData() != null)
                    {
                        try {
                            bitmap = ImageTools.retryDecodeUri(getContentResolver(), a_Data.getData());
                        } catch (FileNotFoundException fnfe) {
                            // absurd
                            throw new AssertionError(fnfe);
                        }
                        // remember this uri
                        imageUri = a_Data.getData();
                    }
                    else
                    {
                        bitmap = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
                        imageUri = Uri.fromFile(tempFile);
                    }
                    // Last fallback is the bitmap in the "data" extra; imageUri is cleared so this
                    // bitmap is never sent to cropping.
                    if (bitmap == null && a_Data != null && a_Data.getParcelableExtra("data") != null)
                    {
                        Parcelable parcelable = a_Data.getParcelableExtra("data"); 
                        if (parcelable != null && parcelable instanceof Bitmap)
                        {
                            bitmap = (Bitmap) parcelable;
                            imageUri = null;
                        }
                    }
                    // Cropping needs a Uri, so a bitmap that came only from the "data" extra is
                    // scaled and returned directly.
                    if (mCrop && imageUri != null) {
                        if (AppConfig.DEBUG)
                        {
                            Log.d("VODAFONEBACKUP", TAG + "imageUriStr=" + imageUri);
                        }
                        doCropImage(imageUri, tempFile);
                    } else {
                        // bitmap is null when every source failed; the caller then gets
                        // SELECT_PHOTO_ERROR with an empty intent.
                        if (bitmap != null && (bitmap.getWidth() > RESIZE_WIDTH || bitmap.getHeight() > RESIZE_HEIGHT))
                        {
                            Bitmap scaled = ImageTools.scaleDown(bitmap, RESIZE_WIDTH, RESIZE_HEIGHT);
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                        Intent addPhotoData = new Intent();
                        if (bitmap != null)
                        {
                            addPhotoData.putExtra(EXTRA_BITMAP, bitmap);
                            setResult(SELECT_PHOTO_LOCAL, addPhotoData);
                        }
                        else
                        {
                            setResult(SELECT_PHOTO_ERROR, addPhotoData);
                        }
                        finish();
                    }
                }
                break;
            // The cropper wrote its output to the temp file passed as EXTRA_OUTPUT, so the result
            // is decoded from there and not scaled again here.
            case REQUEST_CROP_IMAGE:
                if (a_ResultCode != Activity.RESULT_OK) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    if (AppConfig.DEBUG)
                    {
                        Log.d("VODAFONEBACKUP", TAG + "tempFile.getAbsolutePath()=" + tempFile.getAbsolutePath());
                    }
                    Bitmap resultBitmap = ImageTools.retryDecodeFile(tempFile.getAbsolutePath());
                    if (AppConfig.DEBUG)
                    {
                        Log.d("VODAFONEBACKUP", TAG + "resultBitmap=" + resultBitmap);
                    }
                    if (AppConfig.DEBUG && resultBitmap != null)
                    {
                        Log.d("VODAFONEBACKUP", TAG + "cropped image dimensions: width=" + resultBitmap.getWidth() + " height=" + resultBitmap.getHeight());
                    }
                    Intent addPhotoData = new Intent();
                    if (resultBitmap != null)
                    {
                        addPhotoData.putExtra(EXTRA_BITMAP, resultBitmap);
                        setResult(SELECT_PHOTO_LOCAL, addPhotoData);
                    }
                    else
                    {
                        setResult(SELECT_PHOTO_ERROR, addPhotoData);
                    }
                    finish();
                }
                break;
            // The avatar picker's intent is passed through unchanged as the result data.
            case REQUEST_PICK_AVATAR:
                if (a_ResultCode != Activity.RESULT_OK)
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else
                {
                    setResult(SELECT_PHOTO_AVATAR, a_Data);
                    finish();
                }
                break;
        }
    }

    /**
     * Starts the cropping activity for the given image, writing the result to the temp file
     * @param a_Uri image to crop
     * @param a_TempFile output file of the cropped image
     * @throws AssertionError 
     */
    private void doCropImage(Uri a_Uri, File a_TempFile) throws AssertionError {
        // Only a width is sent as the resize bound; EXTRA_CIRCLE is copied from this activity's
        // own launching intent and defaults to false.
        Intent intent = new Intent(this, ImageCroppingActivity.class);
        intent.setData(a_Uri);
        intent.putExtra("EXTRA_OUTPUT", Uri.fromFile(a_TempFile));
        intent.putExtra("EXTRA_RESIZE_WIDTH", RESIZE_WIDTH);
        intent.putExtra("EXTRA_CIRCLE", (getIntent().getBooleanExtra("EXTRA_CIRCLE", false)));
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    protected void onListItemClick(ListView l, View v, int a_Position, long id) {
        // Positions match the rows built by the adapter's getView: 0 gallery, 1 camera, 2 avatar,
        // which only exists when mWithAvatar is set.
        switch (a_Position) {
            case 0:
                doPickPhotoAction();
                break;
            case 1:
                doTakePicture();
                break;
            case 2:
                doPickAvatar();
                break;
        }
    }

    protected void doPickPhotoAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    protected void doTakePicture() {
        // The temp file is emptied and recreated before capture so FileProvider can map an
        // existing file and no earlier picture is decoded afterwards.
        deleteFile(TEMP_FILE_NAME);
        try {
            openFileOutput(TEMP_FILE_NAME,  MODE_PRIVATE);
        } catch (FileNotFoundException fnfe) {
            // Absurd
            throw new AssertionError(fnfe);
        }
        File tempFile = getFileStreamPath(TEMP_FILE_NAME);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera app writes the private file through a content uri that the intent grants it
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempFile));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    protected void doPickAvatar() {
        // Implicit intent: some activity must declare ACTION_PICK_AVATAR, and its result is
        // relayed under REQUEST_PICK_AVATAR.
        Intent pickAvatar = new Intent(ACTION_PICK_AVATAR);
        startActivityForResult(pickAvatar, REQUEST_PICK_AVATAR);
    }

    /**
     * class BSelectModeAdapter
     */
    public class BSelectModeAdapter extends BaseAdapter {
        /**
         * @see android.widget.ListAdapter#areAllItemsEnabled()
         */
        public boolean areAllItemsSelectable() {
            return (true);
        }

        /**
         * Three rows with the avatar option, two without; the avatar row is always last so
         * positions 0 and 1 keep their meaning.
         */
        public int getCount() {
            int result;
            if (mWithAvatar) {
                result = 3;
            } else {
                result = 2;
            }
            return (result);
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int a_Position) {
            // The position itself serves as both item and id, since rows carry no data beyond
            // their index.
            return (a_Position);
        }

        public long getItemId(int a_Position) {
            return (a_Position);
        }

        /**
         * a_ConvertView is not reused, so each call builds a new row; positions beyond 2 yield
         * null.
         */
        public View getView(int a_Position, View a_ConvertView, ViewGroup a_Parent) {
            View result = null;
            switch (a_Position) {
                case 0:
                    result = getIconView(android.R.drawable.ic_menu_gallery, R.string.add_photo_camera_album);
                    break;
                case 1:
                    result = getIconView(android.R.drawable.ic_menu_camera, R.string.add_photo_camera);
                    break;
                case 2:
                    result = getIconView(android.R.drawable.ic_menu_myplaces, R.string.add_photo_avatar);
                    break;
                default:
                    result = null;
            }
            return (result);
        }

        private View getIconView(int a_IconId, int a_TextId) {
            return (getIconView(a_IconId, getString(a_TextId)));
        }

        /**
         * Builds a horizontal row: the icon with small margins, then the label filling the row
         * height with its text vertically centred.
         */
        private View getIconView(int a_IconId, String a_Text) {
            TextView textView = new TextView(AddPhotoActivity.this);            
            textView.setTextColor(getResources().getColor(R.color.text_color));
            ImageView iconView = new ImageView(AddPhotoActivity.this);
            iconView.setImageResource(a_IconId);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = 5;
            layoutParams.topMargin = 5;
            layoutParams.leftMargin = 12;
            iconView.setLayoutParams(layoutParams);
            textView.setText(a_Text);
            // getDimension already returns pixels, so the size is set in px to avoid scaling it a
            // second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_medium));
            // A custom typeface is applied only when both hooks return non-null and AppResProxy
            // resolves the font name; otherwise the default stays.
            if (getManageNewGetFont() != null && getFont() != null) {
                Typeface typeface = AppResProxy.getFont(AddPhotoActivity.this, getFont());
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
            }
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT);
            layoutParams.leftMargin = 10;
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout linearLayout = new LinearLayout(AddPhotoActivity.this);
            linearLayout.addView(iconView);
            linearLayout.addView(textView);
            return (linearLayout);
        }
    }

    /**
     * Request codes used to tell the answers apart in onActivityResult; they must stay distinct
     * from each other.
     */
    private static final int REQUEST_PICK_PHOTO = 0;
    private static final int REQUEST_TAKE_PICTURE = 1;
    private static final int REQUEST_CROP_IMAGE = 2;
    private static final int REQUEST_PICK_AVATAR = 3;
    private static final String TEMP_FILE_NAME = "temp_picture.jpg";
    /**
     * Bounds for scaleDown and the width sent to the cropper; images are shrunk to fit 160x160
     * pixels.
     */
    private static final int RESIZE_WIDTH = 160;
    private static final int RESIZE_HEIGHT = 160;

    /**
     * Result codes returned to the caller; starting at 1 keeps them clear of RESULT_CANCELED (0)
     * and RESULT_OK (-1).
     */
    public static final int SELECT_PHOTO_AVATAR = 1;
    public static final int SELECT_PHOTO_LOCAL = 2;
    public static final int SELECT_PHOTO_ERROR = 3;
}
