/*
 * Decodes images from absolute file paths or from the application's assets into Bitmaps. It can
 * downsample and scale them to a target size and turn them upright by their EXIF orientation tag,
 * and it can also write a Bitmap out as JPEG. The size-aware loaders decode twice: a bounds-only
 * pass fills outWidth/outHeight, a sample size is derived from them, and a second pass decodes
 * pixels. Rotation comes either from autoRotateImage/rotateImage, which produce a new bitmap, or
 * from setMatrixRotation, which appends a rotation to the scale matrix so one createBitmap call
 * both scales and turns. Intermediate bitmaps are recycled once a replacement exists.
 */
package com.teldavo.ble.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.teldavo.ble.app.XXApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageUtil { 
	
	
	
	private static String TAG = LoadImageUtil.class.getName();
	
	
	/**
	 * 保存bitmap图像到指定的文件中 
	 * @param bitmap
	 * @param strFilePath 文件名
	 * @param nQuality 质量
	 * @return 0 成功，1 写入失败，2 文件无法打开
	 */
	public static int SaveBitmap ( Bitmap bitmap , String strFilePath , int nQuality) {
		// A null bitmap is reported with the same code 1 as a flush or close failure.
		if ( bitmap == null ) {
			return 1 ;
		}
		
		FileOutputStream fout = null ; 
		OutputStream out = null ;
		
		try {
			// Failing to open the path, for example a missing directory, yields code 2; an
			// existing file is truncated and overwritten.
			fout = new FileOutputStream( strFilePath ) ;
			
            out =  fout ;
            
            // Always encodes JPEG whatever the file extension; nQuality is the 0–100 quality
            // handed to compress.
            bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, out) ;
            
            
            try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				return 1 ;
			}
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2 ;
		}
		
		return 0 ;
	}
	
	
	/**
	 * A leading '/' selects the file system, anything else an asset path, so strFilePath must be
	 * non-empty. With bCenterClip the result is cut from the centre and scaled to exactly the
	 * target size, turned by EXIF; otherwise it is scaled to fit inside the target keeping aspect
	 * ratio, never enlarged. Returns null when decoding fails or on IOException or
	 * OutOfMemoryError.
	 */
	public  static Bitmap loadImageForThumbnail(String strFilePath, int nDesWidth , int nDesHeight , boolean bCenterClip) {
		Bitmap bitmap = null;  
		BitmapFactory.Options opts = new BitmapFactory.Options();

		try {

			LogUtils.i( TAG , "strFilePath:" + strFilePath + " nDesWidth:" + nDesWidth + " nDesHeight:" + nDesHeight) ; 
			
			
			// Bounds-only pass: decoding returns no pixels but fills opts.outWidth and
			// opts.outHeight.
			opts.inJustDecodeBounds = true;

			if (strFilePath.charAt(0) == '/') {
				bitmap = BitmapFactory.decodeFile(strFilePath, opts);
			} else {

				AssetManager am = XXApplication.getInstance()
						.getAssets();
				InputStream is = am.open(strFilePath);

				bitmap = BitmapFactory.decodeStream(is, null, opts);
			}
			
			
			int nSrcWidth = opts.outWidth ;
			int nSrcHeight = opts.outHeight ;
			
			LogUtils.i( TAG , " nSrcWidth:" + nSrcWidth + " nSrcHeight:" + nSrcHeight) ; 

			// Floored source/target ratios per axis, e.g. 4000×1000 to 400×400 gives width ratio
			// 10 and height ratio 2.
			int nHeightRatio = (int) Math.floor( nSrcHeight * 1.0f / nDesHeight);
			int nWidthRatio = (int) Math.floor(nSrcWidth * 1.0f / nDesWidth);
			
			int position = 0 ;
			
			if ( bCenterClip ) {
				// Clipping takes the smaller ratio so both decoded sides stay at least the target
				// and the crop can fill it: the example samples by 2, about 2000×500. The decoder
				// may round the sample size down to a power of two.
				if (nHeightRatio > 1 && nWidthRatio > 1) {

					position = nHeightRatio > nWidthRatio ? nWidthRatio
							: nHeightRatio;
					opts.inSampleSize = position;

				}
			}
		
			else {
				// Fitting takes the larger ratio, so the example samples by 10 to about 400×100;
				// one ratio above 1 is enough.
				if (nHeightRatio > 1 || nWidthRatio > 1) {
					position = (nHeightRatio > nWidthRatio) ? nHeightRatio : nWidthRatio;
					opts.inSampleSize = position;
				}
			}
			
			
			opts.inJustDecodeBounds = false;

			// The asset stream is opened again because the bounds pass has read the first one.
			if (strFilePath.charAt(0) == '/') {
				bitmap = BitmapFactory.decodeFile(strFilePath, opts);
			} else {

				AssetManager am = XXApplication.getInstance()
						.getAssets();
				InputStream is = am.open(strFilePath);

				bitmap = BitmapFactory.decodeStream(is, null, opts);
			}
			
			if (bitmap == null) {
				return null;
			}
			
			
			int nImgWidth = bitmap.getWidth();
			int nImgHeight = bitmap.getHeight();

			LogUtils.i( TAG , "nImgWidth:" + nImgWidth + " nImgHeight:" + nImgHeight) ; 

			
			Bitmap resizeBitmap = null ;
			
			if ( bCenterClip ) { //中心剪裁
				// Under a 90 or 270 degree EXIF rotation the target's width lies along the image's
				// height, so the crop and scale below take the target turned the same way.
				int nOrientation = getImageOrientation ( strFilePath ) ;
				if ( nOrientation == ExifInterface.ORIENTATION_ROTATE_90 || nOrientation == ExifInterface.ORIENTATION_ROTATE_270 ) {
					int nTmp = nDesWidth ;
					nDesWidth = nDesHeight ;
					nDesHeight = nTmp ;
				}
				// 缩放图片的尺寸
				int nCropWidth , nCropHeight ;
				// Compares target and image aspect ratios. Example: image 2000×500 (4.0) and
				// target 400×400 (1.0); 1.0 > 4.0 is false, so the crop keeps the full 500 height
				// and takes width 400·500/400 = 500.
				if ( nDesWidth * 1.0f / nDesHeight > nImgWidth * 1.0f / nImgHeight ) { //如果这样，就限制图像的宽度
					nCropWidth = nImgWidth ;
					nCropHeight = (int)(nDesHeight * nCropWidth / (nDesWidth * 1.0f)) ;
				}
				else { //只在Y轴剪裁
					nCropHeight = nImgHeight ;
					nCropWidth = (int)(nDesWidth * nCropHeight / (nDesHeight * 1.0f)) ;
				}
				
				
				
				
				Matrix matrix = new Matrix();
				// Maps the crop onto the target: 400/500 = 0.8 on both axes gives 400×400 before
				// rotation.
				float scaleWidth = (float)nDesWidth / nCropWidth;
				float scaleHeight = (float)nDesHeight / nCropHeight;
				matrix.postScale(scaleWidth, scaleHeight);
				
				// Rotation is appended after the scale, so the crop rectangle is taken in
				// unrotated image coordinates, against the turned target above.
				setMatrixRotation ( strFilePath , matrix ) ; 
				
				// 得到缩放后的图片
				
				Bitmap retBitmap = null ;

				// The offsets centre the crop: x = (2000 − 500)/2 = 750, y = 0; filtering is on
				// for smoother scaling.
				resizeBitmap = Bitmap.createBitmap(bitmap,
						(nImgWidth - nCropWidth) / 2, (nImgHeight - nCropHeight) / 2, nCropWidth,
						nCropHeight, matrix, true);
				
				// The mutable ARGB_8888 copy is taken before both sources are recycled, so the
				// caller holds the only live bitmap.
				retBitmap = resizeBitmap.copy(Bitmap.Config.ARGB_8888, true);
				
				resizeBitmap.recycle();
				bitmap.recycle();
				
				
				
				return retBitmap ;
			}
			else { //居中显示
				// Starts from the target box and shrinks one side to the image's aspect ratio.
				int nNewWidth = nDesWidth ;
				int nNewHeight = nDesHeight ;
				
				// Example: a decoded 400×100 image (4.0) in a 400×400 target (1.0) is
				// width-limited, so the new height is 400·100/400 = 100.
				if ( nImgWidth * 1.0 / nImgHeight > nDesWidth * 1.0 / nDesHeight ) { //限制宽度
					nNewHeight = (int)(nNewWidth * (nImgHeight * 1.0) / nImgWidth) ;
				}
				else { //限制高度
					nNewWidth = (int)(nNewHeight * (nImgWidth * 1.0) / nImgHeight) ;
				}
				
				// 计算缩放比例
				float scaleWidth = (float) nNewWidth / nImgWidth;
				float scaleHeight = (float) nNewHeight / nImgHeight;
				
				// In that example both scales are 1, so the decoded bitmap is returned as is; on
				// this path no EXIF rotation is applied.
				if (scaleWidth >= 1 && scaleHeight >=1 ) { //缩放比例不小于一时直接返回原图
					return bitmap ;
				}

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				
				// The rotation is appended after scaling, so under 90 or 270 degrees the result
				// has nNewHeight×nNewWidth.
				setMatrixRotation ( strFilePath , matrix ) ; 
				
				// 得到缩放后的图片
				resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0,  
                        bitmap.getWidth(), bitmap.getHeight(),  
                        matrix, true ); 
				
				
				LogUtils.i( "CommonUtility" , "resizedBitmap width:" + resizeBitmap.getWidth() + " resizedBitmap height:" + resizeBitmap.getHeight() ) ;
				
			
				// 释放原始图片占用的内存，防止out of memory异常发生
				bitmap.recycle();
				
				return resizeBitmap ;
			}
			

		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	
	
	/**
	 * @param context
	 * @param strFilePath
	 *            图片文件路径
	 * @param nTargetWidth
	 *            图片目标宽度
	 * @param nTargetHeight
	 *            图片目标高度
	 * @return
	 */
	public static Bitmap loadImageForScale(Context context,
			String strFilePath, int nTargetWidth, int nTargetHeight) {

		Bitmap bitmap = null;

		BitmapInfo bitmapInfo = new BitmapInfo();
		
		// The callee takes width and height before the path; the filled BitmapInfo is discarded.
		bitmap = LoadImageUtil.loadImageForScaleAndMoreInfo(context,nTargetWidth, nTargetHeight , strFilePath, bitmapInfo);
		
		return bitmap;

	}
	
	
	/**
	 * Decodes a file-system path only, samples it down, turns it upright by EXIF and scales it
	 * uniformly to fit the view without enlarging. bitmapInfo must be non-null and receives the
	 * source size plus media-store location and date. Returns null if decoding fails.
	 */
	public static Bitmap loadImageForScaleAndMoreInfo(Context context ,int nViewWidth, int nViewHeight , String strFilePath, BitmapInfo bitmapInfo) {
		Bitmap bitmap = null;

		if ( strFilePath != "" ) {
			
			// Looks the path up in the media store first; this needs a context that has a content
			// resolver.
			LoadImageUtil.getLatitudeAndLongitude(context, strFilePath, bitmapInfo);

			
            Options opts = new BitmapFactory.Options();              
            //得到图片的宽和高  
            opts.inJustDecodeBounds = true;   
            
            BitmapFactory.decodeFile(strFilePath, opts) ;  
            
            // Records the full file size, not the sampled one returned.
            bitmapInfo.m_nImgSrcWidth = opts.outWidth ;
            bitmapInfo.m_nImgSrcHeight = opts.outHeight ;
            
            
            
            // Larger-ratio rule as in thumbnail fitting: 3000×4000 into 720×1280 gives ratios 3
            // and 4, so sample 4, about 750×1000.
            int nHeightRatio = (int) Math.floor(opts.outHeight * 1.0f / nViewHeight);  
            int nWidthRatio = (int) Math.floor(opts.outWidth * 1.0f / nViewWidth) ;
            
            int position  = 0 ;
            if (nHeightRatio > 1 || nWidthRatio > 1) {  
                position = (nHeightRatio > nWidthRatio)?nHeightRatio:nWidthRatio;  
                opts.inSampleSize = position; 
            }
            
            opts.inJustDecodeBounds = false;
            
            bitmap = BitmapFactory.decodeFile(strFilePath, opts);
            
            if (bitmap != null) {
				int nOrientation = getImageOrientation(strFilePath);

				Bitmap outBitmap = null;

				// Each rotation yields a new bitmap and recycles the old one; for 90 and 270 the
				// recorded source size is swapped to describe the upright image.
				if (nOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
					outBitmap = rotateImage(bitmap, 90);
					
					int nTemp = bitmapInfo.m_nImgSrcWidth;
					bitmapInfo.m_nImgSrcWidth = bitmapInfo.m_nImgSrcHeight;
					bitmapInfo.m_nImgSrcHeight = nTemp;
					
					bitmap.recycle();
					bitmap = null;

					bitmap = outBitmap;
					
					
				} else if (nOrientation == ExifInterface.ORIENTATION_ROTATE_180) // 旋转180度
				{

					outBitmap = rotateImage(bitmap, 180);

					bitmap.recycle();
					bitmap = null;

					bitmap = outBitmap;
				} else if (nOrientation == ExifInterface.ORIENTATION_ROTATE_270) // 旋转270度
				{

					outBitmap = rotateImage(bitmap, 270);
					
					int nTemp = bitmapInfo.m_nImgSrcWidth;
					bitmapInfo.m_nImgSrcWidth = bitmapInfo.m_nImgSrcHeight;
					bitmapInfo.m_nImgSrcHeight = nTemp;

					bitmap.recycle();
					bitmap = null;

					bitmap = outBitmap;
				}
				
				// Uniform fit: a rotated 1000×750 into 720×1280 gives scales 0.72 and about 1.71,
				// so 0.72 and about 720×540.
				float scaleWidth = ((float) nViewWidth / bitmap
						.getWidth());
				float scaleHeight = ((float) nViewHeight / bitmap
						.getHeight());
				float minScale = Math.min(scaleWidth, scaleHeight);
				
				// An image already inside the view is kept at scale 1, never enlarged.
				if ( bitmap.getWidth () <= nViewWidth && bitmap.getHeight() <= nViewHeight ) { //如果小于显示区域则不缩放
					minScale = 1 ;
				}
				
				
				int nDestWidth = (int) (bitmap.getWidth() * minScale);
				int nDesHeight = (int) (bitmap.getHeight() * minScale);
				
				// 创建操作图片用的matrix对象
				Matrix matrix = new Matrix();
				// Filtering is off here, unlike the other scaling paths.
				matrix.postScale(minScale, minScale);
				// 得到缩放后的图片
				 Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,  
                         bitmap.getWidth(), bitmap.getHeight(),  
                         matrix, false );  
				
				// At scale 1 createBitmap may hand back the source itself, which must not be recycled.
				if (resizedBitmap != null && resizedBitmap != bitmap) {
					// 释放原始图片占用的内存，防止out of memory异常发生
					bitmap.recycle();
					bitmap = null;

					bitmap = resizedBitmap;
				}
			}
		}
		
		return bitmap ;
	}
	
	public static Bitmap loadImage( String strFilePath ) {
		// Full-size load: file paths also get EXIF rotation; asset loads do not.
		if ( strFilePath == null || strFilePath.isEmpty() ) {
			return null ; 
		}
		
		if ( strFilePath.charAt(0) == '/' ) {
			return loadImageFromSDFile( strFilePath ) ; 
		}
		
		
		
		return loadImageFromAssets ( XXApplication.getInstance(), strFilePath ) ;
	}
	
	/**
	 * Samples by the smaller of the per-axis integer ratios, keeping each side at least its target
	 * when both exceed it. Example: 4000×3000 to 800×800 gives 5 and 3, so 3. Targets must be
	 * positive: a zero target with a larger source divides by zero.
	 */
	public static Bitmap loadImageFromSDFile ( String strFilePath , int nTargetWidth , int nTargetHeight) {
		
		Bitmap bitmap = null;

		{
            Options opts = new BitmapFactory.Options();              
            //得到图片的宽和高  
            opts.inJustDecodeBounds = true;   
            
            BitmapFactory.decodeFile(strFilePath, opts) ;  
            LogUtils.i( "loadImageFromSDFile" , "\u56fe\u7247\u539f\u5bbd" + opts.outWidth +" \u56fe\u7247\u539f\u9ad8" + opts.outHeight) ; 
            
            int nWidthSampleSize = 1 , nHeightSampleSize = 1 ;
            
            if ( nTargetWidth < opts.outWidth ) {
            	nWidthSampleSize = opts.outWidth / nTargetWidth ; 
            }
            
            if (  nTargetHeight < opts.outHeight ) {
            	nHeightSampleSize = opts.outHeight / nTargetHeight ; 
            }
            
            LogUtils.i( "loadImageFromSDFile"  , "nWidthSampleSize" + nWidthSampleSize + " nHeightSampleSize" + nHeightSampleSize) ;
            
            opts.inSampleSize = Math.min( nWidthSampleSize, nHeightSampleSize ) ;
            
            LogUtils.i( "loadImageFromSDFile"  , "inSampleSize=" + opts.inSampleSize) ;
            
            opts.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(strFilePath, opts);
            
            
            
            if (bitmap != null) {
				// autoRotateImage returns null when no turn is needed; the decoded bitmap is then
				// kept, otherwise it is replaced and recycled.
				Bitmap newBitmap = autoRotateImage(strFilePath, bitmap);
				
				if ( newBitmap != null ) {
					bitmap.recycle();
					bitmap = newBitmap  ;
				}

			}
        } 
		
		
		return bitmap ;
	}
	
	
	/**
	 * Decodes at full resolution, then applies the same EXIF rotation as the sized overload.
	 */
	public static Bitmap loadImageFromSDFile ( String strFilePath ) {
		
		
		
		Bitmap bitmap = null;

		{
            Options opts = new BitmapFactory.Options();              
            opts.inJustDecodeBounds = false;   
            bitmap = BitmapFactory.decodeFile(strFilePath, opts);
            
            if (bitmap != null) {
				Bitmap newBitmap = autoRotateImage(strFilePath, bitmap);
				
				if ( newBitmap != null ) {
					bitmap.recycle();
					bitmap = newBitmap  ;
				}

			}
        } 
		
		
		return bitmap ;
	}
	
	
	
	/**
	 * Returns null when the asset cannot be opened; no EXIF rotation is applied.
	 */
	public static  Bitmap loadImageFromAssets(Context context ,String strFilePath) {
		
		Bitmap bitmap ; 
		Options opts = new BitmapFactory.Options();  
		opts.inJustDecodeBounds = false;   
		opts.inSampleSize = 1 ;
		
        try 
        {           
            InputStream is =context.getAssets().open(strFilePath);              
            
            bitmap  = BitmapFactory.decodeStream(is);                  
        
        }catch(IOException e){ 
        	return null ;
        }
        
        return bitmap ;
	}
	

	/**
	 * Returns a new rotated bitmap for EXIF 90, 180 or 270. It returns null for a null bitmap or
	 * any other orientation, including flips and an unreadable tag. The input stays owned by the
	 * caller.
	 */
	public static Bitmap autoRotateImage( String strFilePath , Bitmap bitmap ) {
		if ( bitmap == null ) {
			return null ; 
		}
		
		int nOrientation = getImageOrientation ( strFilePath ) ;
		
		Bitmap outBitmap = null ;
		
		switch ( nOrientation ) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			outBitmap = rotateImage(bitmap , 90) ;
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			outBitmap = rotateImage(bitmap , 180) ;
			break ;
		case ExifInterface.ORIENTATION_ROTATE_270:
			outBitmap = rotateImage(bitmap , 270) ;
			break ;
		default:
			break ;
		}
		
		
		return outBitmap ;
	}
	
	/**
	 * A missing tag reads as 1, ORIENTATION_NORMAL; an IOException leaves that same default.
	 */
	public static int getImageOrientation ( String strFilePath ) {
		ExifInterface exif = null ;
		int nOrientation = ExifInterface.ORIENTATION_NORMAL ;
		
		try {
			exif = new ExifInterface( strFilePath ) ;
			
			nOrientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) ; 
			
		} catch (IOException e) {
		}
		
		return nOrientation ; 
	}
	
	/**
	 * For 90 and 270 the new bitmap's width and height are swapped.
	 */
	private static Bitmap rotateImage ( Bitmap bitmap , int nAngle ) {
		Matrix matrix = new Matrix(); 
		matrix.setRotate(nAngle); 
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); 
		return newBitmap ;
	}
	
	/**
	 * Reads the same EXIF tag as getImageOrientation and post-concatenates the matching rotation;
	 * other values leave the matrix as it was.
	 */
	private static void setMatrixRotation ( String strFilePath , Matrix matrix )  {
		
		ExifInterface exif = null ;
		int nOrientation = ExifInterface.ORIENTATION_NORMAL ;
		
		try {
			exif = new ExifInterface( strFilePath ) ;
			
			nOrientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) ; 
			
		} catch (IOException e) {
			
		}
		
		switch ( nOrientation ) {
		
		
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90f) ;
			break ;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180f) ;
			break ;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270f) ;
			break ;
		default:
			break ;
		}
		
	}
		
	
	
	
	
	
	/**
	 * Out-parameter filled by loadImageForScaleAndMoreInfo.
	 */
	public static class BitmapInfo {

		/**
		 * Milliseconds: DATE_TAKEN directly, or DATE_MODIFIED seconds times 1000.
		 */
		public long m_dateTaken ;
		public String m_strLatitude;
		public String m_strLongitude;

		public Bitmap m_bitmap;

		/**
		 * Full-resolution source size, swapped for 90 and 270 rotations so it describes the
		 * upright image.
		 */
		public int m_nImgSrcWidth;
		public int m_nImgSrcHeight;

	}
	
	/**
	 * Queries external images whose DATA column equals the path exactly. Each matching row
	 * overwrites the fields, so the last row wins; no match leaves them unchanged.
	 */
	private static void getLatitudeAndLongitude( Context context , String strFilePath,
			BitmapInfo pBitmapInfo) {

		final String[] columns = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_MODIFIED};

		ContentResolver cr =  context.getContentResolver();
		Cursor cursor = MediaStore.Images.Media.query(cr,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				MediaStore.Images.Media.DATA + "=?",
				new String[] { strFilePath }, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {

				pBitmapInfo.m_strLatitude = cursor.getString(cursor
						.getColumnIndex(Images.Media.LATITUDE));

				pBitmapInfo.m_strLongitude = cursor.getString(cursor
						.getColumnIndex(Images.Media.LONGITUDE));

				pBitmapInfo.m_dateTaken = cursor.getLong(cursor
						.getColumnIndex(Images.Media.DATE_TAKEN));
				
				// A taken-date below 10 is treated as absent and replaced by the modified date,
				// which is in seconds where the taken-date is in milliseconds.
				if ( pBitmapInfo.m_dateTaken < 10 ) {
					pBitmapInfo.m_dateTaken = cursor.getLong(cursor
							.getColumnIndex(Images.Media.DATE_MODIFIED)) * 1000;
				}

			} while (cursor.moveToNext());
		}

		cursor.close();
	}


}
