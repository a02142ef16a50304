/*
 * Stand-in for the native M3G engine: Transform, Transformable, Node, Camera, Group and World.
 * See m3g.h.
 */
#include "m3g.h"

#define NONE 144
#define ORIGIN 145
#define X_AXIS 146
#define Y_AXIS 147
#define Z_AXIS 148
#define GENERIC 48
#define PARALLEL 49
#define PERSPECTIVE 50

/* Transform: the handle names 16 floats */

JFN(void, Transform, nSetIdentity)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	mat_identity(FLOATS(h));
}

JFN(void, Transform, nCopy)(JNIEnv *env, jobject self, jint h, jint src, jint ctx)
{
	memcpy(FLOATS(h), FLOATS(src), 16 * sizeof(float));
}

JFN(void, Transform, nSet)(JNIEnv *env, jobject self, jint h, jfloatArray matrix, jint ctx)
{
	(*env)->GetFloatArrayRegion(env, matrix, 0, 16, FLOATS(h));
}

JFN(void, Transform, nGetArray)(JNIEnv *env, jobject self, jint h, jfloatArray matrix, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, matrix, 0, 16, FLOATS(h));
}

JFN(void, Transform, nInvert)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	if (!mat_invert(FLOATS(h), FLOATS(h))) m3g_error(E_SINGULAR);
}

JFN(void, Transform, nTranspose)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	float *m = FLOATS(h), t;
	int i, j;
	for (i = 0; i < 4; i++)
		for (j = i + 1; j < 4; j++) {
			t = m[i * 4 + j];
			m[i * 4 + j] = m[j * 4 + i];
			m[j * 4 + i] = t;
		}
}

JFN(void, Transform, nPostMultiply)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	mat_mul(FLOATS(h), FLOATS(h), FLOATS(other));
}

JFN(void, Transform, nPostScale)(JNIEnv *env, jobject self, jint h, jfloat sx, jfloat sy, jfloat sz, jint ctx)
{
	float s[16];
	mat_identity(s);
	s[0] = sx;
	s[5] = sy;
	s[10] = sz;
	mat_mul(FLOATS(h), FLOATS(h), s);
}

JFN(void, Transform, nPostRotate)(JNIEnv *env, jobject self, jint h, jfloat a, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float q[4], r[16];
	if (a != 0 && x == 0 && y == 0 && z == 0) {
		m3g_error(E_ZERO_AXIS);
		return;
	}
	axis_angle_to_quat(q, a, x, y, z);
	quat_to_mat(r, q);
	mat_mul(FLOATS(h), FLOATS(h), r);
}

JFN(void, Transform, nPostRotateQuat)(JNIEnv *env, jobject self, jint h, jfloat qx, jfloat qy, jfloat qz, jfloat qw, jint ctx)
{
	float q[4] = { qx, qy, qz, qw }, r[16];
	if (qx == 0 && qy == 0 && qz == 0 && qw == 0) {
		m3g_error(E_ZERO_QUAT);
		return;
	}
	quat_normalize(q);
	quat_to_mat(r, q);
	mat_mul(FLOATS(h), FLOATS(h), r);
}

JFN(void, Transform, nPostTranslate)(JNIEnv *env, jobject self, jint h, jfloat tx, jfloat ty, jfloat tz, jint ctx)
{
	float t[16];
	mat_identity(t);
	t[3] = tx;
	t[7] = ty;
	t[11] = tz;
	mat_mul(FLOATS(h), FLOATS(h), t);
}

JFN(void, Transform, nTransformVertexArray)(JNIEnv *env, jobject self, jint h, jint array, jfloatArray output, jint length, jboolean w, jint ctx)
{
	VertexArrayState *va = &OBJ(array)->vertexArray;
	float *out = malloc(length * sizeof(float));
	int i, j;
	for (i = 0; i < va->numVertices; i++) {
		float *v = out + i * 4;
		for (j = 0; j < 3; j++) {
			int k = i * va->stride + j;
			if (j >= va->numComponents) v[j] = 0;
			else if (va->componentSize == 1) v[j] = ((signed char *) m3g_ptr(va->data))[k];
			else v[j] = ((short *) m3g_ptr(va->data))[k];
		}
		v[3] = w ? 1 : 0;
		mat_transform(FLOATS(h), v);
	}
	(*env)->SetFloatArrayRegion(env, output, 0, length, out);
	free(out);
}

