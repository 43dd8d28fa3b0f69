/*
 * Loads a photo into an ImageView synchronously through the shared ImageLoader, sized to a square
 * of the shorter screen side. It then turns the photo upright from the EXIF orientation tag of the
 * local file. getDegree maps tags "6", "8" and "3" to 90, 270 and 180 degrees, and any other value
 * to 0.
 */
package ru.fenriria.v2f.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;

public class ImageSetter{

    private Context mContext;
    private ImageView mView;

    public ImageSetter(ImageView imageView) {
        mView = imageView;
        mContext = imageView.getContext();
    }

    /**
     * A null url clears the image. Loading is synchronous, on the UI thread that owns the view, so
     * the image is set when this returns; failures are only logged.
     */
    public void setImage(String url) {
        if (url == null) {
            mView.setImageBitmap(null);
        } else {
            try {
                // Retrieve size to rescale to.
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height =  metrics.heightPixels;
                // Both target sides use the shorter screen side. For example, a 1080×1920 screen
                // requests 1080×1080.
                if (width >= height) {
                    width = height;
                }
                if (!ImageLoader.getInstance().isInited())
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));

                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(width, width));
                // An int degree widened to float for the rotation matrix.
                float mDegree = getBitmapOrientation(url);
                bitmap = rotateBitmap(bitmap,mDegree);
                mView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getBitmapOrientation(String url) {
        int mDegree = 0;
        // Strips the scheme so ExifInterface gets a plain file path. A path that cannot be read or
        // has no tag yields 0, so the image is shown unrotated.
        url = url.replace("file://","");
        try {
            ExifInterface exif = new ExifInterface(url);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            mDegree = getDegree(orientString);
        } catch (IOException e) {
            return mDegree;
        }
        return mDegree;
    }

    public int getDegree(String orientString) {
        int mDegree = 0;
        // Null or empty tag text yields 0.
        if(!TextUtils.isEmpty(orientString)) {
            switch (orientString) {
                case "6":
                    mDegree = 90;
                    break;
                case "8":
                    mDegree = 270;
                    break;
                case "3":
                    mDegree = 180;
                    break;
                default:
                    break;
            }
        }
        return mDegree;
    }

    public Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        if(degree != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(degree);
            // Creates a new bitmap. For 90 or 270 degrees its width and height are swapped, and
            // filtering is on so the rotated pixels are smoothed.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
