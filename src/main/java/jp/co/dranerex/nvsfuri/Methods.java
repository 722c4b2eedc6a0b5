/*
 * Moves image data between Android storage and native code. A gallery URI or a camera bitmap is
 * loaded, downsampled, flattened to an int[] of pixels and handed to storePhotoImage. A JPEG from
 * the gallery is instead passed as raw bytes to readExifStoreData. machine_saveToGallery writes an
 * ARGB buffer as a JPEG on external storage and registers it with MediaStore. setMainHandler and
 * setContentResolver must be called before the gallery and save paths run, since those paths post
 * error codes to the handler and open streams through the resolver. The public fields mImageUri,
 * mWriteImageUri, mBitmap and the alert pair are shared state, and saveState/restoreState carry
 * the scene and URIs across activity recreation.
 */
package jp.co.dranerex.nvsfuri;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

class Methods
{
	/**
	 * 64 KiB, used for the copy buffer and both buffered streams in readImageByte.
	 */
	public static final int IO_BUFFER_SIZE = 64 * 1024;
	/**
	 * The load methods declare their own local bi arrays, which shadow this field.
	 */
	int[] bi = new int[1024*4];

	private Handler mainHandler = null;
	private ContentResolver contentResolver = null;

	public Uri    mImageUri = null;
	public Uri    mWriteImageUri = null;
	public Bitmap mBitmap = null;
	/**
	 * alert_type is the last message code posted; alert_result is -1 until a result is stored, and
	 * alert_message reads both.
	 */
	public int alert_type = -1;
	public int alert_result = -1;
	public int mScene = -1;
	public int mModel = 0;

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}
	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * Device class from a lowercase substring match on the model. so-01b gives 2, or 1 if the
	 * release string contains "1.6" (so "1.6.1" also matches). The other groups give 3, 4 or 5,
	 * and any other model keeps 0.
	 */
	public Methods(Context context) {
		PrintDebugString(Build.MODEL);

		// 機種ごとの分類
		mModel = 0;
		if(Build.MODEL.toLowerCase().contains("so-01b")) {
			mModel = 2;
			if(Build.VERSION.RELEASE.contains("1.6")) {
				mModel = 1;
			}
		} else if(Build.MODEL.toLowerCase().contains("is01")
			||Build.MODEL.toLowerCase().contains("sh-10b")
			||Build.MODEL.toLowerCase().contains("is03")) {
			mModel = 3;
		} else if(Build.MODEL.toLowerCase().contains("sc-02b")
				||Build.MODEL.toLowerCase().contains("sc-01c")) {
			mModel = 4;
		} else if(Build.MODEL.toLowerCase().contains("x06ht")) {
			mModel = 5;
		}		


	}

	/**
	 * The body is empty, so debug calls print nothing, though their string arguments are still
	 * built.
	 */
	public static final void PrintDebugString(String str) {
	}

	/**
	 * Returns 0 for Japanese and 1 for any other language.
	 */
	public int getLanguage()
	{
		String lang = Locale.getDefault().getLanguage();
		if(lang.equals(Locale.JAPANESE.getLanguage())){
			return 0; // 日本語
		}
		return 1; // その他（主に英語）
	}


	/**
	 * Skips the post if the same type is still waiting for a result. For example, two calls of
	 * alert_message(3) with no result stored between them send one message. Otherwise it records
	 * the type, clears the result and posts a message whose what is the type.
	 */
	public void alert_message(int type) {
		if(alert_type == type && alert_result < 0) {
			return;
		}
		alert_type = type;
		alert_result = -1;
		mainHandler.sendMessage(mainHandler.obtainMessage(type));
	}


	public int getAlertResult() {
		return alert_result;
	}

	/**
	 * data holds x*y ARGB pixels. Returns 1 once the JPEG is written and registered, otherwise 0.
	 * An unmounted card or any exception posts SHOW_SAVING_ERROR.
	 */
	public int machine_saveToGallery(int[] data,int x, int y) {
		// The unmounted branch returns 0 without touching the filesystem.
		boolean ret = false;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_SAVING_ERROR));
		}else{
			System.gc();
			try{
				File SDCard        = Environment.getExternalStorageDirectory();
				File ShakinchangeDir = new File(SDCard.getPath(),"shakinchange");
				// Creates only this one directory under the storage root if it is missing.
				if(!ShakinchangeDir.exists()){
					//存在しなければディレクトリを作成する
					ShakinchangeDir.mkdir();
				}
				Calendar calendar = Calendar.getInstance();
				// The name is the current time in milliseconds, so saves made in different
				// milliseconds never share a file.
				File filename = new File(ShakinchangeDir.getPath(),String.valueOf(calendar.getTimeInMillis())+".jpg");
				mWriteImageUri = Uri.fromFile(filename);
				OutputStream opstream;

				System.gc();
				// An array shorter than x*y makes createBitmap throw, which the catch below turns
				// into the saving error.
				Bitmap bitmap = Bitmap.createBitmap(data, x, y, Bitmap.Config.ARGB_8888);

				opstream = contentResolver.openOutputStream(mWriteImageUri);
				try {
					// JPEG at quality 90; the stream is closed even if compress throws.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, opstream);
				} finally {
					if (opstream != null) {
						opstream.close();
					}
				}

				bitmap.recycle();
				data = null;
				System.gc();
				ContentValues  values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE,"SHAKIN'CHANGE PHOTO");
				values.put(MediaStore.Images.Media.DESCRIPTION,"taken with Android");
				values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
				// The path and byte size of the written file make the MediaStore entry point at
				// that file.
				values.put(MediaStore.Images.Media.DATA, mWriteImageUri.getPath());
				values.put(MediaStore.Images.Media.SIZE, filename.length());
				contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				ret = true;

			}catch(Exception e){
				PrintDebugString(e.toString());
				mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_SAVING_ERROR));
			}
		}
		return (ret)?1:0;
	}
	// ------------------------------------------------------

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[IO_BUFFER_SIZE];
		int len;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}
	//引数のUriを元にImage fileのbyte[]をreturn
	byte[] readImageByte(Uri imageUri) {
		if (imageUri == null) {
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(contentResolver.openInputStream(imageUri), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(baos, IO_BUFFER_SIZE);
			copy(in, out);
			out.flush();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) {}
			}
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}
		
		return baos.toByteArray();
	}
	
	private BitmapFactory.Options getImageInfo(byte[] array) {
		
		BitmapFactory.Options opt = null;
		
		if (array != null) {
			opt = new BitmapFactory.Options();
			// Decodes only the header to fill outWidth, outHeight and outMimeType, without
			// allocating pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(array, 0, array.length,opt);
		}
		return opt;
	}
	
	public int machine_loadFromGallery() {
		boolean ret = false;

		//mImageUriを元に画像のbyte[]を読み込む
		if( mImageUri != null ){
			PrintDebugString("loadFromGallery: " + mImageUri.toString());
			//save file path
			copyFilename(mImageUri.toString()); //Native

			System.gc();
			
			byte[] array = readImageByte(mImageUri);
			if (array != null) {
				
				//画像のxyサイズを取得する
				BitmapFactory.Options opt = getImageInfo(array);
				
				if (opt == null) {
					mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_READ_ERROR));					
				} else {
					// JPEG bytes go straight to native code for EXIF handling, and no bitmap is
					// decoded in Java on this branch.
					if ("image/jpeg".equals(opt.outMimeType)) {
						// jpegだけexifを処理
						int degree = readExifStoreData(array, array.length); // Native
						PrintDebugString("file size = "+array.length);
						PrintDebugString("exif orientation = "+degree);
					} else {
						//1024*1024以上の画像の場合はダウンサイジングして読み込む
						int xs = opt.outWidth / 1024 + 1;
						int ys = opt.outHeight /1024 + 1;
						opt.inJustDecodeBounds = false;
						opt.inSampleSize = Math.max(xs, ys);
						
						// Bytes that cannot be decoded end here with a null bitmap, SHOW_READ_ERROR and
						// a return of 0.
						Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length,opt);
						if (bitmap == null) {
							mainHandler.sendMessage(mainHandler.obtainMessage(NVSActivity.SHOW_READ_ERROR));
							return 0;
						}
						System.gc();
						// After a real decode, outWidth and outHeight hold the sampled bitmap's
						// size, so this array matches the bitmap's pixels.
						int[] bi = new int[opt.outWidth*opt.outHeight];
						// 静止画を取得
						bitmap.getPixels(bi,0,opt.outWidth,0,0,opt.outWidth,opt.outHeight);
						// 静止画を解放
						bitmap.recycle();
						bitmap = null;
						//jni側で画像をglのテクスチャ用データとして格納して貰えるようにjni側に渡す
						System.gc();
						storePhotoImage(bi,opt.outWidth,opt.outHeight);
					}
					System.gc();
					// Reported as success for both the native JPEG path and the Java decode path.
					ret = true;
				}
			}
		}

		return (ret)?1:0;
	}
	/**
	 * Uses the camera bitmap if one is set; with mBitmap null it falls back to the gallery load.
	 */
	public int machine_loadFromCamera() {
		boolean ret = false;
		System.gc();

		if( mBitmap != null){
			int x = mBitmap.getWidth();
			int y = mBitmap.getHeight();
			PrintDebugString("XY("+x+","+y+")");
			// Each axis is scaled to 1024 on its own, so aspect is not kept. For example,
			// 2048x1536 uses scales 0.5 and about 0.667, and 1200x800 stretches its height by
			// 1.28; both become 1024x1024.
			if(x > 1024 || y > 1024) {
				float scaleWidth  = (float)1024 / mBitmap.getWidth();
				float scaleHeight = (float)1024 / mBitmap.getHeight();

				// 縮小するのでmatrix
				Matrix matrix = new Matrix();
				// 拡大率
				matrix.postScale(scaleWidth, scaleHeight);
				// 回転角
				matrix.postRotate(0);

				try {
					//bitmapからサイズを取得して正方形のbitmapを作って置き換える
					Bitmap newbmp = Bitmap.createBitmap(mBitmap,0,0,mBitmap.getWidth(),mBitmap.getHeight(),matrix,true);
					// 静止画を解放
					mBitmap.recycle();
					mBitmap = null;

					// 静止画を取得
					System.gc();
					x = newbmp.getWidth();
					y = newbmp.getHeight();
					int[] bi = new int[x*y];
					newbmp.getPixels(bi,0,x,0,0,x,y);
					// 静止画を解放
					newbmp.recycle();
					newbmp = null;

					//jni側で画像をglのテクスチャ用データとして格納して貰えるようにjni側に渡す
					System.gc();
					storePhotoImage(bi,x,y);
					bi = null;
					ret = true;
				} catch(OutOfMemoryError e) {
					return 0;
				}
			} else {
				// Bitmaps no larger than 1024 on both sides are passed on at their own size.
				int[] bi = new int[x*y];
				mBitmap.getPixels(bi,0,x,0,0,x,y);
				// 静止画を解放
				mBitmap.recycle();
				mBitmap = null;

				//jni側で画像をglのテクスチャ用データとして格納して貰えるようにjni側に渡す
				System.gc();
				storePhotoImage(bi,x,y);
				bi = null;
				ret = true;

			}
		}else{
			return machine_loadFromGallery();
		}
		System.gc();
		return (ret)?1:0;
	}

	// ------------------------------------------------------
	public int setFileURI() {
		// Takes the path string from native code and probes it by opening a stream. Only
		// FileNotFoundException gives 0, and mImageUri is set even when the probe fails.
		String fpath = copyFilename2();

		mImageUri = Uri.parse(fpath);
		// これでこけない事を確認
		InputStream in = null;
		try {
			in = contentResolver.openInputStream(mImageUri);
		} catch (FileNotFoundException e) {
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return 1;
	}


	// ------------------------------------------------------
	public Bundle saveState(Bundle savedInstanceState) {
		// Asks native code for the current scene first, so the saved value is up to date.
		mScene = getScene();
		savedInstanceState.putInt("scene",mScene);
		if(mImageUri != null) savedInstanceState.putString("image",mImageUri.toString());
		if(mWriteImageUri != null) savedInstanceState.putString("writeimage",mWriteImageUri.toString());
		return savedInstanceState;
	}
	public void restoreState(Bundle savedInstanceState) {
		String sc;

		// getInt gives 0 when the key is absent. Missing URI keys leave the current fields
		// unchanged.
		mScene = savedInstanceState.getInt("scene");
		PrintDebugString("restore scene = "+mScene);
		sc = savedInstanceState.getString("image");
		if(sc != null) {
			PrintDebugString("restore image = "+sc);
			mImageUri = Uri.parse(sc);
		}
		sc = savedInstanceState.getString("writeimage");
		if(sc != null) {
			PrintDebugString("restore writeimage = "+sc);
			mWriteImageUri = Uri.parse(sc);
		}
	}

	// ------------------------------------------------------

	static public native int copyFilename(String path);
	static public native String copyFilename2();
	static public native int getScene();
	static public native void setScene(int scene);
	static public native void storePhotoImage(int[] data, int x, int y);
	static public native int readExifStoreData(byte[] data, int byteSize);

}
