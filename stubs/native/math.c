/*
 * Stand-in for the native M3G engine: matrix and quaternion helpers shared by the other files.
 * See m3g.h.
 */
#include "m3g.h"

#define DEG_TO_RAD 0.017453292519943295

void mat_identity(float *m)
{
	int i;
	for (i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
}

void mat_mul(float *r, const float *a, const float *b)
{
	float t[16];
	int i, j, k;
	for (i = 0; i < 4; i++)
		for (j = 0; j < 4; j++) {
			float s = 0;
			for (k = 0; k < 4; k++) s += a[i * 4 + k] * b[k * 4 + j];
			t[i * 4 + j] = s;
		}
	memcpy(r, t, sizeof(t));
}

/* Gauss-Jordan elimination with partial pivoting */
int mat_invert(float *r, const float *m)
{
	double a[4][8];
	int i, j, k;
	for (i = 0; i < 4; i++)
		for (j = 0; j < 4; j++) {
			a[i][j] = m[i * 4 + j];
			a[i][j + 4] = (i == j);
		}
	for (i = 0; i < 4; i++) {
		int p = i;
		for (k = i + 1; k < 4; k++)
			if (fabs(a[k][i]) > fabs(a[p][i])) p = k;
		if (fabs(a[p][i]) < 1e-12) return 0;
		if (p != i)
			for (j = 0; j < 8; j++) {
				double t = a[i][j];
				a[i][j] = a[p][j];
				a[p][j] = t;
			}
		for (j = i + 1; j < 8; j++) a[i][j] /= a[i][i];
		a[i][i] = 1;
		for (k = 0; k < 4; k++)
			if (k != i && a[k][i] != 0) {
				double f = a[k][i];
				for (j = i; j < 8; j++) a[k][j] -= f * a[i][j];
			}
	}
	for (i = 0; i < 4; i++)
		for (j = 0; j < 4; j++) r[i * 4 + j] = (float) a[i][j + 4];
	return 1;
}

void mat_transform(const float *m, float *v)
{
	float t[4];
	int i;
	for (i = 0; i < 4; i++)
		t[i] = m[i * 4] * v[0] + m[i * 4 + 1] * v[1] + m[i * 4 + 2] * v[2] + m[i * 4 + 3] * v[3];
	memcpy(v, t, sizeof(t));
}

void quat_to_mat(float *m, const float *q)
{
	float x = q[0], y = q[1], z = q[2], w = q[3];
	mat_identity(m);
	m[0] = 1 - 2 * (y * y + z * z);
	m[1] = 2 * (x * y - z * w);
	m[2] = 2 * (x * z + y * w);
	m[4] = 2 * (x * y + z * w);
	m[5] = 1 - 2 * (x * x + z * z);
	m[6] = 2 * (y * z - x * w);
	m[8] = 2 * (x * z - y * w);
	m[9] = 2 * (y * z + x * w);
	m[10] = 1 - 2 * (x * x + y * y);
}

void axis_angle_to_quat(float *q, float angle, float x, float y, float z)
{
	double len = sqrt((double) x * x + (double) y * y + (double) z * z);
	double h = angle * DEG_TO_RAD / 2, s;
	if (len == 0) {
		q[0] = q[1] = q[2] = 0;
		q[3] = 1;
		return;
	}
	s = sin(h) / len;
	q[0] = (float) (x * s);
	q[1] = (float) (y * s);
	q[2] = (float) (z * s);
	q[3] = (float) cos(h);
}

void quat_mul(float *r, const float *a, const float *b)
{
	float t[4];
	t[0] = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
	t[1] = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
	t[2] = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
	t[3] = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
	memcpy(r, t, sizeof(t));
}

void quat_normalize(float *q)
{
	double len = sqrt((double) q[0] * q[0] + (double) q[1] * q[1] + (double) q[2] * q[2] + (double) q[3] * q[3]);
	int i;
	if (len == 0) {
		q[0] = q[1] = q[2] = 0;
		q[3] = 1;
		return;
	}
	for (i = 0; i < 4; i++) q[i] = (float) (q[i] / len);
}

float vec_normalize(float *v)
{
	float l = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	if (l > 1e-6f) {
		v[0] /= l;
		v[1] /= l;
		v[2] /= l;
	}
	return l;
}

void cross(float *r, const float *a, const float *b)
{
	r[0] = a[1] * b[2] - a[2] * b[1];
	r[1] = a[2] * b[0] - a[0] * b[2];
	r[2] = a[0] * b[1] - a[1] * b[0];
}

void transformable_matrix(Obj *o, float *m)
{
	TransformableState *tf = &o->tf;
	float r[16];
	int i;
	mat_identity(m);
	m[3] = tf->t[0];
	m[7] = tf->t[1];
	m[11] = tf->t[2];
	quat_to_mat(r, tf->q);
	mat_mul(m, m, r);
	/* scaling the columns of T R */
	for (i = 0; i < 4; i++) {
		m[i * 4] *= tf->s[0];
		m[i * 4 + 1] *= tf->s[1];
		m[i * 4 + 2] *= tf->s[2];
	}
	mat_mul(m, m, tf->m);
}

/* m = C(child of ancestor) ... C(o): o's coordinates into the ancestor's (the root's for 0) */
int node_to_ancestor(Obj *o, Obj *ancestor, float *m)
{
	float c[16];
	mat_identity(m);
	while (o != ancestor) {
		Obj *p = OBJ(o->node.parent);
		if (!p && !ancestor) return 1;
		if (!p) return 0;
		transformable_matrix(o, c);
		mat_mul(m, c, m);
		o = p;
	}
	return 1;
}

int is_above(Obj *a, Obj *o)
{
	for (; o; o = OBJ(o->node.parent))
		if (o == a) return 1;
	return 0;
}
