/*
 * Stand-in for the native M3G engine: the plain look properties of Appearance, CompositingMode,
 * PolygonMode, Material, Fog, Light and Background, stored and returned as set. See m3g.h.
 */
#include "m3g.h"

/* Appearance */

JFN(void, Appearance, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	OBJ(h)->type = T_APPEARANCE;
}

JFN(void, Appearance, nSetLayer)(JNIEnv *env, jobject self, jint h, jint layer, jint ctx)
{
	OBJ(h)->appearance.layer = layer;
}

JFN(jint, Appearance, nGetLayer)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->appearance.layer;
}

JFN(void, Appearance, nSetFog)(JNIEnv *env, jobject self, jint h, jint fog, jint ctx)
{
	OBJ(h)->appearance.fog = fog;
}

JFN(void, Appearance, nSetPolygonMode)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->appearance.polygonMode = mode;
}

JFN(void, Appearance, nSetCompositingMode)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->appearance.compositingMode = mode;
}

JFN(void, Appearance, nSetMaterial)(JNIEnv *env, jobject self, jint h, jint material, jint ctx)
{
	OBJ(h)->appearance.material = material;
}

JFN(void, Appearance, nSetTexture)(JNIEnv *env, jobject self, jint h, jint index, jint texture, jint ctx)
{
	OBJ(h)->appearance.texture[index] = texture;
}

/* CompositingMode: the depth test, depth write, colour write and alpha write switches are flags */

JFN(void, CompositingMode, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_COMPOSITING_MODE;
	o->compositing.blending = 68;	/* REPLACE */
	o->compositing.alphaThreshold = 0;
	o->compositing.depthOffsetFactor = 0;
	o->compositing.depthOffsetUnits = 0;
	o->flags |= 65536 | 131072 | 262144 | 524288;
}

JFN(void, CompositingMode, nSetBlending)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->compositing.blending = mode;
}

JFN(jint, CompositingMode, nGetBlending)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->compositing.blending;
}

JFN(void, CompositingMode, nSetAlphaThreshold)(JNIEnv *env, jobject self, jint h, jfloat threshold, jint ctx)
{
	OBJ(h)->compositing.alphaThreshold = threshold;
}

JFN(jfloat, CompositingMode, nGetAlphaThreshold)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->compositing.alphaThreshold;
}

JFN(void, CompositingMode, nSetDepthOffset)(JNIEnv *env, jobject self, jint h, jfloat factor, jfloat units, jint ctx)
{
	OBJ(h)->compositing.depthOffsetFactor = factor;
	OBJ(h)->compositing.depthOffsetUnits = units;
}

JFN(jfloat, CompositingMode, nGetDepthOffsetFactor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->compositing.depthOffsetFactor;
}

JFN(jfloat, CompositingMode, nGetDepthOffsetUnits)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->compositing.depthOffsetUnits;
}

/* PolygonMode: the three switches are flags, off by default */

JFN(void, PolygonMode, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_POLYGON_MODE;
	o->polygon.culling = 160;	/* CULL_BACK */
	o->polygon.winding = 168;	/* WINDING_CCW */
	o->polygon.shading = 165;	/* SHADE_SMOOTH */
}

JFN(void, PolygonMode, nSetCulling)(JNIEnv *env, jobject self, jint h, jint culling, jint ctx)
{
	OBJ(h)->polygon.culling = culling;
}

JFN(jint, PolygonMode, nGetCulling)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->polygon.culling;
}

JFN(void, PolygonMode, nSetWinding)(JNIEnv *env, jobject self, jint h, jint winding, jint ctx)
{
	OBJ(h)->polygon.winding = winding;
}

JFN(jint, PolygonMode, nGetWinding)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->polygon.winding;
}

JFN(void, PolygonMode, nSetShading)(JNIEnv *env, jobject self, jint h, jint shading, jint ctx)
{
	OBJ(h)->polygon.shading = shading;
}

JFN(jint, PolygonMode, nGetShading)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->polygon.shading;
}

/* Material: vertex colour tracking is a flag, off by default */

JFN(void, Material, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_MATERIAL;
	o->material.ambient = 0x00333333;
	o->material.diffuse = 0xFFCCCCCC;
	o->material.emissive = 0;
	o->material.specular = 0;
	o->material.shininess = 0;
}

JFN(void, Material, nSetColor)(JNIEnv *env, jobject self, jint h, jint target, jint color, jint ctx)
{
	MaterialState *m = &OBJ(h)->material;
	if (target & 1024) m->ambient = color;
	if (target & 2048) m->diffuse = color;
	if (target & 4096) m->emissive = color;
	if (target & 8192) m->specular = color;
}

JFN(jint, Material, nGetColor)(JNIEnv *env, jobject self, jint h, jint target, jint ctx)
{
	MaterialState *m = &OBJ(h)->material;
	switch (target) {
	case 1024: return m->ambient;
	case 2048: return m->diffuse;
	case 4096: return m->emissive;
	default: return m->specular;
	}
}

JFN(void, Material, nSetShininess)(JNIEnv *env, jobject self, jint h, jfloat shininess, jint ctx)
{
	OBJ(h)->material.shininess = shininess;
}

JFN(jfloat, Material, nGetShininess)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->material.shininess;
}

JFN(void, Material, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->material = OBJ(h)->material;
}

/* Fog */

JFN(void, Fog, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_FOG;
	o->fog.mode = 81;	/* LINEAR */
	o->fog.color = 0;
	o->fog.density = 1;
	o->fog.nearDistance = 0;
	o->fog.farDistance = 1;
}

