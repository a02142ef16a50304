/*
 * Stand-in for the native M3G engine behind javax.microedition.m3g: it keeps each object's state,
 * does the math, interpolation, inflation, PNG decoding and ray tests that the Java side asks for,
 * and draws nothing.
 *
 * Every Java object owns an int handle (NativeResource). A handle names a block: a plain array
 * (child lists, vertex data, matrices) or, once Object3D.nInit has run on it, an Obj record that
 * holds the state of every class the object belongs to.
 */
#ifndef M3G_H
#define M3G_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* JNI entry point of a native method of class cls */
#define JFN(ret, cls, name) JNIEXPORT ret JNICALL Java_javax_microedition_m3g_##cls##_##name

/* Class codes, as the object types of the M3G file format */
enum {
	T_ANIMATION_CONTROLLER = 1, T_ANIMATION_TRACK, T_APPEARANCE, T_BACKGROUND, T_CAMERA,
	T_COMPOSITING_MODE, T_FOG, T_POLYGON_MODE, T_GROUP, T_IMAGE2D, T_TRIANGLE_STRIP_ARRAY,
	T_LIGHT, T_MATERIAL, T_MESH, T_MORPHING_MESH, T_SKINNED_MESH, T_TEXTURE2D, T_SPRITE3D,
	T_KEYFRAME_SEQUENCE, T_VERTEX_ARRAY, T_VERTEX_BUFFER, T_WORLD
};

/* Error codes read by Context.checkError */
enum {
	E_SINGULAR = 2, E_ZERO_AXIS = 3, E_ZERO_QUAT = 4, E_SINGULAR_PROJECTION = 5, E_PROJECTIVE = 6,
	E_NO_DURATION = 7, E_DURATION_SHORT = 8, E_DECREASING_TIMES = 9, E_BAD_TARGET = 10,
	E_BAD_SEQUENCE = 11, E_UNREACHABLE_REF = 12, E_UNREACHABLE_ALIGN = 13, E_ALIGN_SELF = 14,
	E_BONE = 21, E_PNG = 22, E_SMALL_ARRAY = 23
};

/* Object3D flag bits used by the Java side */
#define F_EXPLICIT_MATRIX 1
#define F_WORLD 256
#define F_RENDERING 131072
#define F_PICKING 262144

/* Handle table (core.c) */
void *m3g_ptr(int handle);                    /* the block a handle names, NULL for 0 */
void *m3g_resize(int handle, int bytes);      /* grows a block; new bytes are zeroed */
void m3g_on_release(int handle, void (*release)(void *block)); /* called before the block is freed */
void m3g_error(int code);                     /* records an error for Context.checkError */
#define OBJ(h) ((Obj *) m3g_ptr(h))
#define INTS(h) ((int *) m3g_ptr(h))
#define FLOATS(h) ((float *) m3g_ptr(h))

/* Matrix and vector helpers (math.c); matrices are 16 floats, row-major as Transform.get */
void mat_identity(float *m);
void mat_mul(float *r, const float *a, const float *b);   /* r = a * b; r may alias a or b */
int mat_invert(float *r, const float *m);                 /* 0 and r untouched when singular */
void mat_transform(const float *m, float *v);             /* v = m * v, v a column 4-vector */
void quat_to_mat(float *m, const float *q);               /* q = x, y, z, w */
void axis_angle_to_quat(float *q, float angle, float x, float y, float z); /* degrees */
void quat_mul(float *r, const float *a, const float *b);  /* r = a * b; r may alias */
void quat_normalize(float *q);
void cross(float *r, const float *a, const float *b);   /* r = a x b, 3-vectors */
float vec_normalize(float *v);                            /* returns the former length */
struct Obj;
void transformable_matrix(struct Obj *o, float *m);       /* composite T R S M */
int node_to_ancestor(struct Obj *o, struct Obj *ancestor, float *m); /* 0 when not an ancestor (0: root) */
int is_above(struct Obj *a, struct Obj *o);               /* 1 when a is o or one of its ancestors */

