/*
 * Stand-in for the native M3G engine: images, textures, sprites, vertex and index data and the
 * three kinds of mesh. See m3g.h.
 */
#include "m3g.h"

/* Image2D */

static const int bytesPerPixel[] = { 1, 1, 2, 3, 4 };

JFN(void, Image2D, nInit)(JNIEnv *env, jobject self, jint h, jint format, jint width, jint height, jint gridCountX, jint gridCountY, jint gridWidthPow2, jint gridHeightPow2, jint ctx)
{
	Obj *o = OBJ(h);
	ImageState *im = &o->image;
	o->type = T_IMAGE2D;
	im->format = format;
	im->width = width;
	im->height = height;
	free(im->pixels);
	im->pixels = calloc(width * height, bytesPerPixel[format - 96]);
}

JFN(void, Image2D, nInitGrid)(JNIEnv *env, jobject self, jint h, jbyteArray image, jbyteArray palette, jint paletteSize, jint format, jint ctx)
{
	ImageState *im = &OBJ(h)->image;
	int bpp = bytesPerPixel[format - 96], n = im->width * im->height, i;
	jbyte *idx, *pal;
	im->mutable_ = image == NULL;
	if (!image) return;
	if (!palette) {
		(*env)->GetByteArrayRegion(env, image, 0, n * bpp, (jbyte *) im->pixels);
		return;
	}
	idx = (*env)->GetByteArrayElements(env, image, NULL);
	pal = (*env)->GetByteArrayElements(env, palette, NULL);
	for (i = 0; i < n; i++) {
		int e = (idx[i] & 0xFF) * bpp;
		if (e + bpp <= paletteSize) memcpy(im->pixels + i * bpp, pal + e, bpp);
	}
	(*env)->ReleaseByteArrayElements(env, palette, pal, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, image, idx, JNI_ABORT);
}

JFN(void, Image2D, nSet)(JNIEnv *env, jobject self, jint h, jint x, jint y, jint width, jint height, jbyteArray image, jint ctx)
{
	ImageState *im = &OBJ(h)->image;
	int bpp = bytesPerPixel[im->format - 96], row;
	for (row = 0; row < height; row++)
		(*env)->GetByteArrayRegion(env, image, row * width * bpp, width * bpp,
			(jbyte *) im->pixels + ((y + row) * im->width + x) * bpp);
}

JFN(void, Image2D, nCloneInto)(JNIEnv *env, jobject self, jint h, jint copy, jint ctx)
{
	ImageState *im = &OBJ(h)->image, *c = &OBJ(copy)->image;
	c->mutable_ = im->mutable_;
	memcpy(c->pixels, im->pixels, im->width * im->height * bytesPerPixel[im->format - 96]);
}

/* Texture2D (its Transformable state is Transformable's) */

JFN(void, Texture2D, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	TextureState *t = &o->texture;
	o->type = T_TEXTURE2D;
	t->blending = 227;                 /* FUNC_MODULATE */
	t->blendColor = 0;
	t->wrapS = t->wrapT = 241;         /* WRAP_REPEAT */
	t->levelFilter = 208;              /* FILTER_BASE_LEVEL */
	t->imageFilter = 210;              /* FILTER_NEAREST */
}

JFN(void, Texture2D, nSetImage2D)(JNIEnv *env, jobject self, jint h, jint image, jint ctx)
{
	OBJ(h)->texture.image = image;
}

JFN(void, Texture2D, nSetFiltering)(JNIEnv *env, jobject self, jint h, jint levelFilter, jint imageFilter, jint ctx)
{
	OBJ(h)->texture.levelFilter = levelFilter;
	OBJ(h)->texture.imageFilter = imageFilter;
}

JFN(jint, Texture2D, nGetLevelFilter)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->texture.levelFilter;
}

JFN(jint, Texture2D, nGetImageFilter)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->texture.imageFilter;
}

