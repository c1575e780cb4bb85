/*
 * Native colour engine "cbs": decodes camera frames, turns their colours by a 3x3 matrix and lays
 * the result out by display mode. Called by CBVision and CBSimulationUtils.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Parameters of one CBVision, and the work buffers sized to its frame. */
typedef struct {
	jbyte formatCode, edgeMode, deficiencyType, mode;
	jint width, height, touchX, touchY;
	float matrix[9], offsets[3], lower, upper;
	jint *work;
	unsigned char *mask;
} Pool;

/* Basic colours that nameColor picks from, as 0xRRGGBB. */
static const struct {
	jint rgb;
	const char *english, *french;
} COLORS[] = {
	{ 0x000000, "black", "noir" }, { 0xFFFFFF, "white", "blanc" }, { 0x808080, "grey", "gris" },
	{ 0xFF0000, "red", "rouge" }, { 0xFFA500, "orange", "orange" }, { 0xFFFF00, "yellow", "jaune" },
	{ 0x008000, "green", "vert" }, { 0x00FFFF, "cyan", "cyan" }, { 0x0000FF, "blue", "bleu" },
	{ 0x800080, "purple", "violet" }, { 0xFFC0CB, "pink", "rose" }, { 0xA52A2A, "brown", "marron" },
};

static int french = 0;

static int clamp(float v) {
	return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5f);
}

static jint argbOf(float r, float g, float b) {
	return (jint) (0xFF000000u | (unsigned) clamp(r) << 16 | (unsigned) clamp(g) << 8 | (unsigned) clamp(b));
}

/*
 * Decodes NV21 (format 1: Y plane, then V,U pairs, one for each 2x2 block) or NV16 (format 2: Y
 * plane, then U,V pairs, one for each 2 pixels of a row) into argb. A frame shorter than its
 * format needs is left undecoded.
 */
static void decode(jbyte formatCode, jint *argb, const unsigned char *yuv, jsize length, int w, int h) {
	int chromaStride = 2 * ((w + 1) / 2);
	int nv16 = formatCode == 2;
	long need = (long) w * h + (long) chromaStride * (nv16 ? h : (h + 1) / 2);
	const unsigned char *chroma = yuv + w * h;
	int i, j;

	if (length < need)
		return;
	for (j = 0; j < h; j++) {
		const unsigned char *row = chroma + (nv16 ? j : j >> 1) * chromaStride;
		for (i = 0; i < w; i++) {
			const unsigned char *pair = row + (i & ~1);
			float y = yuv[j * w + i];
			float u = (nv16 ? pair[0] : pair[1]) - 128.0f;
			float v = (nv16 ? pair[1] : pair[0]) - 128.0f;
			argb[j * w + i] = argbOf(y + 1.402f * v, y - 0.344136f * u - 0.714136f * v, y + 1.772f * u);
		}
	}
}

static void nameInto(JNIEnv *env, jint rgb, jobject dest) {
	jclass type = (*env)->GetObjectClass(env, dest);
	int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
	size_t k, best = 0;
	long bestDistance = -1;

	for (k = 0; k < sizeof(COLORS) / sizeof(COLORS[0]); k++) {
		long dr = r - ((COLORS[k].rgb >> 16) & 255);
		long dg = g - ((COLORS[k].rgb >> 8) & 255);
		long db = b - (COLORS[k].rgb & 255);
		long distance = dr * dr + dg * dg + db * db;
		if (bestDistance < 0 || distance < bestDistance) {
			bestDistance = distance;
			best = k;
		}
	}
	(*env)->SetIntField(env, dest, (*env)->GetFieldID(env, type, "originalColor", "I"), rgb);
	(*env)->SetIntField(env, dest, (*env)->GetFieldID(env, type, "closerKnownColor", "I"),
			(jint) (0xFF000000u | (unsigned) COLORS[best].rgb));
	(*env)->SetObjectField(env, dest, (*env)->GetFieldID(env, type, "colorName", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, french ? COLORS[best].french : COLORS[best].english));
}

/*
 * d = M x rgb: in modes 1 to 3, M is identity minus the simulation, so d is the colour that the
 * deficiency loses. Returns its largest component / 255.
 */
static float loss(const Pool *p, float r, float g, float b, float *d) {
	float largest = 0;
	int k;

	for (k = 0; k < 3; k++) {
		d[k] = p->matrix[3 * k] * r + p->matrix[3 * k + 1] * g + p->matrix[3 * k + 2] * b;
		if (fabsf(d[k]) > largest)
			largest = fabsf(d[k]);
	}
	return largest / 255;
}