/* Transformable (Transformable, Node subclasses, Texture2D) */
typedef struct {
	float t[3], s[3], q[4];   /* translation, scale, orientation quaternion (x, y, z, w) */
	float m[16];              /* general matrix */
} TransformableState;

/* Node, Group, World */
typedef struct {
	int parent;
	int childArray, childCount;     /* block of child handles */
	int scope;
	float alpha;
	int alignTarget[2], alignRef[2]; /* [0] the Z axis, [1] the Y axis */
	int camera, background;         /* World */
} NodeState;

typedef struct {
	int type;                 /* Camera.GENERIC, PARALLEL or PERSPECTIVE */
	float params[4];          /* fovy or height, aspect, near, far */
	float m[16];              /* projection matrix */
} CameraState;

typedef struct {
	int mode, color;
	float intensity, attenuation[3], spotAngle, spotExponent;
} LightState;

typedef struct {
	int mode, color;
	float density, nearDistance, farDistance;
} FogState;

typedef struct {
	int ambient, diffuse, emissive, specular;
	float shininess;
} MaterialState;

typedef struct {
	int color, image, modeX, modeY, crop[4];
} BackgroundState;

typedef struct {
	int blending;
	float alphaThreshold, depthOffsetFactor, depthOffsetUnits;
} CompositingState;

typedef struct {
	int culling, winding, shading;
} PolygonState;

typedef struct {
	int layer, fog, polygonMode, compositingMode, material, texture[2];
} AppearanceState;

typedef struct {
	int image, levelFilter, imageFilter, wrapS, wrapT, blending, blendColor;
} TextureState;

typedef struct {
	int format, width, height, mutable_;
	unsigned char *pixels;    /* width * height * bytes per pixel of the format */
} ImageState;

typedef struct {
	int data;                 /* block of the vertex data */
	int numVertices, numComponents, componentSize, stride; /* stride in components */
} VertexArrayState;

float va_get(struct Obj *va, int vertex, int component); /* one raw (signed) component (geom.c) */

typedef struct {
	int positions, normals, colors, texCoords[2];
	float positionScale, positionBias[3], texCoordScale[2], texCoordBias[2][3];
	int defaultColor;
} VertexBufferState;

typedef struct {
	int data, count;          /* block of 16-bit indices and their count (triangles * 3) */
} IndexBufferState;

typedef struct {
	int vertexBuffer, submeshArray, submeshCount; /* submeshes: index buffer, appearance handles */
	int numTargets;           /* MorphingMesh */
	int *targets;
	float *weights;
	int skeleton;             /* SkinnedMesh */
	int boneCount;
	struct Bone *bones;
} MeshState;

struct Bone {
	int node, weight, firstVertex, numVertices;
	float atRest[16];
};

typedef struct {
	int image, appearance, crop[4];
} SpriteState;

typedef struct {
	int numKeyframes, numComponents, interpolation, data; /* data: times then values */
	int duration, repeatMode, validFirst, validLast;
} SequenceState;

typedef struct {
	int sequence, controller, property;
} TrackState;

typedef struct {
	int start, end;
	float speed, weight, position;
	int refWorldTime;
} ControllerState;

typedef struct Obj {
	int type;                 /* class code, set by the most derived nInit */
	int handle;
	int flags;                /* Object3D flag word */
	int trackArray, trackCount; /* block of AnimationTrack handles */
	TransformableState tf;
	NodeState node;
	CameraState camera;
	LightState light;
	FogState fog;
	MaterialState material;
	BackgroundState background;
	CompositingState compositing;
	PolygonState polygon;
	AppearanceState appearance;
	TextureState texture;
	ImageState image;
	VertexArrayState vertexArray;
	VertexBufferState vertexBuffer;
	IndexBufferState indexBuffer;
	MeshState mesh;
	SpriteState sprite;
	SequenceState sequence;
	TrackState track;
	ControllerState controller;
} Obj;

#endif
