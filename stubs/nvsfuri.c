/*
 * Stand-in for libnvsfuri, the app's native renderer and game engine, which is not rebuilt here.
 * It defines every native method that NVSActivity, NVSGLSurfaceView, NVSRenderer and Methods
 * declare, keeps what the Java side reads back (the file name, the scene, the photo's size),
 * renders nothing, and prints one line a call to stderr (System.err): "nvsfuri: name(args)".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static char file_name[4096];
static int scene;
static int photo_width, photo_height;

static void say(JNIEnv *env, const char *format, ...)
{
	char line[4200];
	int n = snprintf(line, sizeof line, "nvsfuri: ");
	va_list args;
	va_start(args, format);
	vsnprintf(line + n, sizeof line - n, format, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, system,
		(*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
	(*env)->CallVoidMethod(env, err,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V"),
		(*env)->NewStringUTF(env, line));
}

#define ENGINE(cls, name) JNICALL Java_jp_co_dranerex_nvsfuri_##cls##_##name

void ENGINE(NVSActivity, updateFaceParts)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jfloat alpha)
{
	say(env, "updateFaceParts(%.2f, %.2f, %.2f, %.2f)", x, y, z, alpha);
}

void ENGINE(NVSActivity, pushStorageData)(JNIEnv *env, jclass c)
{
	say(env, "pushStorageData()");
}

void ENGINE(NVSGLSurfaceView, nativeDone)(JNIEnv *env, jclass c)
{
	say(env, "nativeDone()");
}

void ENGINE(NVSGLSurfaceView, setTouchWork)(JNIEnv *env, jclass c, jint no, jint event,
	jint px, jint py, jint pxold, jint pyold)
{
	say(env, "setTouchWork(%d, %d, %d, %d, %d, %d)", no, event, px, py, pxold, pyold);
}

void ENGINE(NVSGLSurfaceView, setTouchWork2)(JNIEnv *env, jclass c, jint no, jint event,
	jint x1, jint y1, jint xo1, jint yo1, jint x2, jint y2, jint xo2, jint yo2)
{
	say(env, "setTouchWork2(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d)",
		no, event, x1, y1, xo1, yo1, x2, y2, xo2, yo2);
}

void ENGINE(NVSRenderer, nativeInit)(JNIEnv *env, jclass c, jobject methods,
	jint width, jint height, jobject fd, jlong off, jlong len)
{
	say(env, "nativeInit(%d, %d, %lld, %lld)", width, height, (long long)off, (long long)len);
}

void ENGINE(NVSRenderer, nativeResume)(JNIEnv *env, jclass c, jobject methods, jint resume_scene)
{
	scene = resume_scene;
	say(env, "nativeResume(%d)", resume_scene);
}

void ENGINE(NVSRenderer, nativeSurfaceLost)(JNIEnv *env, jclass c)
{
	say(env, "nativeSurfaceLost()");
}

void ENGINE(NVSRenderer, nativeResize)(JNIEnv *env, jclass c, jint width, jint height)
{
	say(env, "nativeResize(%d, %d)", width, height);
}

void ENGINE(NVSRenderer, nativeRender)(JNIEnv *env, jclass c, jobject methods)
{
	say(env, "nativeRender()");
}

jint ENGINE(Methods, copyFilename)(JNIEnv *env, jclass c, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(file_name, sizeof file_name, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	say(env, "copyFilename(%s)", file_name);
	return 1;
}

jstring ENGINE(Methods, copyFilename2)(JNIEnv *env, jclass c)
{
	say(env, "copyFilename2() = %s", file_name);
	return (*env)->NewStringUTF(env, file_name);
}

jint ENGINE(Methods, getScene)(JNIEnv *env, jclass c)
{
	say(env, "getScene() = %d", scene);
	return scene;
}

void ENGINE(Methods, setScene)(JNIEnv *env, jclass c, jint new_scene)
{
	scene = new_scene;
	say(env, "setScene(%d)", new_scene);
}

void ENGINE(Methods, storePhotoImage)(JNIEnv *env, jclass c, jintArray data, jint x, jint y)
{
	photo_width = x;
	photo_height = y;
	say(env, "storePhotoImage(%d pixels, %d, %d)", (*env)->GetArrayLength(env, data), x, y);
}

jint ENGINE(Methods, readExifStoreData)(JNIEnv *env, jclass c, jbyteArray data, jint byte_size)
{
	say(env, "readExifStoreData(%d bytes)", byte_size);
	return 0;
}
