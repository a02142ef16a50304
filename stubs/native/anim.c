/*
 * Stand-in for the native M3G engine: KeyframeSequence, AnimationTrack, AnimationController and
 * Object3D.animate, which samples the tracks and writes the values into the targets. See m3g.h.
 */
#include "m3g.h"
#include <limits.h>

enum {
	P_ALPHA = 256, P_AMBIENT_COLOR, P_COLOR, P_CROP, P_DENSITY, P_DIFFUSE_COLOR, P_EMISSIVE_COLOR,
	P_FAR_DISTANCE, P_FIELD_OF_VIEW, P_INTENSITY, P_MORPH_WEIGHTS, P_NEAR_DISTANCE, P_ORIENTATION,
	P_PICKABILITY, P_SCALE, P_SHININESS, P_SPECULAR_COLOR, P_SPOT_ANGLE, P_SPOT_EXPONENT,
	P_TRANSLATION, P_VISIBILITY
};

enum { I_LINEAR = 176, I_SLERP, I_SPLINE, I_SQUAD, I_STEP };
enum { R_CONSTANT = 192, R_LOOP };

#define MAX_COMPONENTS 1000

/* ---- KeyframeSequence ---- */

static int *seq_times(SequenceState *s)
{
	return INTS(s->data);
}

static float *seq_values(SequenceState *s)
{
	return FLOATS(s->data) + s->numKeyframes;
}

JFN(void, KeyframeSequence, nInit)(JNIEnv *env, jobject self, jint h, jint numKeyframes, jint numComponents, jint interpolation, jint data, jint ctx)
{
	Obj *o = OBJ(h);
	SequenceState *s = &o->sequence;
	o->type = T_KEYFRAME_SEQUENCE;
	s->numKeyframes = numKeyframes;
	s->numComponents = numComponents;
	s->interpolation = interpolation;
	s->data = data;
	s->duration = 0;
	s->repeatMode = R_CONSTANT;
	s->validFirst = 0;
	s->validLast = numKeyframes - 1;
}

JFN(void, KeyframeSequence, nSetKeyframes)(JNIEnv *env, jobject self, jint h, jint first, jint count, jintArray times, jint timeCount, jfloatArray values, jint valueCount, jint ctx)
{
	SequenceState *s = &OBJ(h)->sequence;
	(*env)->GetIntArrayRegion(env, times, 0, timeCount, seq_times(s) + first);
	(*env)->GetFloatArrayRegion(env, values, 0, valueCount, seq_values(s) + first * s->numComponents);
}

JFN(void, KeyframeSequence, nSetKeyframe)(JNIEnv *env, jobject self, jint h, jint index, jint time, jfloatArray value, jint ctx)
{
	SequenceState *s = &OBJ(h)->sequence;
	seq_times(s)[index] = time;
	(*env)->GetFloatArrayRegion(env, value, 0, s->numComponents, seq_values(s) + index * s->numComponents);
}

JFN(void, KeyframeSequence, nSetValidRange)(JNIEnv *env, jobject self, jint h, jint first, jint last, jint ctx)
{
	OBJ(h)->sequence.validFirst = first;
	OBJ(h)->sequence.validLast = last;
}

JFN(void, KeyframeSequence, nSetDuration)(JNIEnv *env, jobject self, jint h, jint duration, jint ctx)
{
	OBJ(h)->sequence.duration = duration;
}

JFN(jint, KeyframeSequence, nGetDuration)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.duration;
}

JFN(void, KeyframeSequence, nSetRepeatMode)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->sequence.repeatMode = mode;
}

JFN(jint, KeyframeSequence, nGetRepeatMode)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.repeatMode;
}

JFN(jint, KeyframeSequence, nGetNumKeyframes)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.numKeyframes;
}

JFN(jint, KeyframeSequence, nGetInterpolationMode)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.interpolation;
}

JFN(jint, KeyframeSequence, nGetNumKeyframeComponents)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.numComponents;
}

