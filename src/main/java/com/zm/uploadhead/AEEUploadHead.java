/*
 * Runs a translucent activity that gets a picture from the camera or the gallery and sends it to
 * the system crop screen. It then writes the cropped bitmap to savedir/imagename. onCreate reads
 * the launch extras and starts the first step, and each later step arrives in onActivityResult
 * under the request code it was started with. A camera capture goes through PHOTO_TO_CROP and a
 * gallery pick through PHOTO_TO_ZOOM; both end at PHOTO_TO_SAVE. The output path, temp file and
 * size live in fields shared across these callbacks.
 */
package com.zm.uploadhead;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.zm.aee.AEEJNIBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Invisible step that runs pick or capture, then crop, then save. Each stage re-enters
 * onActivityResult with the next request code, and the outcome goes out through
 * AEEJNIBridge.sendMessage(29, ...) and AEEUploadHeadHelper.takeHeadResultComm.
 */
public class AEEUploadHead extends Activity{

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * step has returned.
	 */
	public static final int NONE 		= 0;
	public static final int PHOTO_TO_CROP 	= 1;// 裁剪
	public static final int PHOTO_TO_ZOOM  	= 2;// 缩放
	public static final int PHOTO_TO_SAVE  	= 3;// 保存
	
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Crop and save size in pixels; being static, a value set by one launch stays for later
	 * launches unless new positive extras replace it.
	 */
	private static int mSizeWidth = 64;
	private static int mSizeHeight = 64;
	private String mImageName = "";
	private String mOutPutDir = "";
	private String mOutPutName = "";
	/**
	 * Full path of the camera capture, removed by deleteTempPhoto after a successful save; on the
	 * gallery path it stays empty.
	 */
	private String mTempImage = "";
	
	private void deleteTempPhoto(){
		File file = new File(mTempImage);
		if(file != null && file.exists()){
			file.delete();
		}
	}
	/**
	 * Formats the current time as yyyyMMddHHmmss, a 14-digit string used to name the camera
	 * capture.
	 */
	public static String getStringToday() {  
		 Date currentTime = new Date();  
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");  
		 String dateString = formatter.format(currentTime);  
		 return dateString;  
	}  
	