JFN(void, Fog, nSetMode)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->fog.mode = mode;
}

JFN(jint, Fog, nGetMode)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->fog.mode;
}

JFN(void, Fog, nSetLinear)(JNIEnv *env, jobject self, jint h, jfloat nearDistance, jfloat farDistance, jint ctx)
{
	OBJ(h)->fog.nearDistance = nearDistance;
	OBJ(h)->fog.farDistance = farDistance;
}

JFN(jfloat, Fog, nGetNearDistance)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->fog.nearDistance;
}

JFN(jfloat, Fog, nGetFarDistance)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->fog.farDistance;
}

JFN(void, Fog, nSetDensity)(JNIEnv *env, jobject self, jint h, jfloat density, jint ctx)
{
	OBJ(h)->fog.density = density;
}

JFN(jfloat, Fog, nGetDensity)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->fog.density;
}

JFN(void, Fog, nSetColor)(JNIEnv *env, jobject self, jint h, jint color, jint ctx)
{
	OBJ(h)->fog.color = color;
}

JFN(jint, Fog, nGetColor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->fog.color;
}

JFN(void, Fog, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->fog = OBJ(h)->fog;
}

/* Light */

JFN(void, Light, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_LIGHT;
	o->light.mode = 129;	/* DIRECTIONAL */
	o->light.color = 0xFFFFFF;
	o->light.intensity = 1;
	o->light.attenuation[0] = 1;
	o->light.attenuation[1] = 0;
	o->light.attenuation[2] = 0;
	o->light.spotAngle = 45;
	o->light.spotExponent = 0;
}

JFN(void, Light, nSetMode)(JNIEnv *env, jobject self, jint h, jint mode, jint ctx)
{
	OBJ(h)->light.mode = mode;
}

JFN(jint, Light, nGetMode)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.mode;
}

JFN(void, Light, nSetIntensity)(JNIEnv *env, jobject self, jint h, jfloat intensity, jint ctx)
{
	OBJ(h)->light.intensity = intensity;
}

JFN(jfloat, Light, nGetIntensity)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.intensity;
}

JFN(void, Light, nSetColor)(JNIEnv *env, jobject self, jint h, jint color, jint ctx)
{
	OBJ(h)->light.color = color;
}

JFN(jint, Light, nGetColor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.color;
}

JFN(void, Light, nSetSpotAngle)(JNIEnv *env, jobject self, jint h, jfloat angle, jint ctx)
{
	OBJ(h)->light.spotAngle = angle;
}

JFN(jfloat, Light, nGetSpotAngle)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.spotAngle;
}

JFN(void, Light, nSetSpotExponent)(JNIEnv *env, jobject self, jint h, jfloat exponent, jint ctx)
{
	OBJ(h)->light.spotExponent = exponent;
}

JFN(jfloat, Light, nGetSpotExponent)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.spotExponent;
}

JFN(void, Light, nSetAttenuation)(JNIEnv *env, jobject self, jint h, jfloat constant, jfloat linear, jfloat quadratic, jint ctx)
{
	float *a = OBJ(h)->light.attenuation;
	a[0] = constant;
	a[1] = linear;
	a[2] = quadratic;
}

JFN(jfloat, Light, nGetConstantAttenuation)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.attenuation[0];
}

JFN(jfloat, Light, nGetLinearAttenuation)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.attenuation[1];
}

JFN(jfloat, Light, nGetQuadraticAttenuation)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->light.attenuation[2];
}

JFN(void, Light, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->light = OBJ(h)->light;
}

/* Background: colour clear and depth clear are flags, on by default */

JFN(void, Background, nInit)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	Obj *o = OBJ(h);
	o->type = T_BACKGROUND;
	o->background.color = 0;
	o->background.image = 0;
	o->background.modeX = 32;	/* BORDER */
	o->background.modeY = 32;
	memset(o->background.crop, 0, sizeof o->background.crop);
	o->flags |= 65536 | 131072;
}

JFN(void, Background, nSetColor)(JNIEnv *env, jobject self, jint h, jint color, jint ctx)
{
	OBJ(h)->background.color = color;
}

JFN(jint, Background, nGetColor)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.color;
}

JFN(void, Background, nSetImage)(JNIEnv *env, jobject self, jint h, jint image, jint ctx)
{
	OBJ(h)->background.image = image;
}

JFN(void, Background, nSetImageMode)(JNIEnv *env, jobject self, jint h, jint modeX, jint modeY, jint ctx)
{
	OBJ(h)->background.modeX = modeX;
	OBJ(h)->background.modeY = modeY;
}

JFN(jint, Background, nGetImageModeX)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.modeX;
}

JFN(jint, Background, nGetImageModeY)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.modeY;
}

JFN(void, Background, nSetCrop)(JNIEnv *env, jobject self, jint h, jint x, jint y, jint width, jint height, jint ctx)
{
	int *c = OBJ(h)->background.crop;
	c[0] = x;
	c[1] = y;
	c[2] = width;
	c[3] = height;
}

JFN(jint, Background, nGetCropX)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.crop[0];
}

JFN(jint, Background, nGetCropY)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.crop[1];
}

JFN(jint, Background, nGetCropWidth)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.crop[2];
}

JFN(jint, Background, nGetCropHeight)(JNIEnv *env, jobject self, jint h, jint ctx)
{
	return OBJ(h)->background.crop[3];
}

JFN(void, Background, nCloneInto)(JNIEnv *env, jobject self, jint h, jint other, jint ctx)
{
	OBJ(other)->background = OBJ(h)->background;
}
