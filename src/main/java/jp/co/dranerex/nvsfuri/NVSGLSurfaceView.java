/*
 * Sends touch input from a GL view to native code: setTouchWork carries one point and
 * setTouchWork2 carries two, each as current and previous integer coordinates plus an event code
 * (0 down, 1 move, 2 up, 4 two-point move). The mode from Reflect.getMultitouchType picks one of
 * three handlers: plain single touch, tracking of up to two pointers by pointer id, or turning a
 * change in touch size into a two-point pinch. All three handlers share the mPreviousX/mPreviousY
 * arrays, which hold the last position of each tracked pointer. The view also creates the renderer
 * and tells native code when it is destroyed.
 */
package jp.co.dranerex.nvsfuri;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class NVSGLSurfaceView extends GLSurfaceView  {
    /**
     * Last position of pointer ids 0 and 1, indexed by id. The pointerId < 2 checks below keep
     * every index inside these two slots.
     */
    private float[] mPreviousX = new float[2];
    private float[] mPreviousY = new float[2];
    /**
     * Touch size from the last event in mode 2. Zero means MOVE is handled as a plain drag, and
     * any other value means MOVE sends a pinch.
     */
    private float mSize = 0;

	public NVSRenderer mRenderer;
    private native static void nativeDone();
		
	public NVSGLSurfaceView(Context context) {
		super(context);
        mRenderer = new NVSRenderer(context);
		// Asks for RGB 565 with no alpha, depth or stencil bits. GLSurfaceView needs the config
		// chooser set before setRenderer, so these two calls must stay in this order.
		this.setEGLConfigChooser(5,6,5,0,0,0);
		setRenderer(mRenderer);
	    setKeepScreenOn(true);
	}
	public void onDestroy()
    {
        nativeDone();
    }

    private static native void setTouchWork(int no, int event, int px, int py, int pxold, int pyold);
    private static native void setTouchWork2(int no, int event
    		, int x1, int y1, int xo1, int yo1, int x2, int y2, int xo2, int yo2);
	@Override
	public boolean onTouchEvent(MotionEvent event) {
      	// A mode other than 0, 1 or 2 matches no case, so nothing is sent, but the event is still
      	// consumed by returning true.
      	switch (Reflect.getMultitouchType()) {
      	case 0:{
    		float x = event.getX();
    		float y = event.getY();
    		switch(event.getAction()){
        		case MotionEvent.ACTION_DOWN :{
        			// On down the previous point equals the current one, so native code sees zero
        			// movement.
        			setTouchWork(0, 0,(int)x, (int)y, (int)x, (int)y);
            		this.mPreviousX[0] = x;
            		this.mPreviousY[0] = y;
                    break;
        		}
        		case MotionEvent.ACTION_UP :{
        			setTouchWork(0, 2,(int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
                    break;
        		}
        		case MotionEvent.ACTION_MOVE :{
                	setTouchWork(0, 1,(int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
                	this.mPreviousX[0] = x;
                	this.mPreviousY[0] = y;
                    break;
        		}
        		default :{
        		}
    		}
    		break;
      	}
      	case 1:{
        	int action = event.getAction();
        	switch (action & MotionEvent.ACTION_MASK) {
        	case MotionEvent.ACTION_DOWN:{
        		// The pointer index comes from the action's pointer bits. For a plain DOWN those
        		// bits are zero, so this reads index 0.
        		int no = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		int pointerId = Reflect.getPointerId(event, no);
                if (pointerId < 2) {
                	float x = Reflect.getX(event, no);
                	float y = Reflect.getY(event, no);
                	setTouchWork(0, 0,(int)x, (int)y, (int)x, (int)y);
                    this.mPreviousX[pointerId] = x;
                    this.mPreviousY[pointerId] = y;
                }
        		break;
    		}
        	case MotionEvent.ACTION_POINTER_UP:{
        		int no = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		int pointerId = Reflect.getPointerId(event, no);
                if (pointerId < 2) {
                	float x = Reflect.getX(event, no);
                	float y = Reflect.getY(event, no);
                	// A pointer that lifts while others stay down reports count 1 and up code 2,
                	// measured against its stored previous point.
                	setTouchWork(1, 2, (int)x, (int)y, (int)mPreviousX[pointerId], (int)mPreviousY[pointerId]);
                }                		
        		break;
            }
        	case MotionEvent.ACTION_MOVE:{
        		int numPointers = Reflect.getPointerCount(event);
            	// With a single pointer the index again comes from the action bits, which are zero
            	// for MOVE, so index 0 is read.
            	if (numPointers == 1){
            		int no = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            		int pointerId = Reflect.getPointerId(event, no);
                    if (pointerId < 2) {
                    	float x = Reflect.getX(event, no);
                    	float y = Reflect.getY(event, no);
                		setTouchWork(numPointers, 1
                			, (int)x, (int)y, (int)mPreviousX[pointerId], (int)mPreviousY[pointerId]);
                        this.mPreviousX[pointerId] = x;
                        this.mPreviousY[pointerId] = y;
                    }
            	}
            	else{
                    // A coordinate stays zero when its id is absent from the event, and it is sent
                    // to native code as zero.
                    float x1 = 0,x2 = 0;
                    float y1 = 0,y2 = 0;
                    float xo1 =0,xo2 = 0;
                    float yo1 =0,yo2 = 0;
                    for (int i = 0; i < numPointers; i++) {
                        int pointerId = Reflect.getPointerId(event, i);
                        if (pointerId < 2) {
                            float x = Reflect.getX(event, i);
                            float y = Reflect.getY(event, i);
                            if (pointerId == 0) {
                            	x1 = x; y1 = y; xo1 = mPreviousX[pointerId]; yo1 = mPreviousY[pointerId];
                            }
                            else{
                               	x2 = x; y2 = y; xo2 = mPreviousX[pointerId]; yo2 = mPreviousY[pointerId];
                            }
                            this.mPreviousX[pointerId] = x;
                            this.mPreviousY[pointerId] = y;
                        }
                    }
                    // The first argument is the real pointer count, which can be above 2 even
                    // though only ids 0 and 1 are passed.
                    setTouchWork2(numPointers, 4
                			, (int)x1, (int)y1, (int)xo1, (int)yo1, (int)x2, (int)y2, (int)xo2, (int)yo2);
            	}
        		break;
        	}
        	case MotionEvent.ACTION_POINTER_DOWN:{
        		int no = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		int pointerId = Reflect.getPointerId(event, no);
                if (pointerId < 2) {
                	float x = Reflect.getX(event, no);
                	float y = Reflect.getY(event, no);
                    // A second pointer only stores its start point here. Nothing goes to native
                    // code until it moves or lifts.
                    this.mPreviousX[pointerId] = x;
                    this.mPreviousY[pointerId] = y;
                }
        		break;
            }
        	case MotionEvent.ACTION_UP:{
        		int no = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        		int pointerId = Reflect.getPointerId(event, no);
                if (pointerId < 2) {
                	float x = Reflect.getX(event, no);
                	float y = Reflect.getY(event, no);
                    setTouchWork(0, 2,(int)x, (int)y, (int)mPreviousX[pointerId], (int)mPreviousY[pointerId]);
                }
            	break;
        	}
        	}
        	break;
		}
      	case 2:{
    		// the touch size drives a simulated two-finger pinch around the screen centre
    		float x = event.getX();
    		float y = event.getY();
    		float size = event.getSize();
    		// The size change is handled before the action switch, so the MOVE branch below sees
    		// the updated mSize.
    		if (mSize != size) {
    			if (size == 0){
    				this.mPreviousX[0] = x;
            		this.mPreviousY[0] = y;
                    // Setting slot 1 to (0,0) marks the pinch as not yet seeded. The next pinch
                    // MOVE checks for (0,0) and resets the previous points.
                    this.mPreviousX[1] = 0;
            		this.mPreviousY[1] = 0;
        			// Both previous values were just set to x,y, so this up event reports no
        			// movement.
        			setTouchWork(1, 2,(int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
    			}
    			mSize = size;
    		}
    		switch(event.getAction()){
        		case MotionEvent.ACTION_DOWN :{
        			setTouchWork(0, 0,(int)x, (int)y, (int)x, (int)y);
            		this.mPreviousX[0] = x;
            		this.mPreviousY[0] = y;
                    break;
        		}
        		case MotionEvent.ACTION_MOVE :{
        			if (mSize != 0){
        				float size2 = event.getSize();
        				
                        // Builds two points symmetric about (427, 240), with half-extents scaled
                        // by the size. For example, size 0.5 gives w 213 and h 120, so the points
                        // are (214,120) and (640,360).
                        int w = (int)(427.0f * size2);
                        int h = (int)(240.0f * size2);
                        float x1 = 427 - w;
                        float y1 = 240 - h;
                        float x2 = 427 + w;
                        float y2 = 240 + h;
                        // On the first pinch frame after a reset the previous points are set equal
                        // to the current ones, so the first delta sent is zero.
                        if (mPreviousX[1] == 0 && mPreviousY[1] == 0){
                            this.mPreviousX[0] = x1;
                            this.mPreviousY[0] = y1;
                            this.mPreviousX[1] = x2;
                            this.mPreviousY[1] = y2;
                        }
                		setTouchWork2(2, 4
                		    , (int)x1, (int)y1, (int)mPreviousX[0], (int)mPreviousY[0]
                		    , (int)x2, (int)y2, (int)mPreviousX[1], (int)mPreviousY[1]);
                        this.mPreviousX[0] = x1;
                        this.mPreviousY[0] = y1;
                        this.mPreviousX[1] = x2;
                        this.mPreviousY[1] = y2;
        			}
        			else {
                		setTouchWork(0, 1,(int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
                		this.mPreviousX[0] = x;
                		this.mPreviousY[0] = y;
        			}
                    break;
        		}
        		case MotionEvent.ACTION_UP :{
        			setTouchWork(0, 2,(int)x, (int)y, (int)mPreviousX[0], (int)mPreviousY[0]);
            		break;
        		}
        		default :{
        		}
    		}
    		break;
      	}
    }
    return true;
	}

}