/* the copy was made with the same counts and interpolation, so only its data block is filled */
JFN(void, KeyframeSequence, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	SequenceState *s = &OBJ(h)->sequence, *d = &OBJ(other)->sequence;
	memcpy(seq_times(d), seq_times(s), s->numKeyframes * sizeof(int));
	memcpy(seq_values(d), seq_values(s), s->numKeyframes * s->numComponents * sizeof(float));
	d->duration = s->duration;
	d->repeatMode = s->repeatMode;
	d->validFirst = s->validFirst;
	d->validLast = s->validLast;
}

JFN(jint, KeyframeSequence, nGetKeyframe)(JNIEnv *env, jobject self, jint h, jint index, jfloatArray value, jint ctx)
{
	SequenceState *s = &OBJ(h)->sequence;
	(*env)->SetFloatArrayRegion(env, value, 0, s->numComponents, seq_values(s) + index * s->numComponents);
	return seq_times(s)[index];
}

JFN(jint, KeyframeSequence, nGetKeyframeTime)(JNIEnv *env, jobject self, jint h, jint index, jint ctx)
{
	return seq_times(&OBJ(h)->sequence)[index];
}

JFN(jint, KeyframeSequence, nGetValidRangeFirst)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.validFirst;
}

JFN(jint, KeyframeSequence, nGetValidRangeLast)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->sequence.validLast;
}

/* ---- AnimationTrack ---- */

/* whether a sequence of n components can drive the property */
static int components_suit(int property, int n)
{
	switch (property) {
	case P_AMBIENT_COLOR: case P_COLOR: case P_DIFFUSE_COLOR: case P_EMISSIVE_COLOR:
	case P_SPECULAR_COLOR: case P_TRANSLATION:
		return n == 3;
	case P_CROP:
		return n == 2 || n == 4;
	case P_MORPH_WEIGHTS:
		return 1;
	case P_ORIENTATION:
		return n == 4;
	case P_SCALE:
		return n == 1 || n == 3;
	default:
		return n == 1;
	}
}

JFN(void, AnimationTrack, nInit)(JNIEnv *env, jobject self, jint h, jint sequence, jint controller, jint property, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_ANIMATION_TRACK;
	if (property < P_ALPHA || property > P_VISIBILITY) {
		m3g_error(E_BAD_TARGET);
		return;
	}
	if (!components_suit(property, OBJ(sequence)->sequence.numComponents)) {
		m3g_error(E_BAD_SEQUENCE);
		return;
	}
	o->track.sequence = sequence;
	o->track.controller = controller;
	o->track.property = property;
}

JFN(void, AnimationTrack, nSetController)(JNIEnv *env, jobject self, jint h, jint controller, jint ctx)
{
	OBJ(h)->track.controller = controller;
}

JFN(jint, AnimationTrack, nGetTargetProperty)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->track.property;
}

JFN(void, AnimationTrack, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->track = OBJ(h)->track;
}

/* ---- AnimationController ---- */

JFN(void, AnimationController, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_ANIMATION_CONTROLLER;
	o->controller.start = 0;
	o->controller.end = 0;
	o->controller.speed = 1;
	o->controller.weight = 1;
	o->controller.position = 0;
	o->controller.refWorldTime = 0;
}

JFN(void, AnimationController, nSetActiveInterval)(JNIEnv *env, jobject self, jint h, jint start, jint end, jint ctx)
{
	OBJ(h)->controller.start = start;
	OBJ(h)->controller.end = end;
}

JFN(jint, AnimationController, nGetActiveIntervalStart)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->controller.start;
}

JFN(jint, AnimationController, nGetActiveIntervalEnd)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->controller.end;
}

static float controller_position(ControllerState *c, int worldTime)
{
	return c->position + c->speed * (float) ((double) worldTime - c->refWorldTime);
}

JFN(void, AnimationController, nSetSpeed)(JNIEnv *env, jobject self, jint h, jfloat speed, jint refWorldTime, jint ctx)
{
	ControllerState *c = &OBJ(h)->controller;
	c->position = controller_position(c, refWorldTime);
	c->refWorldTime = refWorldTime;
	c->speed = speed;
}

