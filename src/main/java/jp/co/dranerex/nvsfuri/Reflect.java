package jp.co.dranerex.nvsfuri;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Reaches MotionEvent's multi-pointer methods by reflection, so the same code runs on systems
 * without them. They are looked up once; getMultitouchType() is 1 where all are found, else 0.
 */
class Reflect {
	private static Method mGetPointerCount;
	private static Method mGetPointerId;
	private static Method mGetX;
	private static Method mGetY;

	static {
		try {
			mGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
			mGetPointerId = MotionEvent.class.getMethod("getPointerId", int.class);
			mGetX = MotionEvent.class.getMethod("getX", int.class);
			mGetY = MotionEvent.class.getMethod("getY", int.class);
		} catch (NoSuchMethodException e) {
			mGetPointerCount = null;
		}
	}

	public static int getMultitouchType() {
		return (mGetPointerCount != null) ? 1 : 0;
	}

	private static Object invoke(Method method, MotionEvent e, Object... args) {
		try {
			return method.invoke(e, args);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static int getPointerCount(MotionEvent e) {
		return (Integer)invoke(mGetPointerCount, e);
	}

	public static int getPointerId(MotionEvent e, int i) {
		return (Integer)invoke(mGetPointerId, e, i);
	}

	public static float getX(MotionEvent e, int i) {
		return (Float)invoke(mGetX, e, i);
	}

	public static float getY(MotionEvent e, int i) {
		return (Float)invoke(mGetY, e, i);
	}
}