JFN(void, Texture2D, nSetWrapping)(JNIEnv *env, jobject self, jint h, jint s, jint t, jint ctx)
{
	OBJ(h)->texture.wrapS = s;
	OBJ(h)->texture.wrapT = t;
}

JFN(jint, Texture2D, nGetWrapping)(JNIEnv *env, jobject self, jint h, jint axis, jint ctx)
{
	return axis == 0 ? OBJ(h)->texture.wrapS : OBJ(h)->texture.wrapT;
}

JFN(void, Texture2D, nSetBlending)(JNIEnv *env, jobject self, jint h, jint func, jint ctx)
{
	OBJ(h)->texture.blending = func;
}

JFN(jint, Texture2D, nGetBlending)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->texture.blending;
}

JFN(void, Texture2D, nSetBlendColor)(JNIEnv *env, jobject self, jint h, jint color, jint ctx)
{
	OBJ(h)->texture.blendColor = color;
}

JFN(jint, Texture2D, nGetBlendColor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->texture.blendColor;
}

JFN(void, Texture2D, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->texture = OBJ(h)->texture;
}

/* Sprite3D */

JFN(void, Sprite3D, nInit)(JNIEnv *env, jobject self, jint h, jint appearance, jint ctx)
{
	OBJ(h)->type = T_SPRITE3D;
	OBJ(h)->sprite.appearance = appearance;
}

JFN(void, Sprite3D, nSetAppearance)(JNIEnv *env, jobject self, jint h, jint appearance, jint ctx)
{
	OBJ(h)->sprite.appearance = appearance;
}

JFN(void, Sprite3D, nSetImage)(JNIEnv *env, jobject self, jint h, jint image, jint ctx)
{
	OBJ(h)->sprite.image = image;
}

JFN(void, Sprite3D, nSetCrop)(JNIEnv *env, jobject self, jint h, jint x, jint y, jint w, jint hgt, jint ctx)
{
	int *c = OBJ(h)->sprite.crop;
	c[0] = x;
	c[1] = y;
	c[2] = w;
	c[3] = hgt;
}

JFN(jint, Sprite3D, nGetCropX)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sprite.crop[0];
}

JFN(jint, Sprite3D, nGetCropY)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sprite.crop[1];
}

JFN(jint, Sprite3D, nGetCropWidth)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sprite.crop[2];
}

JFN(jint, Sprite3D, nGetCropHeight)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sprite.crop[3];
}

JFN(void, Sprite3D, nCloneInto)(JNIEnv *env, jobject self, jint h, jint copy, jint ctx)
{
	OBJ(copy)->sprite = OBJ(h)->sprite;
}

/* VertexArray */

float va_get(Obj *va, int vertex, int component)
{
	VertexArrayState *v = &va->vertexArray;
	int i = vertex * v->stride + component;
	if (v->componentSize == 1) return ((signed char *) m3g_ptr(v->data))[i];
	return ((short *) m3g_ptr(v->data))[i];
}

JFN(void, VertexArray, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_VERTEX_ARRAY;
}

/* rowBytes: bytes per stored row; type: GL_BYTE (0x1400) or GL_SHORT (0x1402) */
JFN(void, VertexArray, nSetData)(JNIEnv *env, jobject self, jint h, jint data, jint count, jint type, jint components, jint rowBytes, jint ctx)
{
	VertexArrayState *v = &OBJ(h)->vertexArray;
	v->data = data;
	v->numVertices = count;
	v->numComponents = components;
	v->componentSize = type == 0x1402 ? 2 : 1;
	v->stride = rowBytes / v->componentSize;
}

/* the old rows are numComponents wide; the missing slots repeat the last component, as set does */
JFN(void, VertexArray, nExpandColorArray)(JNIEnv *env, jobject self, jint h, jint oldData, jint ctx)
{
	VertexArrayState *v = &OBJ(h)->vertexArray;
	char *src = m3g_ptr(oldData), *dst = m3g_ptr(v->data);
	int i, j, n = v->numComponents;
	for (i = 0; i < v->numVertices; i++)
		for (j = 0; j < v->stride; j++)
			dst[i * v->stride + j] = src[i * n + (j < n ? j : n - 1)];
}