JFN(void, Transform, nTransformVectorArray)(JNIEnv *env, jobject self, jint h, jfloatArray vectors, jint length, jint ctx)
{
	float *v = (*env)->GetFloatArrayElements(env, vectors, NULL);
	int i;
	for (i = 0; i < length; i += 4) mat_transform(FLOATS(h), v + i);
	(*env)->ReleaseFloatArrayElements(env, vectors, v, 0);
}

/* Transformable */

JFN(void, Transformable, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	TransformableState *tf = &OBJ(h)->tf;
	tf->s[0] = tf->s[1] = tf->s[2] = 1;
	tf->q[3] = 1;
	mat_identity(tf->m);
}

JFN(void, Transformable, nSetTranslation)(JNIEnv *env, jobject self, jint h, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *t = OBJ(h)->tf.t;
	t[0] = x;
	t[1] = y;
	t[2] = z;
}

JFN(void, Transformable, nTranslate)(JNIEnv *env, jobject self, jint h, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *t = OBJ(h)->tf.t;
	t[0] += x;
	t[1] += y;
	t[2] += z;
}

JFN(void, Transformable, nGetTranslation)(JNIEnv *env, jobject self, jint h, jfloatArray array, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, array, 0, 3, OBJ(h)->tf.t);
}

JFN(void, Transformable, nSetOrientation)(JNIEnv *env, jobject self, jint h, jfloat a, jfloat x, jfloat y, jfloat z, jint ctx)
{
	axis_angle_to_quat(OBJ(h)->tf.q, a, x, y, z);
}

JFN(void, Transformable, nPreRotate)(JNIEnv *env, jobject self, jint h, jfloat a, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *q = OBJ(h)->tf.q, r[4];
	axis_angle_to_quat(r, a, x, y, z);
	quat_mul(q, r, q);
	quat_normalize(q);
}

JFN(void, Transformable, nPostRotate)(JNIEnv *env, jobject self, jint h, jfloat a, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *q = OBJ(h)->tf.q, r[4];
	axis_angle_to_quat(r, a, x, y, z);
	quat_mul(q, q, r);
	quat_normalize(q);
}

JFN(void, Transformable, nGetOrientation)(JNIEnv *env, jobject self, jint h, jfloatArray array, jint ctx)
{
	float *q = OBJ(h)->tf.q, r[4] = { 0, 0, 0, 1 };
	double w = q[3] < -1 ? -1 : q[3] > 1 ? 1 : q[3];
	double s = sqrt(1 - w * w);
	if (s > 1e-6) {
		r[0] = (float) (2 * acos(w) * 180 / M_PI);
		r[1] = (float) (q[0] / s);
		r[2] = (float) (q[1] / s);
		r[3] = (float) (q[2] / s);
	}
	(*env)->SetFloatArrayRegion(env, array, 0, 4, r);
}

JFN(void, Transformable, nSetScale)(JNIEnv *env, jobject self, jint h, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *s = OBJ(h)->tf.s;
	s[0] = x;
	s[1] = y;
	s[2] = z;
}

JFN(void, Transformable, nScale)(JNIEnv *env, jobject self, jint h, jfloat x, jfloat y, jfloat z, jint ctx)
{
	float *s = OBJ(h)->tf.s;
	s[0] *= x;
	s[1] *= y;
	s[2] *= z;
}

JFN(void, Transformable, nGetScale)(JNIEnv *env, jobject self, jint h, jfloatArray array, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, array, 0, 3, OBJ(h)->tf.s);
}

JFN(void, Transformable, nSetTransform)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	float *m = OBJ(h)->tf.m, *src = FLOATS(transform);
	if (!src) {
		mat_identity(m);
		return;
	}
	/* the Java object is known from its first constructor on, its type only after Node's nInit */
	if ((src[12] != 0 || src[13] != 0 || src[14] != 0 || src[15] != 1) &&
	    (*env)->IsInstanceOf(env, self, (*env)->FindClass(env, "javax/microedition/m3g/Node"))) {
		m3g_error(E_PROJECTIVE);
		return;
	}
	memcpy(m, src, 16 * sizeof(float));
}

