/*
 * Stand-in for the native M3G engine: the loader's section checksum, zlib inflation for
 * compressed sections (InflaterStream) and progressive PNG decoding on libpng (PNGLoader).
 * See m3g.h.
 */
#include "m3g.h"
#include <setjmp.h>
#include <zlib.h>
#include <png.h>

/* PNGLoader status bits */
#define PNG_ERROR 0x1
#define PNG_HEADER 0x4
#define PNG_ROWS 0x8
#define PNG_DONE 0x10
#define PNG_ERR_FORMAT 0x40
#define PNG_ERR_HEADER 0x80
#define PNG_ERR_MEMORY 0x100

/* SectionInputStream: checksum[0] and checksum[1] are the two Adler-32 sums */

JFN(void, SectionInputStream, nUpdateChecksumByteArray)(JNIEnv *env, jclass cls, jintArray checksum, jbyteArray arr, jint len, jint ctx)
{
	jint sum[2];
	jbyte *b = (*env)->GetByteArrayElements(env, arr, NULL);
	int i;
	(*env)->GetIntArrayRegion(env, checksum, 0, 2, sum);
	for (i = 0; i < len; i++) {
		sum[0] = (sum[0] + (b[i] & 0xFF)) % 65521;
		sum[1] = (sum[1] + sum[0]) % 65521;
	}
	(*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, checksum, 0, 2, sum);
}

/* InflaterStream: the block holds a z_stream and the input not yet inflated */

typedef struct {
	z_stream z;
	unsigned char *input;
	int inputSize;
	int ended;
} Inflater;

static void releaseInflater(void *block)
{
	Inflater *p = block;
	inflateEnd(&p->z);
	free(p->input);
}

JFN(void, InflaterStream, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Inflater *p = m3g_resize(h, sizeof(Inflater));
	if (inflateInit(&p->z) != Z_OK) {
		m3g_error(1);
		return;
	}
	m3g_on_release(h, releaseInflater);
}

JFN(void, InflaterStream, nWrite)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint len, jint ctx)
{
	Inflater *p = m3g_ptr(h);
	int keep = p->z.avail_in;
	int offset = keep ? p->z.next_in - p->input : 0;
	if (keep + len > p->inputSize) {
		unsigned char *input = realloc(p->input, keep + len);
		if (!input) {
			m3g_error(1);
			return;
		}
		p->input = input;
		p->inputSize = keep + len;
	}
	memmove(p->input, p->input + offset, keep);
	(*env)->GetByteArrayRegion(env, b, 0, len, (jbyte *) p->input + keep);
	p->z.next_in = p->input;
	p->z.avail_in = keep + len;
}

JFN(jint, InflaterStream, nReadArray)(JNIEnv *env, jobject self, jint h, jbyteArray b, jint off, jint len, jint ctx)
{
	Inflater *p = m3g_ptr(h);
	unsigned char *out = malloc(len > 0 ? len : 1);
	int n = 0, r = 0, ret;
	if (!out) return -5;
	p->z.next_out = out;
	p->z.avail_out = len;
	while (n == 0 && r == 0) {
		if (p->ended) r = -3;
		else if (p->z.avail_in == 0) r = -2;
		else {
			ret = inflate(&p->z, Z_NO_FLUSH);
			n = len - p->z.avail_out;
			if (ret == Z_STREAM_END) p->ended = 1;
			else if (ret == Z_MEM_ERROR) r = -5;
			else if (ret == Z_BUF_ERROR) r = -2;
			else if (ret != Z_OK) r = -4;
		}
	}
	if (r == 0) {
		(*env)->SetByteArrayRegion(env, b, off, n, (jbyte *) out);
		r = n;
	}
	free(out);
	return r;
}

JFN(void, InflaterStream, nClose)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Inflater *p = m3g_ptr(h);
	inflateEnd(&p->z);
	free(p->input);
	p->input = NULL;
	p->inputSize = 0;
	p->z.avail_in = 0;
}

/* PNGLoader: libpng's progressive reader; the decoded image is kept whole */

static png_byte signature[8] = { 137, 80, 78, 71, 13, 10, 26, 10 };

typedef struct {
	png_structp png;
	png_infop info;
	int status;
	int bitDepth, colorType, width, height, rowBytes, passes;
	unsigned char *image;
	int received, delivered;  /* rows decoded (not interlaced) and rows handed out */
} Png;

static void pngError(png_structp png, png_const_charp message)
{
	Png *p = png_get_error_ptr(png);
	p->status |= PNG_ERROR;
	if (strstr(message, "memory")) p->status |= PNG_ERR_MEMORY;
	else p->status |= (p->status & PNG_HEADER) ? PNG_ERR_FORMAT : PNG_ERR_HEADER;
	png_longjmp(png, 1);
}

static void pngWarning(png_structp png, png_const_charp message)
{
}