JFN(void, VertexArray, nGetBytes)(JNIEnv *env, jobject self, jint h, jint first, jint count, jbyteArray values, jint ctx)
{
	VertexArrayState *v = &OBJ(h)->vertexArray;
	(*env)->SetByteArrayRegion(env, values, 0, count * v->stride,
		(jbyte *) m3g_ptr(v->data) + first * v->stride);
}

JFN(void, VertexArray, nGetShorts)(JNIEnv *env, jobject self, jint h, jint first, jint count, jshortArray values, jint ctx)
{
	VertexArrayState *v = &OBJ(h)->vertexArray;
	(*env)->SetShortArrayRegion(env, values, 0, count * v->stride,
		(jshort *) m3g_ptr(v->data) + first * v->stride);
}

/* VertexArray.copyInto has already given the copy its data */
JFN(void, VertexArray, nCloneInto)(JNIEnv *env, jobject self, jint h, jint copy, jint ctx)
{
}

/* VertexBuffer */

JFN(void, VertexBuffer, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_VERTEX_BUFFER;
	o->vertexBuffer.positionScale = 1;
	o->vertexBuffer.texCoordScale[0] = o->vertexBuffer.texCoordScale[1] = 1;
	o->vertexBuffer.defaultColor = 0xFFFFFFFF;
}

JFN(void, VertexBuffer, nSetPositions)(JNIEnv *env, jobject self, jint h, jint array, jfloat scale, jfloatArray bias, jint ctx)
{
	VertexBufferState *vb = &OBJ(h)->vertexBuffer;
	vb->positions = array;
	vb->positionScale = scale;
	(*env)->GetFloatArrayRegion(env, bias, 0, 3, vb->positionBias);
}

JFN(void, VertexBuffer, nSetNormals)(JNIEnv *env, jobject self, jint h, jint array, jint ctx)
{
	OBJ(h)->vertexBuffer.normals = array;
}

JFN(void, VertexBuffer, nSetColors)(JNIEnv *env, jobject self, jint h, jint array, jint ctx)
{
	OBJ(h)->vertexBuffer.colors = array;
}

JFN(void, VertexBuffer, nSetTexCoords)(JNIEnv *env, jobject self, jint h, jint index, jint array, jfloat scale, jfloatArray bias, jint ctx)
{
	VertexBufferState *vb = &OBJ(h)->vertexBuffer;
	vb->texCoords[index] = array;
	vb->texCoordScale[index] = scale;
	(*env)->GetFloatArrayRegion(env, bias, 0, 3, vb->texCoordBias[index]);
}

JFN(void, VertexBuffer, nSetDefaultColor)(JNIEnv *env, jobject self, jint h, jint color, jint ctx)
{
	OBJ(h)->vertexBuffer.defaultColor = color;
}

JFN(jint, VertexBuffer, nGetDefaultColor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->vertexBuffer.defaultColor;
}

JFN(void, VertexBuffer, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->vertexBuffer = OBJ(h)->vertexBuffer;
}

/* IndexBuffer, TriangleStripArray: the Java side hands over the triangle list */

JFN(void, IndexBuffer, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_TRIANGLE_STRIP_ARRAY;
}

JFN(void, IndexBuffer, nSetData)(JNIEnv *env, jobject self, jint h, jint count, jint data, jint ctx)
{
	OBJ(h)->indexBuffer.count = count;
	OBJ(h)->indexBuffer.data = data;
}

JFN(void, IndexBuffer, nOptimize)(JNIEnv *env, jobject self, jint h, jint ctx)
{
}

JFN(jint, TriangleStripArray, nGetIdxCount)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->indexBuffer.count;
}

