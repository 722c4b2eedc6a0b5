/*
 * Hosts the native-backed GL view full screen, passes accelerometer shakes to native code, and
 * carries out the UI and external-activity requests that arrive as messages on mHandler. onCreate
 * hands mHandler and the content resolver to the renderer's methods object before anything else
 * runs. MainHandler answers each message code by showing a dialog or toast, toggling a black
 * overlay, or launching an activity. Results come back through the shared methods fields
 * alert_result, mImageUri, mWriteImageUri and mBitmap, which onActivityResult fills when a
 * launched activity returns. Saved state is round-tripped through a bundle stored under the
 * app-name string key.
 */
package jp.co.dranerex.nvsfuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is also its own accelerometer listener, registered in onResume and removed in
 * onPause.
 */
public class NVSActivity extends Activity implements SensorEventListener  {

	/**
	 * Native hook that receives the filtered acceleration components and their magnitude once a
	 * shake passes both the threshold and the interval checks in onSensorChanged.
	 */
	private native static void updateFaceParts(float x, float y, float z, float alpha);
	/**
	 * Called from onPause only when the activity is finishing, so it runs once on exit and not
	 * each time the app goes to the background.
	 */
	private native static void pushStorageData();
	
  static {System.loadLibrary("nvsfuri");}
	
	private NVSGLSurfaceView 	mGLView;
	
	/**
	 * Message what-codes dispatched by MainHandler.handleMessage; a code with no matching case
	 * falls through the switch with no effect.
	 */
	public static final int		SHOW_WEB_ALERT = 0;
	public static final int		SHOW_EXIT_ALERT = 1;
	public static final int		SHOW_GALLERY = 2;
	public static final int		TAKE_PHOTO = 3;
	public static final int		SEND_MAIL = 4;
	public static final int		SHOW_READ_WAIT = 6;
	public static final int		SHOW_READ_ERROR = 7;
	public static final int		SHOW_SAVING_WAIT = 8;
	public static final int		SHOW_SAVING_FINISH = 9;
	public static final int		SHOW_SAVING_ERROR = 10;
	public static final int		SHOW_TOAST_FINISH = 11;
	public static final int		SHOW_TWITTER = 12;
		
	
	/**
	 * Built at field initialisation on the main thread, so the no-argument Handler binds to the
	 * main looper and handleMessage runs there.
	 */
	private Handler				mHandler = new MainHandler();
	/**
	 * The one progress toast shared by the save and load cases; it is cancelled before a new one
	 * is shown so messages do not queue up.
	 */
	private Toast				mToast;
	/**
	 * Full-screen black overlay drawn over the GL view; shown while a save is in progress and
	 * hidden by the finish, error, mail and twitter cases.
	 */
	private LinearLayout 		fadeLayout;

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult.
   */
  private static final int 	GALLERY_ACTIVITY = 1;
  private static final int 	CAMERA_ACTIVITY = 2;
  private static final int 	MAIL_ACTIVITY = 3;
  
  private SensorManager sensorManager;
  private Sensor accelerometer;  
  /**
   * Minimum gap in milliseconds between two reported shakes; lastTime starts at 0, so the first
   * shake is never held back by it.
   */
  private static final long kMinShakeInterval = 500;
  /**
   * Running low-pass estimate of the gravity part on each axis, reset to zero in onCreate.
   */
  private float myAccelerometer[] = new float[3]; 
  private long lastTime;

  /**
   * kAccelerationThreshold is the minimum magnitude, in m/s², of the filtered vector that counts
   * as a shake; kFilteringFactor is the weight each new sample gets in the running average.
   */
  private static final float kAccelerationThreshold = 7.0f;
  private static final float kFilteringFactor = 0.1f;

  @Override protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	// Window features must be requested before any content view is set, which is why these
    	// calls come before setContentView.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
		
    mGLView = new NVSGLSurfaceView(this);
    // The methods object needs the handler and the resolver before it can send messages or read
    // media, so both are set before the view is shown.
    mGLView.mRenderer.methods.setMainHandler(mHandler);
    mGLView.mRenderer.methods.setContentResolver(getContentResolver());
    
    setContentView(mGLView);

