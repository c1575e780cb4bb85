package fr.torralio.android.cbs.common;

import android.graphics.Bitmap;

/**
 * Notified when camera finished taking a picture.
 */
public interface PictureCallback {
	/**
	 * Notifies that a photo was taken, with the rendered simulation Bitmap.
	 * @param pictureBitmap rendered picture
	 */
	void onPictureTaken(Bitmap pictureBitmap);
}