JFN(void, TriangleStripArray, nGetIndices)(JNIEnv *env, jobject self, jint h, jintArray indices, jint ctx)
{
	IndexBufferState *ib = &OBJ(h)->indexBuffer;
	unsigned short *src = m3g_ptr(ib->data);
	jint *dst = (*env)->GetIntArrayElements(env, indices, NULL);
	int i;
	for (i = 0; i < ib->count; i++) dst[i] = src[i];
	(*env)->ReleaseIntArrayElements(env, indices, dst, 0);
}

/* Mesh */

JFN(void, Mesh, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_MESH;
}

JFN(void, Mesh, nSetVertexBuffer)(JNIEnv *env, jobject self, jint h, jint vb, jint ctx)
{
	OBJ(h)->mesh.vertexBuffer = vb;
}

JFN(void, Mesh, nSetSubmeshArray)(JNIEnv *env, jobject self, jint h, jint count, jint array, jint ctx)
{
	OBJ(h)->mesh.submeshCount = count;
	OBJ(h)->mesh.submeshArray = array;
}

JFN(void, Mesh, nSetSubmesh)(JNIEnv *env, jobject self, jint h, jint index, jint ib, jint ap, jint ctx)
{
	int *s = INTS(OBJ(h)->mesh.submeshArray);
	s[2 * index] = ib;
	s[2 * index + 1] = ap;
}

/* MorphingMesh */

JFN(void, MorphingMesh, nInit)(JNIEnv *env, jobject self, jint h, jint numTargets, jint ctx)
{
	Obj *o = OBJ(h);
	MeshState *m = &o->mesh;
	o->type = T_MORPHING_MESH;
	free(m->targets);
	free(m->weights);
	m->numTargets = numTargets;
	m->targets = calloc(numTargets, sizeof(int));
	m->weights = calloc(numTargets, sizeof(float));
}

JFN(void, MorphingMesh, nSetTarget)(JNIEnv *env, jobject self, jint h, jint index, jint vb, jint ctx)
{
	OBJ(h)->mesh.targets[index] = vb;
}

JFN(void, MorphingMesh, nSetWeights)(JNIEnv *env, jobject self, jint h, jfloatArray w, jint ctx)
{
	MeshState *m = &OBJ(h)->mesh;
	(*env)->GetFloatArrayRegion(env, w, 0, m->numTargets, m->weights);
}

JFN(void, MorphingMesh, nGetWeights)(JNIEnv *env, jobject self, jint h, jfloatArray w, jint count, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, w, 0, count, OBJ(h)->mesh.weights);
}

/* the copy was built with the same targets */
JFN(void, MorphingMesh, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	MeshState *m = &OBJ(h)->mesh;
	memcpy(OBJ(other)->mesh.weights, m->weights, m->numTargets * sizeof(float));
}

/* SkinnedMesh */

JFN(void, SkinnedMesh, nInit)(JNIEnv *env, jobject self, jint h, jint skeleton, jint ctx)
{
	OBJ(h)->type = T_SKINNED_MESH;
	OBJ(h)->mesh.skeleton = skeleton;
}

JFN(void, SkinnedMesh, nAddTransform)(JNIEnv *env, jobject self, jint h, jint bone, jint weight, jint first, jint count, jint ctx)
{
	Obj *o = OBJ(h);
	MeshState *m = &o->mesh;
	struct Bone *b;
	float boneToMesh[16];
	if (!is_above(OBJ(m->skeleton), OBJ(bone))) {
		m3g_error(E_BONE);
		return;
	}
	m->bones = realloc(m->bones, (m->boneCount + 1) * sizeof(struct Bone));
	b = &m->bones[m->boneCount++];
	b->node = bone;
	b->weight = weight;
	b->firstVertex = first;
	b->numVertices = count;
	node_to_ancestor(OBJ(bone), o, boneToMesh);
	mat_identity(b->atRest);
	mat_invert(b->atRest, boneToMesh);
}