	private void takeHeadFromCamera(){
		// The leading slash lets the name be appended straight to mOutPutDir, which the helper
		// passes without a trailing slash.
		mImageName = "/" + getStringToday() + ".jpg";
		mTempImage = mOutPutDir + mImageName;
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to this file instead of returning the image in the result data, so the
		// PHOTO_TO_CROP step reads it back by path.
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(
				new File(mOutPutDir, mImageName)));
		startActivityForResult(intentFromCapture, PHOTO_TO_CROP);
	}
	
	private void takeHeadFromPhotos(){
		Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
                IMAGE_UNSPECIFIED);  
        startActivityForResult(intentFromGallery, PHOTO_TO_ZOOM);
	}


    @Override	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The extras bundle must be present; an absent "width" or "height" reads as 0 and keeps
        // the previous size, and an absent "usecamera" reads as false and selects the gallery.
        mOutPutDir = bundle.getString("savedir");
        mOutPutName = bundle.getString("imagename");
        boolean usecamera = bundle.getBoolean("usecamera");
        
        
        int width = bundle.getInt("width");
        if(width > 0){
        	mSizeWidth = width;
        }
        int height = bundle.getInt("height");
        if(height > 0){
        	mSizeHeight = height;
        }
		
		if(usecamera == true){
			takeHeadFromCamera();
		}else{
			takeHeadFromPhotos();
		}
        
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("aee", "onActivityResult  request:" + requestCode + " ret:" + resultCode);  
		
		// A cancel at any step (camera, gallery or crop) closes the activity and reports
		// TAKE_PHOTORESULT_CANCEL.
		if(resultCode == RESULT_CANCELED){
			finish();
			sendCancel();
		}else{
			// Handled before the null-data check because a camera capture sent to EXTRA_OUTPUT
			// need not return data; the picture is taken from the file at mOutPutDir + mImageName.
			if(requestCode == PHOTO_TO_CROP){
				File f = new File(mOutPutDir + mImageName);
				if(!f.exists()){
					Log.i("aee", "PHOTO_TO_CROP noexists:" + mOutPutDir + mImageName);
				}
				startPhotoZoom(Uri.fromFile(f));
			}
			
	        // Results with no data stop here; for PHOTO_TO_CROP the crop screen has already been
	        // started above.
	        if (data == null) 
	        	return;
	        
	        if (requestCode == PHOTO_TO_ZOOM) {// 读取相册缩放图片
	        	// The gallery returns the picked image's URI, which goes straight to the crop
	        	// screen.
	        	startPhotoZoom(data.getData());
	        } 
	        if (requestCode == PHOTO_TO_SAVE) {// 处理结果
	        	Bundle bundle = data.getExtras();
	        	if(bundle != null){
		            Bitmap photo = bundle.getParcelable("data");
		            FileOutputStream fos = null;
		            boolean saved = false;

		    		// mOutPutDir has no trailing slash, so the separator is added here:
		    		// "/sdcard/head" and "me.png" give "/sdcard/head/me.png".
		    		String filename = mOutPutDir + "/" + mOutPutName;
		    		try {
		    			File f = new File(filename);
		    			// Any earlier picture with the same name is removed before writing.
		    			if(f != null && f.exists()){
		    				f.delete();
		    			}
		    			  
		    			fos = new FileOutputStream(filename);
		    			if(fos != null && photo != null){
		    				// Only downsizes: a 128x96 crop with a 64x64 limit becomes 64x64
		    				// without keeping its aspect ratio, while a 50x50 crop is written as
		    				// it is.
		    				if(photo.getWidth() > mSizeWidth || photo.getHeight() > mSizeHeight){
		    					Log.i("aee", "AEEUploadHead createScaledBitmap " + photo.getWidth() + mSizeWidth);
		    					photo = Bitmap.createScaledBitmap(photo, mSizeWidth, mSizeHeight, true);
		    				}else{
		    					Log.i("aee", "AEEUploadHead  " + photo.getWidth() + mSizeWidth);
		    				}
		    				
		    				// The format follows the extension text in the output name: ".jpg" is
		    				// JPEG, any other name PNG.
		    				if(mOutPutName.contains(".jpg")){
		    					// The quality of 90 matters only for JPEG; PNG is lossless and
		    					// ignores it.
		    					photo.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		    				}else{
		    					photo.compress(Bitmap.CompressFormat.PNG, 90, fos);
		    				}
		    				fos.flush();
		    				fos.close();
		    				
		    				// Success goes out on two channels: JNI message 29, and
		    				// takeHeadResultComm, which forwards only when the takeheadex path set
		    				// its flag.
		    				AEEJNIBridge.sendMessage(29, AEEUploadHeadHelper.TAKE_PHOTORESULT_SUCC, mOutPutDir + "/" + mOutPutName);
		    				AEEUploadHeadHelper.takeHeadResultComm(AEEUploadHeadHelper.TAKE_PHOTORESULT_SUCC, mOutPutDir + "/" + mOutPutName);
		    				// On the gallery path mTempImage is empty, so this deletes nothing.
		    				deleteTempPhoto();
		    				saved = true;
		    			}
		    		} catch (FileNotFoundException e) {
		    			e.printStackTrace();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		} finally {
		    			try {
		    				if(fos != null){
		    					fos.close();
		    				}
		    			} catch (IOException e) {
		    			}
		    		}
		    		// Reached after success or a caught I/O error alike; a picture that was not
		    		// saved ends the flow as a cancel.
		    		if(!saved){
		    			sendCancel();
		    		}
		    		finish();
	        	}else{
	        		// a crop answer without the picture
	        		finish();
	        		sendCancel();
	        	}
	        }
	        super.onActivityResult(requestCode, resultCode, data);
		}
	}		

	private void sendCancel() {
		// Reports the cancel on both channels with no image path.
		AEEJNIBridge.sendMessage(29, AEEUploadHeadHelper.TAKE_PHOTORESULT_CANCEL, null);
		AEEUploadHeadHelper.takeHeadResultComm(AEEUploadHeadHelper.TAKE_PHOTORESULT_CANCEL, null);
	}

	/**
	 * 缩放图片
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Log.i("aee", "startPhotoZoom :" + uri);
		// Asks the crop screen for a 1:1 crop sized mSizeWidth by mSizeHeight, returned as a
		// bitmap in the result's "data" extra rather than as a file; the answer arrives as
		// PHOTO_TO_SAVE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", mSizeWidth);
		intent.putExtra("outputY", mSizeHeight);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_TO_SAVE);
	}
}
