/*
 * Stand-in for the native M3G engine: the handle table, NativeResource, Context and the Object3D
 * base. See m3g.h.
 */
#include "m3g.h"

typedef struct {
	void *block;
	int bytes;
	void (*release)(void *block);
} Entry;

static Entry *table;
static int tableSize;
static int pendingError;

void *m3g_ptr(int handle)
{
	return handle > 0 && handle < tableSize ? table[handle].block : NULL;
}

void *m3g_resize(int handle, int bytes)
{
	Entry *e = &table[handle];
	if (bytes > e->bytes) {
		e->block = realloc(e->block, bytes);
		memset((char *) e->block + e->bytes, 0, bytes - e->bytes);
		e->bytes = bytes;
	}
	return e->block;
}

void m3g_on_release(int handle, void (*release)(void *block))
{
	table[handle].release = release;
}

void m3g_error(int code)
{
	if (pendingError == 0) pendingError = code;
}

JFN(jint, NativeResource, nAllocateResource)(JNIEnv *env, jclass cls, jint bytes, jint ctx)
{
	int h;
	for (h = 1; h < tableSize && table[h].block; h++) ;
	if (h >= tableSize) {
		int n = tableSize ? tableSize * 2 : 1024;
		Entry *t = realloc(table, n * sizeof(Entry));
		if (!t) return 0;
		memset(t + tableSize, 0, (n - tableSize) * sizeof(Entry));
		table = t;
		tableSize = n;
	}
	/* -1 asks for the context's own block */
	if (bytes < 4) bytes = 4;
	table[h].block = calloc(1, bytes);
	if (!table[h].block) return 0;
	table[h].bytes = bytes;
	table[h].release = NULL;
	return h;
}

JFN(void, NativeResource, nReleaseResource)(JNIEnv *env, jclass cls, jint h)
{
	if (!m3g_ptr(h)) return;
	if (table[h].release) table[h].release(table[h].block);
	free(table[h].block);
	memset(&table[h], 0, sizeof(Entry));
}

/* offset and count in elements; the callers pack them (stride 0) */
JFN(void, NativeResource, nCopyBytes)(JNIEnv *env, jclass cls, jint dest, jint offset, jint stride, jint count, jbyteArray src, jint ctx)
{
	(*env)->GetByteArrayRegion(env, src, 0, count, (jbyte *) m3g_ptr(dest) + offset);
}

JFN(void, NativeResource, nCopyShorts)(JNIEnv *env, jclass cls, jint dest, jint offset, jint stride, jint count, jshortArray src, jint ctx)
{
	(*env)->GetShortArrayRegion(env, src, 0, count, (jshort *) m3g_ptr(dest) + offset);
}

JFN(void, NativeResource, nCopyMemory)(JNIEnv *env, jclass cls, jint dest, jint src, jint destOffset, jint srcOffset, jint bytes, jint ctx)
{
	memmove((char *) m3g_ptr(dest) + destOffset, (char *) m3g_ptr(src) + srcOffset, bytes);
}

JFN(void, Context, nCreateTargetManager)(JNIEnv *env, jobject self, jint ctx, jobject canvas, jobject bounds)
{
}

JFN(jint, Context, nGetExceptionCode)(JNIEnv *env, jobject self, jint ctx)
{
	int code = pendingError;
	pendingError = 0;
	return code;
}

static void releaseObj(void *block)
{
	Obj *o = block;
	free(o->image.pixels);
	free(o->mesh.targets);
	free(o->mesh.weights);
	free(o->mesh.bones);
}

JFN(void, Object3D, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = m3g_resize(h, sizeof(Obj));
	o->handle = h;
	m3g_on_release(h, releaseObj);
}

JFN(void, Object3D, nSetFlag)(JNIEnv *env, jobject self, jint h, jint flag, jboolean value, jint ctx)
{
	Obj *o = OBJ(h);
	if (value) o->flags |= flag;
	else o->flags &= ~flag;
}

JFN(jboolean, Object3D, nGetFlag)(JNIEnv *env, jobject self, jint h, jint flag, jint ctx)
{
	return (OBJ(h)->flags & flag) != 0;
}

JFN(void, Object3D, nSetAnimationTrackArray)(JNIEnv *env, jobject self, jint h, jint array, jint count, jint ctx)
{
	OBJ(h)->trackArray = array;
	OBJ(h)->trackCount = count;
}

JFN(void, Object3D, nSetAnimationTrack)(JNIEnv *env, jobject self, jint h, jint index, jint track, jint ctx)
{
	INTS(OBJ(h)->trackArray)[index] = track;
}

JFN(void, Object3D, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->flags = OBJ(h)->flags;
}