JFN(void, Transformable, nGetTransform)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	memcpy(FLOATS(transform), OBJ(h)->tf.m, 16 * sizeof(float));
}

JFN(void, Transformable, nGetCompositeTransform)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	transformable_matrix(OBJ(h), FLOATS(transform));
}

JFN(void, Transformable, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->tf = OBJ(h)->tf;
}

/* Node */

static Obj *root_of(Obj *o)
{
	while (o->node.parent) o = OBJ(o->node.parent);
	return o;
}

JFN(void, Node, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->flags |= F_RENDERING | F_PICKING;
	o->node.alpha = 1;
	o->node.scope = -1;
	o->node.alignTarget[0] = o->node.alignTarget[1] = NONE;
}

JFN(void, Node, nSetParent)(JNIEnv *env, jobject self, jint h, jint parent, jint ctx)
{
	OBJ(h)->node.parent = parent;
}

JFN(void, Node, nSetChildArray)(JNIEnv *env, jobject self, jint h, jint array, jint count, jint ctx)
{
	OBJ(h)->node.childArray = array;
	OBJ(h)->node.childCount = count;
}

JFN(void, Node, nSetChild)(JNIEnv *env, jobject self, jint h, jint i, jint child, jint ctx)
{
	INTS(OBJ(h)->node.childArray)[i] = child;
}

JFN(void, Node, nSetScope)(JNIEnv *env, jobject self, jint h, jint scope, jint ctx)
{
	OBJ(h)->node.scope = scope;
}

JFN(jint, Node, nGetScope)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->node.scope;
}

JFN(void, Node, nSetAlphaFactor)(JNIEnv *env, jobject self, jint h, jfloat alpha, jint ctx)
{
	OBJ(h)->node.alpha = alpha;
}

JFN(jfloat, Node, nGetAlphaFactor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->node.alpha;
}

JFN(jboolean, Node, nGetTransformTo)(JNIEnv *env, jobject self, jint h, jint target, jint transform, jint ctx)
{
	Obj *o = OBJ(h), *t = OBJ(target);
	float a[16], b[16];
	if (root_of(o) != root_of(t)) return JNI_FALSE;
	node_to_ancestor(o, NULL, a);
	node_to_ancestor(t, NULL, b);
	if (!mat_invert(b, b)) {
		m3g_error(E_SINGULAR);
		return JNI_FALSE;
	}
	mat_mul(FLOATS(transform), b, a);
	return JNI_TRUE;
}

static void mat_to_quat(float *q, const float *m)
{
	double tr = m[0] + m[5] + m[10], s;
	if (tr > 0) {
		s = 2 * sqrt(tr + 1);
		q[3] = (float) (s / 4);
		q[0] = (float) ((m[9] - m[6]) / s);
		q[1] = (float) ((m[2] - m[8]) / s);
		q[2] = (float) ((m[4] - m[1]) / s);
	} else if (m[0] > m[5] && m[0] > m[10]) {
		s = 2 * sqrt(1 + m[0] - m[5] - m[10]);
		q[3] = (float) ((m[9] - m[6]) / s);
		q[0] = (float) (s / 4);
		q[1] = (float) ((m[1] + m[4]) / s);
		q[2] = (float) ((m[2] + m[8]) / s);
	} else if (m[5] > m[10]) {
		s = 2 * sqrt(1 + m[5] - m[0] - m[10]);
		q[3] = (float) ((m[2] - m[8]) / s);
		q[0] = (float) ((m[1] + m[4]) / s);
		q[1] = (float) (s / 4);
		q[2] = (float) ((m[6] + m[9]) / s);
	} else {
		s = 2 * sqrt(1 + m[10] - m[0] - m[5]);
		q[3] = (float) ((m[4] - m[1]) / s);
		q[0] = (float) ((m[2] + m[8]) / s);
		q[1] = (float) ((m[6] + m[9]) / s);
		q[2] = (float) (s / 4);
	}
	quat_normalize(q);
}

