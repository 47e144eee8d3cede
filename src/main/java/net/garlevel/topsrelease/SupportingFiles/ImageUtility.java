package net.garlevel.topsrelease.SupportingFiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtility {

    /**
     * Decodes a Base64 image, such as the JPEG that Call/GetSignature returns; null when the
     * bytes are no image.
     */
    public static Bitmap convertStringToBitmap(String base64Image) {
        byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
}