JFN(jfloat, AnimationController, nGetSpeed)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->controller.speed;
}

JFN(void, AnimationController, nSetPosition)(JNIEnv *env, jobject self, jint h, jfloat position, jint refWorldTime, jint ctx)
{
	OBJ(h)->controller.position = position;
	OBJ(h)->controller.refWorldTime = refWorldTime;
}

JFN(jfloat, AnimationController, nGetPosition)(JNIEnv *env, jobject self, jint h, jint worldTime, jint ctx)
{
	return controller_position(&OBJ(h)->controller, worldTime);
}

JFN(jint, AnimationController, nGetRefWorldTime)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->controller.refWorldTime;
}

JFN(void, AnimationController, nSetWeight)(JNIEnv *env, jobject self, jint h, jfloat weight, jint ctx)
{
	OBJ(h)->controller.weight = weight;
}

JFN(jfloat, AnimationController, nGetWeight)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->controller.weight;
}

JFN(void, AnimationController, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->controller = OBJ(h)->controller;
}

/* ---- sampling ---- */

/* keyframes of the valid range, by position p in it; LOOP positions outside 0..n-1 repeat the
 * range shifted by the duration */
typedef struct {
	SequenceState *s;
	int n, loop;
} Range;

static int range_index(Range *r, int p)
{
	int m = ((p % r->n) + r->n) % r->n;
	return (r->s->validFirst + m) % r->s->numKeyframes;
}

static double range_time(Range *r, int p)
{
	int q = p >= 0 ? p / r->n : -((-p + r->n - 1) / r->n);
	return seq_times(r->s)[range_index(r, p)] + (double) q * r->s->duration;
}

static float *range_value(Range *r, int p)
{
	return seq_values(r->s) + range_index(r, p) * r->s->numComponents;
}

static void range_init(Range *r, SequenceState *s)
{
	r->s = s;
	r->n = s->validLast >= s->validFirst ? s->validLast - s->validFirst + 1
		: s->numKeyframes - s->validFirst + s->validLast + 1;
	r->loop = s->repeatMode == R_LOOP;
}

/* tangent scale factors at p: for the segment leaving p (out) and the one arriving at p (in) */
static void tangent_factors(Range *r, int p, float *in, float *out)
{
	double prev = range_time(r, p) - range_time(r, p - 1);
	double next = range_time(r, p + 1) - range_time(r, p);
	*in = *out = 1;
	if (prev + next > 0) {
		*in = (float) (2 * prev / (prev + next));
		*out = (float) (2 * next / (prev + next));
	}
}

static int range_end(Range *r, int p)
{
	return !r->loop && (p <= 0 || p >= r->n - 1);
}

static float quat_dot(const float *a, const float *b)
{
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
}

static void quat_copy_unit(float *q, const float *v)
{
	memcpy(q, v, 4 * sizeof(float));
	quat_normalize(q);
}

static void quat_align(float *q, const float *to)
{
	int i;
	if (quat_dot(q, to) < 0)
		for (i = 0; i < 4; i++) q[i] = -q[i];
}

static void quat_conj(float *r, const float *q)
{
	r[0] = -q[0]; r[1] = -q[1]; r[2] = -q[2]; r[3] = q[3];
}

