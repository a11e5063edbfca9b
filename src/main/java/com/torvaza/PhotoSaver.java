/*
 * Receives JPEG bytes from a camera capture and downsamples them toward 1280x720. It then rotates
 * and mirrors the image and writes it as a timestamped JPEG into a "multilock" folder under the
 * app's external files directory, next to a no-media marker. Errors go to CrashReporter, and a
 * file whose stream was opened is deleted.
 */
package com.torvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoSaver implements Camera.PictureCallback {	
	Context context;

    public PhotoSaver(Context context) {
    	this.context = context;
    }

    /**
     * The matrix uses fixed angles whatever degrees holds. Any exception, including a null bitmap
     * from a failed decode, returns the input unchanged.
     */
    private Bitmap rotateBitmap(Bitmap unrotated, int degrees){
    	try{
	    	Matrix rotationMatrix = new Matrix();
	        rotationMatrix.preRotate(90);
	        if(Build.VERSION.SDK_INT>13){
	    		rotationMatrix = new Matrix();
	    		Matrix mirrorMatrix = new Matrix();
				// This matrix negates x, flipping the image horizontally.
				float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
				mirrorMatrix.setValues(mirrorY);
				rotationMatrix.postConcat(mirrorMatrix);
				// Because preRotate is used, the 270-degree rotation is applied to points before
				// the horizontal flip.
				rotationMatrix.preRotate(270);
	        }
	        return Bitmap.createBitmap(unrotated, 0, 0, unrotated.getWidth(), unrotated.getHeight(), rotationMatrix, true);
    	} catch(Exception ex){
			CrashReporter.getInstance(context).reportException(ex, AdHelper.APP_CODE+"PhotoHandler.rotate");
    		return unrotated;
    	}
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera){
        if (data==null) return;
        File dir = getPhotoDirectory();
        CrashReporter errorReporter = CrashReporter.getInstance(context);
        
		if(!dir.exists()) {
			// If the directory cannot be created, the capture is dropped without a report.
			if (!dir.mkdirs()) return;
		}
		
		AdHelper.createNoMediaFile(dir);	
        
        // The timestamp has one-second resolution, so two captures in the same second share a name
        // and the later one overwrites the earlier.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = format.format(new Date());
        String photoFile = "Picture_" + date + ".jpg";
        String filename = dir.getPath() + File.separator + photoFile;
        File pictureFile = new File(filename);
        FileOutputStream fos = null;

        try {
        	BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills in the image dimensions, which AdHelper uses to pick a
			// sample size for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length,options);
			options.inSampleSize = AdHelper.calculateInSampleSize(options, 1280, 720);
			options.inJustDecodeBounds = false;
			Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			photo = rotateBitmap(photo, 90);
			fos=new FileOutputStream(pictureFile);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			// The stream is closed before recycling, and the bitmap is recycled only after
			// compress has written it.
			fos.close();
			photo.recycle();
			System.gc();
        }catch (Exception e) {
        	// The file is deleted only if the stream was opened, so a decode failure leaves
        	// nothing on disk.
        	if (fos != null) {
        		try { fos.close(); } catch (Exception closeError) {}
        		pictureFile.delete();
        	}
        	errorReporter.reportException(e, AdHelper.APP_CODE + ".savePicture");
        	Log.d("FileSystem","File" + filename + "not saved: "+e.getMessage());
        }
    }
    
	private File getPhotoDirectory()
    {
    	File filesDir = new File(context.getExternalFilesDir(null)+"/data");
    	return new File(filesDir, "multilock"); 
    }
}
