/*
 * Connects GLSurfaceView's render callbacks to native code. The constructor passes the display
 * size, a Methods object, and the descriptor, offset and length of a raw resource to nativeInit.
 * After that, surface creation calls nativeResume with methods.mScene, size changes go to
 * nativeResize, and each frame goes to nativeRender. The view builds this renderer before calling
 * setRenderer, so nativeInit runs before any GL callback.
 */
package jp.co.dranerex.nvsfuri;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileDescriptor;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NVSRenderer implements GLSurfaceView.Renderer {
	
	public Methods methods;
	
	public NVSRenderer(Context context)
	{
		
        Display disp = ((WindowManager)
        		context.getSystemService(Context.WINDOW_SERVICE)).
        		getDefaultDisplay();
		methods = new Methods(context);
	    AssetFileDescriptor RawAssetsDescriptor = 
	    		context.getResources().openRawResourceFd(R.raw.archive);
	    if(RawAssetsDescriptor != null) { // アセット（assets）から読み込み成功
	    	FileDescriptor fd = RawAssetsDescriptor.getFileDescriptor();
	    	// The offset and length are needed because the descriptor opens the whole package
	    	// file, and this resource is only one range inside it.
	    	long off = RawAssetsDescriptor.getStartOffset();
	    	long len = RawAssetsDescriptor.getLength();

	    	nativeInit( methods, disp.getWidth(), disp.getHeight(), fd, off, len);
	    }
	}
    private static native void nativeInit(Methods methods
    		, int width, int height, FileDescriptor fd, long off, long len);    
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		 // Runs on the GL thread each time a surface is created, passing the scene value currently
		 // stored in methods.
		 nativeResume(methods,methods.mScene);
	}
	private static native void nativeResume(Methods methods, int scene);
	
    private static native void nativeSurfaceLost();
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeResize(width, height);
	}
	private static native void nativeResize(int width, int height);
	public void onDrawFrame(GL10 gl) {
       nativeRender(methods);
	}
	 private static native void nativeRender(Methods methods);

}