static void quat_log(float *v, const float *q)
{
	float len = sqrtf(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
	float a = atan2f(len, q[3]);
	int i;
	for (i = 0; i < 3; i++) v[i] = len > 0 ? q[i] / len * a : 0;
}

static void quat_exp(float *q, const float *v)
{
	float a = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	int i;
	for (i = 0; i < 3; i++) q[i] = a > 0 ? v[i] / a * sinf(a) : 0;
	q[3] = cosf(a);
}

/* log(a⁻¹ b) */
static void quat_log_diff(float *v, const float *a, const float *b)
{
	float c[4];
	quat_conj(c, a);
	quat_mul(c, c, b);
	quat_log(v, c);
}

static void quat_slerp(float *r, const float *a, const float *b, float u)
{
	float d = quat_dot(a, b), wa = 1 - u, wb = u;
	int i;
	if (d < 0.9999f && d > -0.9999f) {
		float th = acosf(d), s = sinf(th);
		wa = sinf((1 - u) * th) / s;
		wb = sinf(u * th) / s;
	}
	for (i = 0; i < 4; i++) r[i] = wa * a[i] + wb * b[i];
}

/* SQUAD control quaternion at p (q its aligned keyframe): the outgoing one, or the incoming one */
static void squad_control(Range *r, int p, const float *q, const float *prev, const float *next, int outgoing, float *c)
{
	float lp[3], ln[3], v[3], fin, fout;
	int i;
	if (range_end(r, p)) {
		memcpy(c, q, 4 * sizeof(float));
		return;
	}
	quat_log_diff(lp, prev, q);
	quat_log_diff(ln, q, next);
	tangent_factors(r, p, &fin, &fout);
	for (i = 0; i < 3; i++) {
		float t = (lp[i] + ln[i]) / 2;
		v[i] = outgoing ? (fout * t - ln[i]) / 2 : (lp[i] - fin * t) / 2;
	}
	quat_exp(c, v);
	quat_mul(c, q, c);
}

/* segment from position a to a + 1, at u in [0, 1) */
static void sample_segment(Range *r, int a, float u, float *out)
{
	SequenceState *s = r->s;
	int nc = s->numComponents, i;
	float *va = range_value(r, a), *vb = range_value(r, a + 1);

	switch (s->interpolation) {
	case I_STEP:
		memcpy(out, va, nc * sizeof(float));
		break;
	case I_LINEAR:
		for (i = 0; i < nc; i++) out[i] = va[i] + u * (vb[i] - va[i]);
		break;
	case I_SLERP: {
		float qa[4], qb[4];
		quat_copy_unit(qa, va);
		quat_copy_unit(qb, vb);
		quat_align(qb, qa);
		quat_slerp(out, qa, qb, u);
		break;
	}
	case I_SPLINE: {
		float u2 = u * u, u3 = u2 * u, fin, fout, fa = 0, fb = 0;
		float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
		float *vp = range_value(r, a - 1), *vn = range_value(r, a + 2);
		/* Catmull-Rom tangents scaled for uneven keyframe spacing, zero at CONSTANT ends */
		if (!range_end(r, a)) tangent_factors(r, a, &fin, &fa);
		if (!range_end(r, a + 1)) tangent_factors(r, a + 1, &fb, &fout);
		for (i = 0; i < nc; i++)
			out[i] = h00 * va[i] + h10 * fa * (vb[i] - vp[i]) / 2 + h01 * vb[i] + h11 * fb * (vn[i] - va[i]) / 2;
		break;
	}
	case I_SQUAD: {
		float qp[4], qa[4], qb[4], qn[4], ca[4], cb[4], m1[4], m2[4];
		quat_copy_unit(qa, va);
		quat_copy_unit(qb, vb);
		quat_copy_unit(qp, range_value(r, a - 1));
		quat_copy_unit(qn, range_value(r, a + 2));
		quat_align(qb, qa);
		quat_align(qp, qa);
		quat_align(qn, qb);
		squad_control(r, a, qa, qp, qb, 1, ca);
		squad_control(r, a + 1, qb, qa, qn, 0, cb);
		quat_slerp(m1, qa, qb, u);
		quat_slerp(m2, ca, cb, u);
		quat_slerp(out, m1, m2, 2 * u * (1 - u));
		break;
	}
	}
}

/*
 * Samples the sequence at sequence time t into out and returns the sequence time, in the
 * direction dir (+1 or -1), until the sampled value can next change (INT_MAX: never).
 */
static double sample(SequenceState *s, double t, int dir, float *out)
{
	Range r;
	int a, nc = s->numComponents;
	double t0, t1;

	range_init(&r, s);
	if (r.n == 1) {
		memcpy(out, range_value(&r, 0), nc * sizeof(float));
		return INT_MAX;
	}
	if (r.loop) {
		t = fmod(t, s->duration);
		if (t < 0) t += s->duration;
		if (t < range_time(&r, 0)) t += s->duration;
	} else if (t < range_time(&r, 0)) {
		memcpy(out, range_value(&r, 0), nc * sizeof(float));
		return dir > 0 ? range_time(&r, 0) - t : INT_MAX;
	} else if (t >= range_time(&r, r.n - 1)) {
		memcpy(out, range_value(&r, r.n - 1), nc * sizeof(float));
		return dir > 0 ? INT_MAX : t - range_time(&r, r.n - 1);
	}
	for (a = 0; a < r.n - 1 && range_time(&r, a + 1) <= t; a++) ;
	t0 = range_time(&r, a);
	t1 = range_time(&r, a + 1);
	sample_segment(&r, a, t1 > t0 ? (float) ((t - t0) / (t1 - t0)) : 0, out);
	if (s->interpolation != I_STEP)
		return 0;
	return dir > 0 ? t1 - t : t - t0;
}

/* ---- animate ---- */

static int controller_active(ControllerState *c, int t)
{
	return c->start == c->end || (c->start <= t && t < c->end);
}

/* 0 with an error recorded when the sequence cannot be sampled */
static int sequence_valid(SequenceState *s)
{
	Range r;
	int p;
	if (s->duration <= 0) {
		m3g_error(E_NO_DURATION);
		return 0;
	}
	range_init(&r, s);
	for (p = 0; p < r.n; p++) {
		int time = seq_times(s)[range_index(&r, p)];
		if (time > s->duration) {
			m3g_error(E_DURATION_SHORT);
			return 0;
		}
		if (p > 0 && time < seq_times(s)[range_index(&r, p - 1)]) {
			m3g_error(E_DECREASING_TIMES);
			return 0;
		}
	}
	return 1;
}

static int is_node(int type)
{
	switch (type) {
	case T_GROUP: case T_WORLD: case T_CAMERA: case T_LIGHT: case T_MESH: case T_MORPHING_MESH:
	case T_SKINNED_MESH: case T_SPRITE3D:
		return 1;
	}
	return 0;
}

static int to_byte(float c)
{
	if (c < 0) c = 0;
	if (c > 1) c = 1;
	return (int) (c * 255 + 0.5f);
}

static int rgb(int old, const float *v)
{
	return (old & 0xFF000000) | to_byte(v[0]) << 16 | to_byte(v[1]) << 8 | to_byte(v[2]);
}

static int with_alpha(int old, float a)
{
	return (old & 0x00FFFFFF) | (unsigned) to_byte(a) << 24;
}

static float clampf(float v, float lo, float hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

static void set_flag(Obj *o, int flag, float v)
{
	if (v >= 0.5f) o->flags |= flag;
	else o->flags &= ~flag;
}

static void set_crop(int *crop, const float *v, int n)
{
	int i;
	for (i = 0; i < n; i++) crop[i] = (int) floorf(v[i] + 0.5f);
}

/* writes the blended value v (n components) of the property into the object */
static void apply(Obj *o, int property, float *v, int n)
{
	int i;
	switch (property) {
	case P_ALPHA:
		if (is_node(o->type)) o->node.alpha = clampf(v[0], 0, 1);
		else if (o->type == T_MATERIAL) o->material.diffuse = with_alpha(o->material.diffuse, v[0]);
		else if (o->type == T_BACKGROUND) o->background.color = with_alpha(o->background.color, v[0]);
		else if (o->type == T_VERTEX_BUFFER) o->vertexBuffer.defaultColor = with_alpha(o->vertexBuffer.defaultColor, v[0]);
		break;
	case P_AMBIENT_COLOR:
		o->material.ambient = rgb(o->material.ambient, v);
		break;
	case P_COLOR:
		if (o->type == T_BACKGROUND) o->background.color = rgb(o->background.color, v);
		else if (o->type == T_FOG) o->fog.color = rgb(o->fog.color, v);
		else if (o->type == T_LIGHT) o->light.color = rgb(o->light.color, v);
		else if (o->type == T_TEXTURE2D) o->texture.blendColor = rgb(o->texture.blendColor, v);
		else if (o->type == T_VERTEX_BUFFER) o->vertexBuffer.defaultColor = rgb(o->vertexBuffer.defaultColor, v);
		break;
	case P_CROP:
		if (o->type == T_SPRITE3D) set_crop(o->sprite.crop, v, n);
		else if (o->type == T_BACKGROUND) set_crop(o->background.crop, v, n);
		break;
	case P_DENSITY:
		o->fog.density = v[0] < 0 ? 0 : v[0];
		break;
	case P_DIFFUSE_COLOR:
		o->material.diffuse = rgb(o->material.diffuse, v);
		break;
	case P_EMISSIVE_COLOR:
		o->material.emissive = rgb(o->material.emissive, v);
		break;
	case P_FAR_DISTANCE:
	case P_NEAR_DISTANCE:
		if (o->type == T_FOG) {
			if (property == P_NEAR_DISTANCE) o->fog.nearDistance = v[0];
			else o->fog.farDistance = v[0];
		} else if (o->type == T_CAMERA && o->camera.type != 48) {
			/* the projection matrix is made from the parameters when asked for */
			o->camera.params[property == P_NEAR_DISTANCE ? 2 : 3] = v[0];
		}
		break;
	case P_FIELD_OF_VIEW:
		if (o->camera.type == 50) o->camera.params[0] = clampf(v[0], 0, 180);
		break;
	case P_INTENSITY:
		o->light.intensity = v[0];
		break;
	case P_MORPH_WEIGHTS:
		for (i = 0; i < o->mesh.numTargets; i++) o->mesh.weights[i] = i < n ? v[i] : 0;
		break;
	case P_ORIENTATION:
		memcpy(o->tf.q, v, 4 * sizeof(float));
		quat_normalize(o->tf.q);
		break;
	case P_PICKABILITY:
		set_flag(o, F_PICKING, v[0]);
		break;
	case P_SCALE:
		for (i = 0; i < 3; i++) o->tf.s[i] = v[n == 1 ? 0 : i];
		break;
	case P_SHININESS:
		o->material.shininess = clampf(v[0], 0, 128);
		break;
	case P_SPECULAR_COLOR:
		o->material.specular = rgb(o->material.specular, v);
		break;
	case P_SPOT_ANGLE:
		o->light.spotAngle = clampf(v[0], 0, 90);
		break;
	case P_SPOT_EXPONENT:
		o->light.spotExponent = clampf(v[0], 0, 128);
		break;
	case P_TRANSLATION:
		memcpy(o->tf.t, v, 3 * sizeof(float));
		break;
	case P_VISIBILITY:
		set_flag(o, F_RENDERING, v[0]);
		break;
	}
}

static int min_int(int a, int b)
{
	return a < b ? a : b;
}

/* world time until the track's contribution can next change, sampling it into v if active */
static int track_sample(TrackState *tr, int t, float *v, int *active)
{
	ControllerState *c = &OBJ(tr->controller)->controller;
	SequenceState *s = &OBJ(tr->sequence)->sequence;
	int validity = c->start == c->end ? INT_MAX : c->end - t;
	double d;

	*active = 0;
	if (!controller_active(c, t))
		return t < c->start ? c->start - t : INT_MAX;
	if (!sequence_valid(s))
		return 0;
	*active = c->weight > 0;
	d = sample(s, controller_position(c, t), c->speed < 0 ? -1 : 1, v);
	if (c->speed == 0)
		return validity;
	d = ceil(d / fabs(c->speed));
	return d < validity ? (int) d : validity;
}

/* blends and applies the object's own tracks; returns their validity */
static int animate_tracks(Obj *o, int t)
{
	float sum[MAX_COMPONENTS], v[MAX_COMPONENTS];
	int *tracks = INTS(o->trackArray);
	int validity = INT_MAX, property, i, k;

	for (property = P_ALPHA; property <= P_VISIBILITY; property++) {
		float total = 0;
		int n = 0;
		for (i = 0; i < o->trackCount; i++) {
			Obj *tr = OBJ(tracks[i]);
			int active;
			float w;
			if (tr->track.property != property || !tr->track.controller) continue;
			validity = min_int(validity, track_sample(&tr->track, t, v, &active));
			if (!active) continue;
			w = OBJ(tr->track.controller)->controller.weight;
			n = OBJ(tr->track.sequence)->sequence.numComponents;
			if (total == 0) memset(sum, 0, n * sizeof(float));
			if (property == P_ORIENTATION) {
				quat_normalize(v);
				if (total > 0) quat_align(v, sum);
			}
			for (k = 0; k < n; k++) sum[k] += w * v[k];
			total += w;
		}
		if (total > 0) apply(o, property, sum, n);
	}
	return validity;
}

static int animate_obj(int h, int t);

static int animate_list(const int *handles, int count, int stride, int t)
{
	int validity = INT_MAX, i;
	for (i = 0; i < count; i++) validity = min_int(validity, animate_obj(handles[i * stride], t));
	return validity;
}

static int animate_obj(int h, int t)
{
	Obj *o = OBJ(h);
	int validity;

	if (!o) return INT_MAX;
	validity = animate_tracks(o, t);
	if (is_node(o->type) && o->node.childArray)
		validity = min_int(validity, animate_list(INTS(o->node.childArray), o->node.childCount, 1, t));
	switch (o->type) {
	case T_WORLD:
		validity = min_int(validity, animate_obj(o->node.camera, t));
		validity = min_int(validity, animate_obj(o->node.background, t));
		break;
	case T_MESH: case T_MORPHING_MESH: case T_SKINNED_MESH:
		validity = min_int(validity, animate_obj(o->mesh.vertexBuffer, t));
		if (o->mesh.submeshArray)
			validity = min_int(validity, animate_list(INTS(o->mesh.submeshArray) + 1, o->mesh.submeshCount, 2, t));
		if (o->mesh.targets)
			validity = min_int(validity, animate_list(o->mesh.targets, o->mesh.numTargets, 1, t));
		validity = min_int(validity, animate_obj(o->mesh.skeleton, t));
		break;
	case T_SPRITE3D:
		validity = min_int(validity, animate_obj(o->sprite.image, t));
		validity = min_int(validity, animate_obj(o->sprite.appearance, t));
		break;
	case T_APPEARANCE:
		validity = min_int(validity, animate_obj(o->appearance.material, t));
		validity = min_int(validity, animate_obj(o->appearance.fog, t));
		validity = min_int(validity, animate_obj(o->appearance.compositingMode, t));
		validity = min_int(validity, animate_obj(o->appearance.polygonMode, t));
		validity = min_int(validity, animate_list(o->appearance.texture, 2, 1, t));
		break;
	case T_TEXTURE2D:
		validity = min_int(validity, animate_obj(o->texture.image, t));
		break;
	case T_BACKGROUND:
		validity = min_int(validity, animate_obj(o->background.image, t));
		break;
	case T_VERTEX_BUFFER:
		validity = min_int(validity, animate_obj(o->vertexBuffer.positions, t));
		validity = min_int(validity, animate_obj(o->vertexBuffer.normals, t));
		validity = min_int(validity, animate_obj(o->vertexBuffer.colors, t));
		validity = min_int(validity, animate_list(o->vertexBuffer.texCoords, 2, 1, t));
		break;
	}
	return validity;
}

JFN(jint, Object3D, nAnimate)(JNIEnv *env, jobject self, jint h, jint time, jint ctx)
{
	return animate_obj(h, time);
}