/* the loader's bone lookup needs no table here */
JFN(void, SkinnedMesh, nInitTransformHash)(JNIEnv *env, jobject self, jint h, jint ctx)
{
}

JFN(void, SkinnedMesh, nDeinitTransformHash)(JNIEnv *env, jobject self, jint h, jint ctx)
{
}

JFN(void, SkinnedMesh, nGetBoneTransform)(JNIEnv *env, jobject self, jint h, jint bone, jint transform, jint ctx)
{
	MeshState *m = &OBJ(h)->mesh;
	int i;
	if (!is_above(OBJ(m->skeleton), OBJ(bone))) {
		m3g_error(E_BONE);
		return;
	}
	for (i = 0; i < m->boneCount; i++)
		if (m->bones[i].node == bone) {
			memcpy(FLOATS(transform), m->bones[i].atRest, 16 * sizeof(float));
			return;
		}
}

JFN(jint, SkinnedMesh, nGetBoneVertices)(JNIEnv *env, jobject self, jint h, jint bone, jintArray indices, jfloatArray weights, jint count, jint ctx)
{
	MeshState *m = &OBJ(h)->mesh;
	int i, v, n = 0, end = 0;
	float *total, *own;
	if (!is_above(OBJ(m->skeleton), OBJ(bone))) {
		m3g_error(E_BONE);
		return 0;
	}
	for (i = 0; i < m->boneCount; i++)
		if (m->bones[i].firstVertex + m->bones[i].numVertices > end)
			end = m->bones[i].firstVertex + m->bones[i].numVertices;
	total = calloc(end + 1, sizeof(float));
	own = calloc(end + 1, sizeof(float));
	for (i = 0; i < m->boneCount; i++) {
		struct Bone *b = &m->bones[i];
		for (v = b->firstVertex; v < b->firstVertex + b->numVertices; v++) {
			total[v] += b->weight;
			if (b->node == bone) own[v] += b->weight;
		}
	}
	for (v = 0; v < end; v++)
		if (own[v] > 0) n++;
	if (count >= 0 && count < n) m3g_error(E_SMALL_ARRAY);
	else if (count >= 0) {
		jint *idx = (*env)->GetIntArrayElements(env, indices, NULL);
		jfloat *w = (*env)->GetFloatArrayElements(env, weights, NULL);
		for (v = 0, i = 0; v < end; v++)
			if (own[v] > 0) {
				idx[i] = v;
				w[i++] = own[v] / total[v];
			}
		(*env)->ReleaseFloatArrayElements(env, weights, w, 0);
		(*env)->ReleaseIntArrayElements(env, indices, idx, 0);
	}
	free(total);
	free(own);
	return n;
}

/* the copy keeps its own skeleton; its bones still name the original's nodes until nCloneSkeleton */
JFN(void, SkinnedMesh, nCloneInto)(JNIEnv *env, jobject self, jint h, jint copy, jint ctx)
{
	MeshState *m = &OBJ(h)->mesh, *c = &OBJ(copy)->mesh;
	c->boneCount = m->boneCount;
	c->bones = realloc(c->bones, m->boneCount * sizeof(struct Bone));
	memcpy(c->bones, m->bones, m->boneCount * sizeof(struct Bone));
}

static void repoint_bones(MeshState *c, int node, int copy)
{
	NodeState *n = &OBJ(node)->node, *nc = &OBJ(copy)->node;
	int i;
	for (i = 0; i < c->boneCount; i++)
		if (c->bones[i].node == node) c->bones[i].node = copy;
	for (i = 0; i < n->childCount && i < nc->childCount; i++)
		repoint_bones(c, INTS(n->childArray)[i], INTS(nc->childArray)[i]);
}

JFN(void, SkinnedMesh, nCloneSkeleton)(JNIEnv *env, jobject self, jint h, jint copy, jint ctx)
{
	MeshState *c = &OBJ(copy)->mesh;
	repoint_bones(c, OBJ(h)->mesh.skeleton, c->skeleton);
}
