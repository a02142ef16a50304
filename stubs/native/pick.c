/*
 * Stand-in for the native M3G engine: Group.pick's ray test and the RayIntersection block.
 * See m3g.h.
 */
#include "m3g.h"

#define CULL_BACK 160
#define CULL_FRONT 161
#define WINDING_CW 169

/* the 64-byte RayIntersection block */
typedef struct {
	float distance;
	int submesh;
	float normal[3];
	float tex[2][2];          /* s and t per texture unit */
	float ray[6];             /* origin, direction, in the picked group's space */
} Hit;

typedef struct {
	float o[3], d[3];         /* the ray in the group's space */
	int scope;
	Obj *group;
	Hit hit;
	int node;                 /* handle of the nearest mesh hit so far, 0 for none */
} Pick;

static void sub(float *r, const float *a, const float *b)
{
	r[0] = a[0] - b[0];
	r[1] = a[1] - b[1];
	r[2] = a[2] - b[2];
}

static float dot(const float *a, const float *b)
{
	return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

static void position(Obj *vb, int v, float *p)
{
	VertexBufferState *b = &vb->vertexBuffer;
	int i;
	for (i = 0; i < 3; i++) p[i] = va_get(OBJ(b->positions), v, i) * b->positionScale + b->positionBias[i];
}

/* Tests the submeshes of mesh m against the ray o + t d in m's own space; front: the sign of the
 * triangle determinant that faces the ray with counter-clockwise winding */
static void pick_mesh(Pick *p, Obj *m, const float *o, const float *d, float front)
{
	Obj *vb = OBJ(m->mesh.vertexBuffer);
	VertexBufferState *b = &vb->vertexBuffer;
	int s, i, j, k;
	if (!b->positions) return;
	for (s = 0; s < m->mesh.submeshCount; s++) {
		Obj *ib = OBJ(INTS(m->mesh.submeshArray)[2 * s]);
		Obj *ap = OBJ(INTS(m->mesh.submeshArray)[2 * s + 1]);
		Obj *pm = ap ? OBJ(ap->appearance.polygonMode) : NULL;
		int culling = pm ? pm->polygon.culling : CULL_BACK;
		float f = pm && pm->polygon.winding == WINDING_CW ? -front : front;
		unsigned short *idx = m3g_ptr(ib->indexBuffer.data);
		for (i = 0; i + 2 < ib->indexBuffer.count; i += 3) {
			float a[3], e1[3], e2[3], q[3], r[3], w[3], det, u, v, t;
			position(vb, idx[i], a);
			position(vb, idx[i + 1], e1);
			position(vb, idx[i + 2], e2);
			sub(e1, e1, a);
			sub(e2, e2, a);
			cross(q, d, e2);
			det = dot(e1, q);
			if (det == 0) continue;
			if ((culling == CULL_BACK && det * f < 0) || (culling == CULL_FRONT && det * f > 0)) continue;
			sub(r, o, a);
			u = dot(r, q) / det;
			cross(q, r, e1);
			v = dot(d, q) / det;
			t = dot(e2, q) / det;
			if (u < 0 || v < 0 || u + v > 1 || t < 0 || (p->node && t >= p->hit.distance)) continue;
			w[0] = 1 - u - v;
			w[1] = u;
			w[2] = v;
			p->node = m->handle;
			p->hit.distance = t;
			p->hit.submesh = s;
			if (b->normals) {
				for (k = 0; k < 3; k++) {
					p->hit.normal[k] = 0;
					for (j = 0; j < 3; j++) p->hit.normal[k] += w[j] * va_get(OBJ(b->normals), idx[i + j], k);
				}
			} else
				cross(p->hit.normal, e1, e2);
			vec_normalize(p->hit.normal);
			for (k = 0; k < 2; k++) {
				p->hit.tex[k][0] = p->hit.tex[k][1] = 0;
				if (!b->texCoords[k]) continue;
				for (j = 0; j < 3; j++) {
					p->hit.tex[k][0] += w[j] * va_get(OBJ(b->texCoords[k]), idx[i + j], 0);
					p->hit.tex[k][1] += w[j] * va_get(OBJ(b->texCoords[k]), idx[i + j], 1);
				}
				p->hit.tex[k][0] = p->hit.tex[k][0] * b->texCoordScale[k] + b->texCoordBias[k][0];
				p->hit.tex[k][1] = p->hit.tex[k][1] * b->texCoordScale[k] + b->texCoordBias[k][1];
			}
		}
	}
}

static void pick_node(Pick *p, Obj *n)
{
	NodeState *ns = &n->node;
	int i;
	if (!(n->flags & F_PICKING)) return;
	if ((n->type == T_MESH || n->type == T_MORPHING_MESH || n->type == T_SKINNED_MESH) && (ns->scope & p->scope)) {
		float m[16], o[4], d[4], det;
		node_to_ancestor(n, p->group, m);
		/* a mirroring transform turns the winding over */
		det = m[0] * (m[5] * m[10] - m[6] * m[9]) - m[1] * (m[4] * m[10] - m[6] * m[8]) + m[2] * (m[4] * m[9] - m[5] * m[8]);
		if (mat_invert(m, m)) {
			memcpy(o, p->o, sizeof(p->o));
			o[3] = 1;
			memcpy(d, p->d, sizeof(p->d));
			d[3] = 0;
			mat_transform(m, o);
			mat_transform(m, d);
			pick_mesh(p, n, o, d, det < 0 ? -1 : 1);
		}
	}
	for (i = 0; i < ns->childCount; i++) pick_node(p, OBJ(INTS(ns->childArray)[i]));
}

JFN(jint, Group, nPick)(JNIEnv *env, jobject self, jint h, jint scope, jfloat ox, jfloat oy, jfloat oz, jfloat dx, jfloat dy, jfloat dz, jint ri, jint ctx)
{
	Pick p;
	Obj *g = OBJ(h);
	int i;
	memset(&p, 0, sizeof(p));
	p.o[0] = ox;
	p.o[1] = oy;
	p.o[2] = oz;
	p.d[0] = dx;
	p.d[1] = dy;
	p.d[2] = dz;
	p.scope = scope;
	p.group = g;
	for (i = 0; i < g->node.childCount; i++) pick_node(&p, OBJ(INTS(g->node.childArray)[i]));
	if (p.node && ri) {
		memcpy(p.hit.ray, p.o, sizeof(p.o));
		memcpy(p.hit.ray + 3, p.d, sizeof(p.d));
		memcpy(m3g_ptr(ri), &p.hit, sizeof(Hit));
	}
	return p.node;
}

/* RayIntersection */

JFN(void, RayIntersection, nClear)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	memset(m3g_ptr(h), 0, sizeof(Hit));
}

JFN(void, RayIntersection, nGetRay)(JNIEnv *env, jobject self, jint h, jfloatArray ray, jint ctx)
{
	(*env)->SetFloatArrayRegion(env, ray, 0, 6, ((Hit *) m3g_ptr(h))->ray);
}

JFN(jfloat, RayIntersection, nGetDistance)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return ((Hit *) m3g_ptr(h))->distance;
}

JFN(jint, RayIntersection, nGetSubmeshIndex)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return ((Hit *) m3g_ptr(h))->submesh;
}

JFN(jfloat, RayIntersection, nGetTexCoord)(JNIEnv *env, jobject self, jint h, jint index, jint coord, jint ctx)
{
	return ((Hit *) m3g_ptr(h))->tex[index][coord];
}

JFN(jfloat, RayIntersection, nGetNormalCoord)(JNIEnv *env, jobject self, jint h, jint coord, jint ctx)
{
	return ((Hit *) m3g_ptr(h))->normal[coord];
}