/* removes from v its part along the unit vector u */
static float make_perpendicular(float *v, const float *u)
{
	float d = v[0] * u[0] + v[1] * u[1] + v[2] * u[2];
	v[0] -= d * u[0];
	v[1] -= d * u[1];
	v[2] -= d * u[2];
	return vec_normalize(v);
}

/* The target of one axis in o's parent space, translation removed; 0 on error */
static int align_vector(Obj *o, Obj *ref, int target, float *v)
{
	float a[16], p[16];
	if (root_of(ref) != root_of(o)) {
		m3g_error(E_UNREACHABLE_ALIGN);
		return 0;
	}
	if (is_above(o, ref)) {
		m3g_error(E_ALIGN_SELF);
		return 0;
	}
	node_to_ancestor(ref, NULL, a);
	node_to_ancestor(OBJ(o->node.parent), NULL, p);
	if (!mat_invert(p, p)) {
		m3g_error(E_SINGULAR);
		return 0;
	}
	mat_mul(a, p, a);
	v[0] = v[1] = v[2] = v[3] = 0;
	if (target == ORIGIN) v[3] = 1;
	else v[target - X_AXIS] = 1;
	mat_transform(a, v);
	if (target == ORIGIN) {
		v[0] -= o->tf.t[0];
		v[1] -= o->tf.t[1];
		v[2] -= o->tf.t[2];
	}
	return 1;
}

static int align_node(Obj *o, Obj *ref)
{
	NodeState *n = &o->node;
	float r[16], x[3], y[4], z[4];
	int i;
	if (n->alignTarget[0] != NONE || n->alignTarget[1] != NONE) {
		Obj *refZ = n->alignRef[0] ? OBJ(n->alignRef[0]) : ref;
		Obj *refY = n->alignRef[1] ? OBJ(n->alignRef[1]) : ref;
		quat_to_mat(r, o->tf.q);
		for (i = 0; i < 3; i++) {
			y[i] = r[i * 4 + 1];
			z[i] = r[i * 4 + 2];
		}
		if (n->alignTarget[0] != NONE && refZ) {
			if (!align_vector(o, refZ, n->alignTarget[0], z)) return 0;
			if (vec_normalize(z) <= 1e-6f) return 1;
			if (n->alignTarget[1] != NONE && refY && !align_vector(o, refY, n->alignTarget[1], y)) return 0;
			if (make_perpendicular(y, z) <= 1e-6f) {
				/* any Y perpendicular to the new Z */
				float e[3] = { z[1] == 0 && z[2] == 0 ? 0 : 1, z[1] == 0 && z[2] == 0 ? 1 : 0, 0 };
				memcpy(y, e, sizeof(e));
				make_perpendicular(y, z);
			}
		} else if (n->alignTarget[1] != NONE && refY) {
			if (!align_vector(o, refY, n->alignTarget[1], y)) return 0;
			if (vec_normalize(y) <= 1e-6f) return 1;
			if (make_perpendicular(z, y) <= 1e-6f) return 1;
		} else
			return 1;
		cross(x, y, z);
		mat_identity(r);
		for (i = 0; i < 3; i++) {
			r[i * 4] = x[i];
			r[i * 4 + 1] = y[i];
			r[i * 4 + 2] = z[i];
		}
		mat_to_quat(o->tf.q, r);
	}
	for (i = 0; i < n->childCount; i++)
		if (!align_node(OBJ(INTS(n->childArray)[i]), ref)) return 0;
	return 1;
}

JFN(void, Node, nAlign)(JNIEnv *env, jobject self, jint h, jint ref, jint ctx)
{
	Obj *o = OBJ(h);
	if (ref && root_of(OBJ(ref)) != root_of(o)) {
		m3g_error(E_UNREACHABLE_REF);
		return;
	}
	align_node(o, OBJ(ref));
}

JFN(void, Node, nSetAlignment)(JNIEnv *env, jobject self, jint h, jint refZ, jint targetZ, jint refY, jint targetY, jint ctx)
{
	NodeState *n = &OBJ(h)->node;
	n->alignRef[0] = refZ;
	n->alignTarget[0] = targetZ;
	n->alignRef[1] = refY;
	n->alignTarget[1] = targetY;
}