static void pngInfo(png_structp png, png_infop info)
{
	Png *p = png_get_progressive_ptr(png);
	png_set_expand(png);
	if (png_get_valid(png, info, PNG_INFO_tRNS)) png_set_tRNS_to_alpha(png);
	png_set_strip_16(png);
	p->passes = png_set_interlace_handling(png);
	png_read_update_info(png, info);
	p->bitDepth = png_get_bit_depth(png, info);
	p->colorType = png_get_color_type(png, info);
	p->width = png_get_image_width(png, info);
	p->height = png_get_image_height(png, info);
	p->rowBytes = png_get_rowbytes(png, info);
	p->image = calloc(p->height, p->rowBytes);
	if (!p->image) png_error(png, "out of memory");
	p->status |= PNG_HEADER;
}

static void pngRow(png_structp png, png_bytep row, png_uint_32 rowNum, int pass)
{
	Png *p = png_get_progressive_ptr(png);
	if (!row) return;
	if (p->passes > 1) {
		png_progressive_combine_row(png, p->image + rowNum * p->rowBytes, row);
	} else {
		memcpy(p->image + rowNum * p->rowBytes, row, p->rowBytes);
		p->received = rowNum + 1;
	}
}

static void pngEnd(png_structp png, png_infop info)
{
	Png *p = png_get_progressive_ptr(png);
	p->status |= PNG_DONE;
}

static void releasePng(void *block)
{
	Png *p = block;
	png_destroy_read_struct(&p->png, &p->info, NULL);
	free(p->image);
}

/* rows that may be handed out: the decoded ones, or the whole of a finished interlaced image */
static int rowsAvailable(Png *p)
{
	if (p->passes > 1) return (p->status & PNG_DONE) ? p->height : 0;
	return p->received;
}

static int pngStatus(Png *p)
{
	return p->status | (p->passes <= 1 && p->received > p->delivered ? PNG_ROWS : 0);
}

JFN(void, PNGLoader, nInit)(JNIEnv *env, jobject self, jint h, jint options, jint status, jint ctx)
{
	Png *p = m3g_resize(h, sizeof(Png));
	p->status = status;
	p->png = png_create_read_struct(PNG_LIBPNG_VER_STRING, p, pngError, pngWarning);
	if (p->png) p->info = png_create_info_struct(p->png);
	if (!p->info) {
		png_destroy_read_struct(&p->png, NULL, NULL);
		m3g_error(E_PNG);
		return;
	}
	png_set_progressive_read_fn(p->png, p, pngInfo, pngRow, pngEnd);
	m3g_on_release(h, releasePng);
	/* the progressive reader refuses png_set_sig_bytes(8): it is given the bytes already read */
	if (setjmp(png_jmpbuf(p->png)) == 0)
		png_process_data(p->png, p->info, signature, options);
}

JFN(jint, PNGLoader, nProcessData)(JNIEnv *env, jobject self, jint h, jbyteArray pngData, jint bytes, jint ctx)
{
	Png *p = m3g_ptr(h);
	jbyte *data;
	if (bytes <= 0 || (p->status & (PNG_ERROR | PNG_DONE))) return pngStatus(p);
	data = (*env)->GetByteArrayElements(env, pngData, NULL);
	if (setjmp(png_jmpbuf(p->png)) == 0)
		png_process_data(p->png, p->info, (png_bytep) data, bytes);
	(*env)->ReleaseByteArrayElements(env, pngData, data, JNI_ABORT);
	return pngStatus(p);
}

JFN(void, PNGLoader, nGetPNGinfo)(JNIEnv *env, jobject self, jint h, jintArray pngInfo, jint ctx)
{
	Png *p = m3g_ptr(h);
	jint info[6] = { p->bitDepth, p->colorType, p->width, p->height, p->rowBytes, p->passes };
	(*env)->SetIntArrayRegion(env, pngInfo, 0, 6, info);
}

JFN(jint, PNGLoader, nGetPNGrow)(JNIEnv *env, jobject self, jint h, jbyteArray rowData, jint ctx)
{
	Png *p = m3g_ptr(h);
	(*env)->SetByteArrayRegion(env, rowData, 0, p->rowBytes, (jbyte *) p->image + p->delivered * p->rowBytes);
	p->delivered++;
	return p->received - p->delivered;
}

JFN(jboolean, PNGLoader, nPNGEndRead)(JNIEnv *env, jobject self, jint h, jbyteArray rowData, jint ctx)
{
	Png *p = m3g_ptr(h);
	if (!rowData || p->delivered >= rowsAvailable(p)) return JNI_TRUE;
	(*env)->SetByteArrayRegion(env, rowData, 0, p->rowBytes, (jbyte *) p->image + p->delivered * p->rowBytes);
	p->delivered++;
	return JNI_FALSE;
}
