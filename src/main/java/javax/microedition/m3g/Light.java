/*
 * Wraps a native light node with no light state held in Java fields. Each accessor locks the
 * Graphics3D class object, checks arguments where a rule applies, and forwards the native handle
 * and the current Graphics3D context handle to a native method. Objects come from the public
 * constructor or from a loader stream, and both call nInit before any setter. Copying creates a
 * fresh Light and clones the native state into it. isPropertySupported adds the AnimationTrack
 * properties a light accepts.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class Light extends Node
{

	public Light()
	{
		super(32);
		
		// Uses the same lazily cached Graphics3D class lock as KeyframeSequence, so light and
		// keyframe native calls do not interleave.
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nInit(int handle, int contextHandle);

	public void setMode(int mode)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			// Only the four consecutive constants AMBIENT through SPOT, 128 to 131, pass.
			if (mode < AMBIENT || mode > SPOT) {
				throw new IllegalArgumentException("bad mode");				
			}
			else {
				nSetMode(resource.handle, mode, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	private native void nSetMode(int handle, int mode, int contextHandle);


	public int getMode() {
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetMode(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native int nGetMode(int handle, int contextHandle);
	
	public void setIntensity(float intensity) {
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			nSetIntensity(resource.handle, intensity, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetIntensity(int handle, float intensity, int contextHandle);

	public float getIntensity() {
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetIntensity(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetIntensity(int handle, int contextHandle);

	public void setColor(int color)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			// Keeps only the low 24 bits, so 0xFF336699 is stored as 0x336699.
			nSetColor(resource.handle, (color & 0xFFFFFF), Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native void nSetColor(int handle, int color, int contextHandle);
	
	public int getColor()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetColor(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native int nGetColor(int handle, int contextHandle);
	
	public void setSpotAngle(float angle) {
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			// The negated comparisons also reject NaN, because NaN fails every comparison. The
			// valid range is 0 to 90 inclusive.
			if (!(angle >= 0.0f) || !(angle <= 90.0f)) {
	            throw new IllegalArgumentException("bad spot angle");
	        }
			nSetSpotAngle(resource.handle, angle, Graphics3D.getInstance().context.nativeResource.handle);
        }
	}
	
	private native void nSetSpotAngle(int handle, float angle, int contextHandle);
	
	public float getSpotAngle()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetSpotAngle(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetSpotAngle(int handle, int contextHandle);
	
	
	public void setSpotExponent(float exponent) {
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			// Same pattern as the spot angle: NaN is rejected, and the valid range is 0 to 128
			// inclusive.
			if (!(exponent >= 0.0f) || !(exponent <= 128.0f)) {
	            throw new IllegalArgumentException("bad spot exponent");
	        }
			nSetSpotExponent(resource.handle, exponent, Graphics3D.getInstance().context.nativeResource.handle);
        }
	}
	
	private native void nSetSpotExponent(int handle, float exponent, int contextHandle);
	
	public float getSpotExponent()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetSpotExponent(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetSpotExponent(int handle, int contextHandle);
	
	public void setAttenuation(float constant, float linear, float quadratic)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			// Because && binds tighter than ||, this throws if any factor is negative or NaN, or
			// if all three are zero. (0, 0, 0) throws, while (1, 0, 0) and (0, 0, 0.5) pass.
			if (!(constant >= 0.0f) || !(linear >= 0.0f) || !(quadratic >= 0.0f) || constant == 0.0f
					&& linear == 0.0f && quadratic == 0.0f) {
				throw new IllegalArgumentException("bad attenuation");				
			}
			else {
				nSetAttenuation(resource.handle, constant, linear, quadratic, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	private native void nSetAttenuation(int handle, float constant, float linear, float quadratic, int contextHandle);
	
	public float getConstantAttenuation()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetConstantAttenuation(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetConstantAttenuation(int handle, int contextHandle);
	
	public float getLinearAttenuation()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetLinearAttenuation(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetLinearAttenuation(int handle, int contextHandle);
	
	public float getQuadraticAttenuation()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D")))
		{
			return nGetQuadraticAttenuation(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native float nGetQuadraticAttenuation(int handle, int contextHandle);
	
	/**
	 * The new Light runs nInit in its constructor before copyInto clones this light's native state
	 * into it.
	 */
	Object3D createCopy() {
		Light light = new Light();
		copyInto(light);
		return light;
	}
	
	void copyInto(Object3D object3d) {
		super.copyInto(object3d);
		Light light = (Light) object3d;
		nCloneInto(resource.handle, light.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private native void nCloneInto(int handle, int targetHandle, int contextHandle);

	/**
	 * Adds four light properties to whatever Node supports; any other property gets Node's answer.
	 */
	boolean isPropertySupported(int property) {
		return (super.isPropertySupported(property)
				|| property == AnimationTrack.COLOR
				|| property == AnimationTrack.INTENSITY
				|| property == AnimationTrack.SPOT_ANGLE
				|| property == AnimationTrack.SPOT_EXPONENT
		);
	}

	/**
	 * The read order is fixed: three attenuation floats, a 24-bit color, a mode byte, then
	 * intensity, spot angle and spot exponent. nInit runs first because the setters act on the
	 * initialised native object. Their validation turns bad stream values into
	 * IllegalArgumentException.
	 */
	Light(SectionInputStream sectioninputstream, Loader loader) throws IOException
	{
		super(sectioninputstream, loader, 32);
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		
		// Java evaluates arguments left to right, so the three floats are consumed as constant,
		// linear and quadratic in that order.
		setAttenuation(sectioninputstream.readFloat(), sectioninputstream.readFloat(), sectioninputstream.readFloat());
		setColor(Loader.readInt24(sectioninputstream));
		setMode(sectioninputstream.readUnsignedByte());
		setIntensity(Loader.readFloat(sectioninputstream));
		setSpotAngle(Loader.readFloat(sectioninputstream));
		setSpotExponent(Loader.readFloat(sectioninputstream));
	}

	/**
	 * Converts a missing class into NoClassDefFoundError so the lock expressions need no
	 * checked-exception handling.
	 */
	static Class classForName(String classname) {
		try
		{
			return Class.forName(classname);
		} catch (ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
	
	static Class graphics3DClass;
	
	/**
	 * Consecutive values forming the range that setMode accepts.
	 */
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;
	public static final int OMNI = 130;
	public static final int SPOT = 131;
	
}