JFN(void, Node, nSetAlignmentRefs)(JNIEnv *env, jobject self, jint h, jint refZ, jint refY, jint ctx)
{
	OBJ(h)->node.alignRef[0] = refZ;
	OBJ(h)->node.alignRef[1] = refY;
}

JFN(jint, Node, nGetAlignmentTarget)(JNIEnv *env, jobject self, jint h, jint axis, jint ctx)
{
	return OBJ(h)->node.alignTarget[axis == Y_AXIS];
}

JFN(void, Node, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	NodeState *n = &OBJ(h)->node, *c = &OBJ(other)->node;
	c->scope = n->scope;
	c->alpha = n->alpha;
	memcpy(c->alignTarget, n->alignTarget, sizeof(n->alignTarget));
	memcpy(c->alignRef, n->alignRef, sizeof(n->alignRef));
}

/* Camera */

JFN(void, Camera, nInit)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_CAMERA;
	o->camera.type = GENERIC;
	mat_identity(o->camera.m);
}

JFN(void, Camera, nSetParallel)(JNIEnv *env, jobject self, jint h, jfloat height, jfloat aspect, jfloat near, jfloat far, jint ctx)
{
	CameraState *c = &OBJ(h)->camera;
	c->type = PARALLEL;
	c->params[0] = height;
	c->params[1] = aspect;
	c->params[2] = near;
	c->params[3] = far;
}

JFN(void, Camera, nSetPerspective)(JNIEnv *env, jobject self, jint h, jfloat fovy, jfloat aspect, jfloat near, jfloat far, jint ctx)
{
	CameraState *c = &OBJ(h)->camera;
	c->type = PERSPECTIVE;
	c->params[0] = fovy;
	c->params[1] = aspect;
	c->params[2] = near;
	c->params[3] = far;
}

JFN(void, Camera, nSetGeneric)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	CameraState *c = &OBJ(h)->camera;
	c->type = GENERIC;
	memcpy(c->m, FLOATS(transform), 16 * sizeof(float));
}

JFN(jint, Camera, nGetProjectionTransform)(JNIEnv *env, jobject self, jint h, jint transform, jint ctx)
{
	CameraState *c = &OBJ(h)->camera;
	float *m = FLOATS(transform);
	double n = c->params[2], f = c->params[3];
	if (!m) return c->type;
	if (c->type == GENERIC) {
		memcpy(m, c->m, 16 * sizeof(float));
		return c->type;
	}
	if (n == f) {
		m3g_error(E_SINGULAR_PROJECTION);
		return c->type;
	}
	memset(m, 0, 16 * sizeof(float));
	if (c->type == PERSPECTIVE) {
		double t = 1 / tan(c->params[0] * M_PI / 360);
		m[0] = (float) (t / c->params[1]);
		m[5] = (float) t;
		m[10] = (float) ((n + f) / (n - f));
		m[11] = (float) (2 * n * f / (n - f));
		m[14] = -1;
	} else {
		m[0] = 2 / (c->params[1] * c->params[0]);
		m[5] = 2 / c->params[0];
		m[10] = (float) (-2 / (f - n));
		m[11] = (float) (-(f + n) / (f - n));
		m[15] = 1;
	}
	return c->type;
}

JFN(void, Camera, nGetProjectionParams)(JNIEnv *env, jobject self, jint h, jfloatArray params, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, params, 0, 4, OBJ(h)->camera.params);
}

JFN(void, Camera, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->camera = OBJ(h)->camera;
}

/* Group and World */

JFN(void, Group, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_GROUP;
}

JFN(void, World, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_WORLD;
}

JFN(void, World, nSetActiveCamera)(JNIEnv *env, jobject self, jint h, jint camera, jint ctx)
{
	OBJ(h)->node.camera = camera;
}

JFN(void, World, nSetBackground)(JNIEnv *env, jobject self, jint h, jint background, jint ctx)
{
	OBJ(h)->node.background = background;
}
