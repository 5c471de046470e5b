/*
 * Stand-in for libmupdf, the native PDF renderer the app loads with System.loadLibrary("mupdf"):
 * not the real library and no PDF renderer. It reads a page's size from the PDF's /MediaBox and
 * draws a plain placeholder for the page: white with a grey frame. Only the calls the app makes
 * are here (TabletizePDFCore.getPageSize and drawPage, TabletizeActivity.renderPage). Bitmaps are
 * filled through Java's Bitmap.setPixels, as the JVM has no AndroidBitmap API.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 0xFF808080
#define PAPER 0xFFFFFFFF

/* The page size from the file's first /MediaBox, whatever page is asked (the app asks for page 0);
 * 0 x 0 when the file has none written out. */
static void media_box(const char *path, int size[2])
{
	size[0] = size[1] = 0;
	FILE *f = fopen(path, "rb");
	if (!f)
		return;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = malloc(n + 1);
	n = fread(data, 1, n, f);
	data[n] = 0;
	fclose(f);
	char *box = memmem(data, n, "/MediaBox", 9);
	char *p = box ? box + 9 : NULL;
	while (p && (*p == ' ' || *p == '\r' || *p == '\n'))
		p++;
	/* a literal array; an indirect one ("3 0 R") is not followed */
	if (p && *p == '[') {
		p++;
		double b[4];
		for (int i = 0; i < 4; i++)
			b[i] = strtod(p, &p);
		size[0] = (int) (b[2] - b[0]);
		size[1] = (int) (b[3] - b[1]);
	}
	free(data);
}

/* Draws the patch (px, py, pw, ph) of the page drawn at pageW x pageH into the bitmap. */
static void draw(JNIEnv *env, jobject bitmap, int pageW, int pageH, int px, int py, int pw, int ph)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if (pw < w)
		w = pw;
	if (ph < h)
		h = ph;
	if (w <= 0 || h <= 0)
		return;
	int frame = (pageW < pageH ? pageW : pageH) / 20 + 1;
	jint *pixels = malloc(sizeof(jint) * w * h);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int X = px + x, Y = py + y;
			int edge = X < frame || Y < frame || X >= pageW - frame || Y >= pageH - frame;
			pixels[y * w + x] = edge ? FRAME : PAPER;
		}
	}
	jintArray array = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
	free(pixels);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
			array, 0, w, 0, 0, w, h);
}

JNIEXPORT jintArray JNICALL Java_com_jalvonex_tabletize_commons_TabletizePDFCore_getPageSize(
		JNIEnv *env, jclass cls, jstring path, jint page)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int size[2];
	media_box(p, size);
	(*env)->ReleaseStringUTFChars(env, path, p);
	jintArray result = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, result, 0, 2, size);
	return result;
}

JNIEXPORT void JNICALL Java_com_jalvonex_tabletize_commons_TabletizePDFCore_drawPage(
		JNIEnv *env, jclass cls, jstring path, jobject bitmap,
		jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH)
{
	draw(env, bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
}

/* Renders the page at its own size into a PNG file, through Bitmap.compress. */
JNIEXPORT void JNICALL Java_com_jalvonex_tabletize_TabletizeActivity_renderPage(
		JNIEnv *env, jclass cls, jstring input, jstring output, jint page)
{
	const char *p = (*env)->GetStringUTFChars(env, input, NULL);
	int size[2];
	media_box(p, size);
	(*env)->ReleaseStringUTFChars(env, input, p);
	if (size[0] <= 0 || size[1] <= 0)
		return;
	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jclass outClass = (*env)->FindClass(env, "java/io/FileOutputStream");
	jobject config = (*env)->GetStaticObjectField(env, configClass,
			(*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jobject png = (*env)->GetStaticObjectField(env, formatClass,
			(*env)->GetStaticFieldID(env, formatClass, "PNG", "Landroid/graphics/Bitmap$CompressFormat;"));
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass,
			(*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
					"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
			size[0], size[1], config);
	draw(env, bitmap, size[0], size[1], 0, 0, size[0], size[1]);
	jobject out = (*env)->NewObject(env, outClass,
			(*env)->GetMethodID(env, outClass, "<init>", "(Ljava/lang/String;)V"), output);
	if ((*env)->ExceptionCheck(env))
		return;
	(*env)->CallBooleanMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "compress",
			"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), png, 100, out);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, outClass, "close", "()V"));
}