    // The overlay is added after the GL view with addContentView, so it is drawn on top and hides
    // the view when visible.
    fadeLayout = new LinearLayout(this);
    fadeLayout.setBackgroundColor(Color.BLACK);
    fadeLayout.setVisibility(View.INVISIBLE);
    
    LinearLayout.LayoutParams	params = 
    	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    addContentView(fadeLayout, params);

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    myAccelerometer[0] = 0;
    myAccelerometer[1] = 0;
    myAccelerometer[2] = 0;
    
    	// Only the first accelerometer is used. With an empty list, accelerometer stays null,
    	// onResume registers no listener, and no shake is ever reported.
    	List<Sensor> listSensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
      	if (listSensors.size() > 0) {        	
          	accelerometer = listSensors.get(0);
      	}
    
    // State comes back under the same app-name key that onSaveInstanceState writes; a missing
    // inner bundle leaves the renderer at its defaults.
    if (icicle != null) {
    	Bundle state = icicle.getBundle(getString(R.string.app_name));
        if (state != null) {
        	mGLView.mRenderer.methods.restoreState(state);
        }
    }
    
  }

  @Override protected void onResume() {
    super.onResume();
    mGLView.onResume();
    // SENSOR_DELAY_UI gives a moderate sample rate, enough for shake detection.
    if (accelerometer != null) {
        sensorManager.registerListener(this,
                accelerometer,
                SensorManager.SENSOR_DELAY_UI);
    }    
  }

  @Override protected void onPause() {
    // The listener is removed first so no sensor event reaches native code while the view is
    // paused.
    sensorManager.unregisterListener(this);
    super.onPause();
    mGLView.onPause();
    if (isFinishing())
    {
        pushStorageData();
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mGLView.onDestroy();
  }


  /**
   * Each axis is fed through a moving average (new = 0.1 × sample + 0.9 × old) that tracks
   * gravity, and the sample minus that average is the sudden part. For example, a first reading of
   * 9.8 with the average at 0 moves the average to 0.98 and leaves 8.82, which alone passes 7.0. A
   * steady reading converges on the average, so the difference falls toward zero.
   */
  public void onSensorChanged(SensorEvent event) {
      // Events from any other sensor are ignored.
      if (event.sensor == accelerometer) {
          myAccelerometer[0] = event.values[0] * kFilteringFactor + myAccelerometer[0] * (1.0f - kFilteringFactor);
          myAccelerometer[1] = event.values[1] * kFilteringFactor + myAccelerometer[1] * (1.0f - kFilteringFactor);
          myAccelerometer[2] = event.values[2] * kFilteringFactor + myAccelerometer[2] * (1.0f - kFilteringFactor);

          float accelX = event.values[0] - myAccelerometer[0];
          float accelY = event.values[1] - myAccelerometer[1];
          float accelZ = event.values[2] - myAccelerometer[2];

          // Magnitude of the sudden part; for example, components 3, 4 and 0 give 5, which is
          // below 7.0 and is ignored.
          float alpha = (float)Math.sqrt(accelX*accelX + accelY*accelY + accelZ*accelZ);
          // Both conditions must hold, and lastTime moves only when a shake is reported, so
          // continued shaking yields at most one report per 500 ms.
          if (alpha >= kAccelerationThreshold && 
        		  System.currentTimeMillis() > lastTime + kMinShakeInterval) {
       		  
       		  updateFaceParts(accelX , accelY, accelZ, alpha);
       		  lastTime = System.currentTimeMillis();
          }
      }
  }

  /**
   * Accuracy changes are ignored; the method exists only to satisfy SensorEventListener.
   */
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
    
  /**
   * Runs on the main thread and turns message codes into dialogs, toasts, overlay changes and
   * activity launches, writing outcomes to the methods object's alert_result and image fields.
   */
  private class MainHandler extends Handler {
	    @Override  
	    public void handleMessage(Message msg){
	    	switch(msg.what) {

	    	case SHOW_WEB_ALERT:
	    		{
		    		// alert_result is cleared before launch. When the activity is missing, the
		    		// early return acts like break, because nothing follows the switch.
		    		mGLView.mRenderer.methods.alert_result = 0;
		    		
		    		Intent intent = new Intent(NVSActivity.this, InfoActivity.class);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    		
		            try{
		            	startActivity(intent);
	    			} catch (ActivityNotFoundException e) {
	    	    		Toast toast = Toast.makeText(NVSActivity.this, 
	    	    				R.string.label_not_found_error, Toast.LENGTH_SHORT);
	    	    		toast.show();
	    				return;
	    	    	}
	    		}
	    			
	    		break;
	    		
	    	// Clears any save-progress UI before passing the saved image's path to
	    	// TwitterActivity; mWriteImageUri must already be set, since getPath is called on it.
	    	case SHOW_TWITTER:
	    		{
	    		    mGLView.mRenderer.methods.alert_result = 0;
	    		    fadeLayout.setVisibility(View.INVISIBLE);
	    		    if (mToast != null)
	    		    {
	    		        mToast.cancel();
	    		        mToast = null;
	    		    }
	    		    
	    		    Intent intent = new Intent(NVSActivity.this, TwitterActivity.class);
	                intent.putExtra(TwitterActivity.MEDIA_FILE, mGLView.mRenderer.methods.mWriteImageUri.getPath());
	    		    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    		    
		            try{
		            	startActivity(intent);
	    			} catch (ActivityNotFoundException e) {
	    	    		Toast toast = Toast.makeText(NVSActivity.this, 
	    	    				R.string.label_not_found_error, Toast.LENGTH_SHORT);
	    	    		toast.show();
	    				mGLView.mRenderer.methods.alert_result = 0;	        	    
	    				return;
	    	    	}
	    		}
	    		break;
	    		
	    	// The dialog cannot be cancelled, so alert_result changes only on a button press: 0
	    	// for OK, 1 for Cancel.
	    	case SHOW_EXIT_ALERT:
		        {
		        	AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);
		        	ad.setTitle(R.string.app_name); 
		        	ad.setMessage(R.string.label_exit); 
		        	ad.setPositiveButton(R.string.label_ok, 
		        	new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			mGLView.mRenderer.methods.alert_result = 0;
		        			}
		        		});
		        		    
		        	ad.setNegativeButton(R.string.label_cancel, 
		        	new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			mGLView.mRenderer.methods.alert_result = 1;
		        			}
		        		});

		        	ad.setCancelable(false);
		        	ad.create();
		        	ad.show();
		        }
		        break;
		        
	    	case SHOW_SAVING_WAIT:
	    	{
	    	    // Saving needs mounted external storage. Without it, an error dialog is shown and
	    	    // alert_result is set to 1 at once; show does not block, so the OK button sets it
	    	    // back to 0 later.
	    	    String state = Environment.getExternalStorageState();
	    	    if (!state.equals(Environment.MEDIA_MOUNTED)) 
	    	    {
	    	    	AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);
	    	        ad.setTitle(R.string.app_name); 
	    	        ad.setMessage(R.string.label_save_failed); 
	    	        ad.setPositiveButton(R.string.label_ok, 
	    	                new DialogInterface.OnClickListener() {
	    	        			public void onClick(DialogInterface dialog, int whichButton) {
	    	        				mGLView.mRenderer.methods.alert_result = 0;
	    	        			}
		    	    });
		    	            
	    	        ad.setCancelable(false);
	    	        ad.create();
	    	        ad.show();
	    	        mGLView.mRenderer.methods.alert_result = 1;
	    	        return;
	    	    }

	    		// With storage present, the overlay covers the view and a progress toast replaces
	    		// any previous one; alert_result 0 marks the wait UI as shown.
	    		fadeLayout.setVisibility(View.VISIBLE);
	    	    if (mToast != null)
	    	    {
	    	        mToast.cancel();
	    	    }
	    	    mToast = Toast.makeText(NVSActivity.this, R.string.label_save_photo, Toast.LENGTH_SHORT);
	    	    mToast.show();
					mGLView.mRenderer.methods.alert_result = 0;
	    	}
	    	break;
		    
	    	// Removes the overlay and progress toast, then shows a confirmation whose OK button
	    	// sets alert_result to 0; until then the field keeps its earlier value.
	    	case SHOW_SAVING_FINISH:
		    {
		        fadeLayout.setVisibility(View.INVISIBLE);
		        if (mToast != null)
		        {
		            mToast.cancel();
		            mToast = null;
		        }

	    	    AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);
	    	    ad.setTitle(R.string.app_name); 
	    	    ad.setMessage(R.string.label_save);
	    	               
	    	    ad.setPositiveButton(R.string.label_ok,
	    	                    new DialogInterface.OnClickListener() {
	    	                        public void onClick(DialogInterface dialog, int whichButton) {
	    	                        	mGLView.mRenderer.methods.alert_result = 0;
	    	                        }
	    	                    });
	    	    ad.setCancelable(false);
	    	    ad.create();
	    	    ad.show();
		    }
		    
	    	break;
	    	
	    	case SHOW_SAVING_ERROR:
	    	{
		        fadeLayout.setVisibility(View.INVISIBLE);
				// alert_result is -1 from the moment the error is handled until OK is pressed,
				// which sets it to 0.
				mGLView.mRenderer.methods.alert_result = -1;
		        if (mToast != null)
		        {
		            mToast.cancel();
		            mToast = null;
		        }

	    	    AlertDialog.Builder ad = new AlertDialog.Builder(NVSActivity.this);
	    	    ad.setTitle(R.string.app_name); 
	    	    ad.setMessage(R.string.label_save_failed);
	    	               
	    	    ad.setPositiveButton(R.string.label_ok,
	    	                    new DialogInterface.OnClickListener() {
	    	                        public void onClick(DialogInterface dialog, int whichButton) {
	    	                        	mGLView.mRenderer.methods.alert_result = 0;
	    	                        }
	    	                    });
	    	    ad.setCancelable(false);
	    	    ad.create();
	    	    ad.show();
	    	}
	    	break;
	    	
	    	// Same toast handling as the save wait, but without the overlay.
	    	case SHOW_READ_WAIT:
	    	    if (mToast != null)
	    	    {
	    	        mToast.cancel();
	    	    }
	    	    mToast = Toast.makeText(NVSActivity.this, R.string.label_load_photo, Toast.LENGTH_SHORT);
	    	    mToast.show();
				mGLView.mRenderer.methods.alert_result = 0;
	    	    break;
	        
	    	case SHOW_READ_ERROR:
	        {
	        	Toast toast = Toast.makeText(NVSActivity.this, R.string.label_load_failed, Toast.LENGTH_SHORT);
	        	toast.show();
				mGLView.mRenderer.methods.alert_result = 0;	    	    	
	        }
	        break;

	    	// Cancels the progress toast and shows nothing else.
	    	case SHOW_TOAST_FINISH:
	        {
	            if (mToast != null)
	            {
	                mToast.cancel();
	                mToast = null;
	            }
	            mGLView.mRenderer.methods.alert_result = 0;
	        }
	        break;
	        
		case SHOW_GALLERY:
			{
				if (mGLView.mRenderer.methods.mModel == 3)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_PICK);
					intent.setClassName("jp.co.sharp.android.cm", 
										"jp.co.sharp.android.cm.main.view.ContentManagerActivity");
					intent.setType("vnd.android.cursor.dir/image");
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
					try{
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT);
						toast.show();
						mGLView.mRenderer.methods.alert_result = 0;
						return;
					}
				}
				else if (mGLView.mRenderer.methods.mModel == 2)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setClassName("com.cooliris.media", 
				     	"com.cooliris.media.Gallery");

					try{
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT);
						toast.show();
						mGLView.mRenderer.methods.alert_result = 0;
						return;
					}
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					
					try{
						startActivityForResult(intent, GALLERY_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast toast = Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT);
						toast.show();
						mGLView.mRenderer.methods.alert_result = 0;
						return;
					}	
				}
			}
			break;

		case TAKE_PHOTO:
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				// mModel decides how the photo comes back. 1 asks for the image as return data. 4
				// records the current image count so stopCamera can spot a new row. Any other
				// value passes a timestamped JPEG path on external storage as EXTRA_OUTPUT and
				// keeps its URI in mWriteImageUri.
				if (mGLView.mRenderer.methods.mModel == 1)
				{		
					intent.putExtra("return-data",true);
				}
				else if (mGLView.mRenderer.methods.mModel == 4)
				{
					startCamera();
				}
				else
				{					
					// The folder is created on first use and reused afterwards.
					File storageDir = new File(Environment.getExternalStorageDirectory().getPath(), "shakinchange");
					if(!storageDir.exists())
					{
						storageDir.mkdir();
					}
					// The file name is the current time in milliseconds plus .jpg, for example
					// 1234567890123.jpg, so photos taken in different milliseconds get different
					// names.
					File imageFile = new File(storageDir.getPath(), String.valueOf(Calendar.getInstance().getTimeInMillis())+".jpg");
					mGLView.mRenderer.methods.mWriteImageUri = Uri.fromFile(imageFile);
					
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mGLView.mRenderer.methods.mWriteImageUri);
				}
	            
			    try{
					startActivityForResult(intent, CAMERA_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					Toast toast = Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT);
					toast.show();
					mGLView.mRenderer.methods.alert_result = 0;
					return;
				}
			}
			break;

		case SEND_MAIL:
			{
			    // Shares the image at mWriteImageUri through a chooser; returning under
			    // MAIL_ACTIVITY clears that URI.
			    fadeLayout.setVisibility(View.INVISIBLE);
			    if (mToast != null)
			    {
			        mToast.cancel();
			        mToast = null;
			    }
			    
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpg");      
				
				intent.putExtra(Intent.EXTRA_STREAM, mGLView.mRenderer.methods.mWriteImageUri);  
			    
				intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.label_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getText(R.string.label_body));

	            try{
					startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.app_name)), MAIL_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					Toast toast = Toast.makeText(NVSActivity.this, R.string.label_not_found_error, Toast.LENGTH_SHORT);
					toast.show();
					mGLView.mRenderer.methods.alert_result = 0;
					return;
				}
			}
			break;
	    }


	}
	}
	
	// Remembers the image count so that stopCamera() can find a newly taken photo
	private void startCamera()
	{
		Uri target = Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = managedQuery(target, null, null, null, null);
		Methods.PrintDebugString("picture num  = " + cursor.getCount());
		prev_picture_num = cursor.getCount();
		
		cursor.close();
	}
	
	/**
	 * Image count recorded by startCamera for stopCamera to compare against; it is set only on the
	 * mModel 4 path.
	 */
	int prev_picture_num;
	private void stopCamera()
	{
		Uri target = Images.Media.EXTERNAL_CONTENT_URI;
		// Sorting by datetaken ascending puts the newest photo last.
		Cursor cursor = managedQuery(target, null, null, null, "datetaken ASC");
		Methods.PrintDebugString("picture num  = " + cursor.getCount());
		mGLView.mRenderer.methods.alert_result = 0;

		// Only a rise in the row count counts as a new photo. With 40 rows before and 41 after,
		// the last row's _ID is appended to the external images URI and alert_result becomes 1; an
		// equal or lower count leaves it at 0.
		if (cursor.getCount() > prev_picture_num) {
			cursor.moveToLast();
			mGLView.mRenderer.methods.mImageUri =
				Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						cursor.getString(
							cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)
						)
				);
			mGLView.mRenderer.methods.alert_result = 1;
		}
		cursor.close();
	}
	
    
    String contentIdtoFilename(Uri u) {
    	if (u == null) {
    		return null;
    	}
        if (u.toString().toLowerCase().contains("file:///")) {
        	return null;
        }

        Cursor cursor = null;
        try {
        	cursor = getContentResolver().query(u, null, null, null, null);
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * Handles the three request codes. alert_result ends at 1 when a new image URI or bitmap is
     * ready and at 0 when the user cancelled.
     */
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
    	super.onActivityResult(requestCode, resultCode, data); 
    	
    	Methods.PrintDebugString("onActivityResult: " + resultCode);
    	
    	switch(requestCode) {
        case GALLERY_ACTIVITY:
		{
            if(resultCode == Activity.RESULT_OK) {
            	// The picked URI is stored first and then replaced by a file URI built from the
            	// media store path when one is found; the long toast shows that loading has
            	// started.
            	mGLView.mRenderer.methods.mImageUri = data.getData();
            	mGLView.mRenderer.methods.alert_result = 1;
            	
            	String realPath = contentIdtoFilename(mGLView.mRenderer.methods.mImageUri);
        		if (realPath != null)
        		{
        			mGLView.mRenderer.methods.mImageUri =  Uri.parse("file:///"+realPath);
        		}
        		
			    if (mToast != null)
			    {
			    	mToast.cancel();
			    }
			    mToast = Toast.makeText(NVSActivity.this, R.string.label_load_photo, Toast.LENGTH_LONG);
			    mToast.show();
            }
            else {
					mGLView.mRenderer.methods.alert_result = 0;
        		}
		}
        	break;
        case CAMERA_ACTIVITY:
        {
            if(resultCode == Activity.RESULT_OK) {

            	// mModel must match the branch taken in TAKE_PHOTO, since each case reads the
            	// result from the place that branch asked for.
            	switch (mGLView.mRenderer.methods.mModel) {
            	case 1:
	            	// When the intent carries no URI, the small bitmap under the data extra is
	            	// used and mImageUri stays null, so the path lookup below returns null and
	            	// changes nothing.
	            	mGLView.mRenderer.methods.mBitmap = null;
	            	mGLView.mRenderer.methods.mImageUri = data.getData();
	            	if (mGLView.mRenderer.methods.mImageUri == null)
	            	{
		            	Bundle bdl = data.getExtras();
		            	mGLView.mRenderer.methods.mBitmap = (Bitmap)bdl.get("data");
		            	
		            	if (bdl.containsKey(MediaStore.EXTRA_OUTPUT))
		            	{
		            		Methods.PrintDebugString("This is a large image: ");
		            	}
		            	else
		            	{
		            		Methods.PrintDebugString("This is a small image: ");
		            	}
	            	}
	            	
	            	break;
            	case 4:
            		stopCamera();
            		// No new photo: alert_result stays the 0 that stopCamera left.
            		if (mGLView.mRenderer.methods.alert_result == 0) return;
            		break;
            	default:
	            	// The camera wrote to the file chosen in TAKE_PHOTO, so that URI becomes the
	            	// image, and a media store row is added with its path, MIME type and current
	            	// file size.
	            	mGLView.mRenderer.methods.mBitmap = null;
	            	mGLView.mRenderer.methods.mImageUri = mGLView.mRenderer.methods.mWriteImageUri;
	            	
	            	File f = new File(mGLView.mRenderer.methods.mImageUri.getPath());
	        	    ContentValues values = new ContentValues();
	        	    values.put(Images.Media.TITLE, "SHAKIN'CHANGE PHOTO");
	        	    values.put(Images.Media.DESCRIPTION, "taken with Android");
	        	    values.put(Images.Media.MIME_TYPE, "image/jpeg");
	        	    values.put(Images.Media.DATA, mGLView.mRenderer.methods.mImageUri.getPath());
	        	    values.put(Images.Media.SIZE, f.length());
	            	getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	            	break;
            	}

            	// Reached by every successful camera branch except the mModel 4 case with no new
            	// photo, which returned above.
            	mGLView.mRenderer.methods.alert_result = 1;
				
            	String realPath = contentIdtoFilename(mGLView.mRenderer.methods.mImageUri);
        		if (realPath != null)
        		{
        			mGLView.mRenderer.methods.mImageUri =  Uri.parse("file:///"+realPath);
        		}
            
            }
            else {
					mGLView.mRenderer.methods.alert_result = 0;
				}
        }	
        	break;
        // The chooser's result code is not read; the shared image URI is cleared in every case.
        case MAIL_ACTIVITY:
			mGLView.mRenderer.methods.alert_result = 0;
			mGLView.mRenderer.methods.mWriteImageUri = null;
			
        	break;
        }  
    	
    }   
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Methods.PrintDebugString("onSaveInstanceState");
		// The renderer fills a fresh bundle, stored under the app-name key that onCreate reads
		// back.
		Bundle state = new Bundle();
		outState.putBundle(getString(R.string.app_name), 
    			mGLView.mRenderer.methods.saveState(state));
    }
}