/* Turns the pixels of src (width columns, frame height rows) by the mode into dst (frame width a row). */
static void turn(Pool *p, const jint *src, int width, jint *dst) {
	int h = p->height, i, j;
	float d[3];

	if (p->mode == 1) {
		for (i = 0; i < width * h; i++)
			p->mask[i] = loss(p, (src[i] >> 16) & 255, (src[i] >> 8) & 255, src[i] & 255, d) >= p->lower;
	}
	for (j = 0; j < h; j++) {
		for (i = 0; i < width; i++) {
			int k = j * width + i;
			float r = (src[k] >> 16) & 255, g = (src[k] >> 8) & 255, b = src[k] & 255;
			/* mode 1 reads its mask instead */
			float l = p->mode == 1 ? 0 : loss(p, r, g, b, d);
			jint out;

			if (p->mode == 0) {
				out = argbOf(d[0] + p->offsets[0], d[1] + p->offsets[1], d[2] + p->offsets[2]);
			} else if (p->mode == 3) {
				float t = l <= p->lower ? 0 : l >= p->upper ? 1 : (l - p->lower) / (p->upper - p->lower);
				out = argbOf(r + d[0] * t, g + d[1] * t, b + d[2] * t);
			} else if (p->mode == 2 && l >= p->lower) {
				out = src[k];
			} else {
				float grey = 0.299f * r + 0.587f * g + 0.114f * b;
				out = argbOf(grey, grey, grey);
				if (p->mode == 1 && ((i + 1 < width && p->mask[k] != p->mask[k + 1])
						|| (j + 1 < h && p->mask[k] != p->mask[k + width])))
					out = (jint) 0xFFFFFFFFu;
			}
			dst[j * p->width + i] = out;
		}
	}
}

/* Copies columns [x, x + width) of every row of argb into the pool's work buffer. */
static void copyColumns(Pool *p, const jint *argb, int x, int width) {
	int j;

	for (j = 0; j < p->height; j++)
		memcpy(p->work + j * width, argb + j * p->width + x, width * sizeof(jint));
}

JNIEXPORT jlong JNICALL Java_fr_torralio_android_cbs_common_CBVision_internalCreateStaticPool(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) calloc(1, sizeof(Pool));
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBVision_internalDeleteStaticPool(JNIEnv *env, jclass cls, jlong pool) {
	Pool *p = (Pool *) (intptr_t) pool;

	free(p->work);
	free(p->mask);
	free(p);
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBVision_internalSetPoolParameters(JNIEnv *env, jclass cls,
		jlong pool, jbyte fmtCode, jint width, jint height, jbyte edgeMode, jfloatArray matrix, jfloat oX, jfloat oY,
		jfloat oZ, jfloat lower, jfloat upper, jbyte deficiencyType, jint x, jint y, jbyte mode) {
	Pool *p = (Pool *) (intptr_t) pool;

	if (p->work == NULL || p->width * p->height != width * height) {
		p->work = realloc(p->work, (size_t) width * height * sizeof(jint));
		p->mask = realloc(p->mask, (size_t) width * height);
	}
	p->formatCode = fmtCode;
	p->width = width;
	p->height = height;
	p->edgeMode = edgeMode;
	(*env)->GetFloatArrayRegion(env, matrix, 0, 9, p->matrix);
	p->offsets[0] = oX;
	p->offsets[1] = oY;
	p->offsets[2] = oZ;
	p->lower = lower;
	p->upper = upper;
	p->deficiencyType = deficiencyType;
	p->touchX = x;
	p->touchY = y;
	p->mode = mode;
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBVision_internalCompute(JNIEnv *env, jclass cls,
		jlong pool, jintArray argbArray, jbyteArray yuvArray, jobject nameResult) {
	Pool *p = (Pool *) (intptr_t) pool;
	int w = p->width, h = p->height, half = w / 2, j;
	jsize length = (*env)->GetArrayLength(env, yuvArray);
	jint *argb = (*env)->GetIntArrayElements(env, argbArray, NULL);

	if (length > 0) {
		jbyte *yuv = (*env)->GetByteArrayElements(env, yuvArray, NULL);
		decode(p->formatCode, argb, (const unsigned char *) yuv, length, w, h);
		(*env)->ReleaseByteArrayElements(env, yuvArray, yuv, JNI_ABORT);
	}
	if (p->touchX >= 0 && p->touchX < w && p->touchY >= 0 && p->touchY < h)
		nameInto(env, argb[p->touchY * w + p->touchX], nameResult);

	switch (p->edgeMode) {
	case 1: /* FULLSCREEN: the whole frame turned */
		copyColumns(p, argb, 0, w);
		turn(p, p->work, w, argb);
		break;
	case 2: /* SPLIT: left half as it came, right half turned */
		copyColumns(p, argb, half, w - half);
		turn(p, p->work, w - half, argb + half);
		break;
	default: /* REPLICATE: the central half, as it came on the left and turned on the right */
		copyColumns(p, argb, w / 4, half);
		for (j = 0; j < h; j++)
			memcpy(argb + j * w, p->work + j * half, half * sizeof(jint));
		turn(p, p->work, half, argb + half);
	}
	(*env)->ReleaseIntArrayElements(env, argbArray, argb, 0);
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBSimulationUtils_initJNI(JNIEnv *env, jclass cls, jboolean isFrench) {
	french = isFrench;
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBSimulationUtils_decodeYUV(JNIEnv *env, jclass cls,
		jbyte fmtCode, jintArray argbArray, jbyteArray nv, jint width, jint height) {
	jint *argb = (*env)->GetIntArrayElements(env, argbArray, NULL);
	jbyte *yuv = (*env)->GetByteArrayElements(env, nv, NULL);

	decode(fmtCode, argb, (const unsigned char *) yuv, (*env)->GetArrayLength(env, nv), width, height);
	(*env)->ReleaseByteArrayElements(env, nv, yuv, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, argbArray, argb, 0);
}

JNIEXPORT void JNICALL Java_fr_torralio_android_cbs_common_CBSimulationUtils_nameColor(JNIEnv *env, jclass cls,
		jint rgb, jobject dest) {
	nameInto(env, rgb, dest);
}
