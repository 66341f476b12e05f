/*
	Native part of com.lanvebex.enovwebviewer.ENOVWebJniNative:
	the native window handle of the applet's canvas through JAWT (X11 drawable).
*/
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>

JNIEXPORT jlong JNICALL Java_com_lanvebex_enovwebviewer_ENOVWebJniNative_initJAWT(JNIEnv *env, jobject self, jobject canvas, jint port, jboolean closeForOpening)
{
	JAWT awt;
	JAWT_DrawingSurface *ds;
	JAWT_DrawingSurfaceInfo *dsi;
	jlong handle = -1;

	if (canvas == NULL)
		return -1;
	awt.version = JAWT_VERSION_1_4;
	if (JAWT_GetAWT(env, &awt) == JNI_FALSE)
		return -1;
	ds = awt.GetDrawingSurface(env, canvas);
	if (ds == NULL)
		return -1;
	if ((ds->Lock(ds) & JAWT_LOCK_ERROR) == 0)
	{
		dsi = ds->GetDrawingSurfaceInfo(ds);
		if (dsi != NULL)
		{
			handle = (jlong) ((JAWT_X11DrawingSurfaceInfo *) dsi->platformInfo)->drawable;
			ds->FreeDrawingSurfaceInfo(dsi);
		}
		ds->Unlock(ds);
	}
	awt.FreeDrawingSurface(ds);
	return handle;
}
