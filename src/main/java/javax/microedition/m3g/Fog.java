package javax.microedition.m3g;

import java.io.IOException;

/**
 * Fog attributes of an Appearance: a colour and either an exponential fog with a density or a
 * linear fog between a near and a far distance.
 */

public class Fog extends Object3D
{
	/**
	 * Fog mode: exponential fog, set by the density.
	 */
	public static final int EXPONENTIAL = 80;

	/**
	 * Fog mode: linear fog between the near and far distances.
	 */
	public static final int LINEAR = 81;

	/**
	 * Creates a new <code>Fog</code> with the default values: LINEAR mode, colour 0, density 1,
	 * near distance 0 and far distance 1.
	 */
	public Fog()
	{
		// Mode, colour, density, near and far take 20 bytes of native state.
		super(20);

		// Every native call goes through the one shared context, so it runs under the
		// Graphics3D.class lock.
		synchronized (Graphics3D.class)
		{
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	/**
	 * This constructor does not lock Graphics3D.class itself, unlike the public one.
	 */
	Fog(SectionInputStream sis, Loader ld) throws IOException
	{
		// The fields are read in file order: a 24-bit colour, a mode byte, then either the density
		// or near and far.
		super(sis, ld, 20);

		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);

		// readInt24 yields three bytes of colour. setColor would clear the top 8 bits in any case.
		setColor(Loader.readInt24(sis));
		// A bad mode fails in setMode before anything else is read; the mode decides which
		// values follow.
		int mode = sis.readUnsignedByte();
		setMode(mode);
		// Any mode that gets past setMode and is not EXPONENTIAL is LINEAR.
		if (mode == EXPONENTIAL)
		{
			setDensity(Loader.readFloat(sis));
		}
		else
		{
			float near = Loader.readFloat(sis);
			float far = Loader.readFloat(sis);
			// near and far are not checked against each other, so near > far is accepted.
			setLinear(near, far);
		}
	}

	private native void nInit(int resource, int context);

	/**
	 * Sets the fog mode.
	 *
	 * @param mode EXPONENTIAL or LINEAR.
	 * @throws IllegalArgumentException if mode is neither.
	 * @see #getMode
	 */
	public void setMode(int mode)
	{
		synchronized (Graphics3D.class)
		{
			// The check runs before the native call, so the native side only ever sees EXPONENTIAL
			// or LINEAR.
			if (mode != EXPONENTIAL && mode != LINEAR) throw new IllegalArgumentException("bad mode");

			nSetMode(resource.handle, mode, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetMode(int resource, int mode, int context);

	/**
	 * Returns the fog mode.
	 *
	 * @return EXPONENTIAL or LINEAR.
	 * @see #setMode
	 */
	public int getMode()
	{
		synchronized (Graphics3D.class)
		{
			return nGetMode(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetMode(int resource, int context);

	/**
	 * Sets the near and far distances of the linear fog.
	 *
	 * @param near the distance where the fog starts.
	 * @param far the distance where the fog is at its full strength.
	 * @see #getNearDistance
	 * @see #getFarDistance
	 */
	public void setLinear(float near, float far)
	{
		synchronized (Graphics3D.class)
		{
			nSetLinear(resource.handle, near, far, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetLinear(int resource, float near, float far, int context);

	/**
	 * Returns the near distance of the linear fog.
	 *
	 * @return the near distance.
	 * @see #setLinear
	 */
	public float getNearDistance()
	{
		synchronized (Graphics3D.class)
		{
			return nGetNearDistance(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetNearDistance(int resource, int context);

	/**
	 * Returns the far distance of the linear fog.
	 *
	 * @return the far distance.
	 * @see #setLinear
	 */
	public float getFarDistance()
	{
		synchronized (Graphics3D.class)
		{
			return nGetFarDistance(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetFarDistance(int resource, int context);

	/**
	 * Sets the density of the exponential fog.
	 *
	 * @param density the new density.
	 * @throws IllegalArgumentException if density is negative.
	 * @see #getDensity
	 */
	public void setDensity(float density)
	{
		synchronized (Graphics3D.class)
		{
			// Written in negated form so that NaN also fails.
			if (!(density >= 0f)) throw new IllegalArgumentException("bad density");

			nSetDensity(resource.handle, density, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetDensity(int resource, float density, int context);

	/**
	 * Returns the density of the exponential fog.
	 *
	 * @return the density.
	 * @see #setDensity
	 */
	public float getDensity()
	{
		synchronized (Graphics3D.class)
		{
			return nGetDensity(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetDensity(int resource, int context);

	/**
	 * Sets the fog colour. The top 8 bits are ignored.
	 *
	 * @param RGB the new colour as 0xRRGGBB.
	 * @see #getColor
	 */
	public void setColor(int RGB)
	{
		synchronized (Graphics3D.class)
		{
			// For example, 0xFF336699 is stored as 0x336699.
			nSetColor(resource.handle, RGB & 0xFFFFFF, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetColor(int resource, int color, int context);

	/**
	 * Returns the fog colour.
	 *
	 * @return the colour as 0xRRGGBB, with the top 8 bits zero.
	 * @see #setColor
	 */
	public int getColor()
	{
		synchronized (Graphics3D.class)
		{
			return nGetColor(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetColor(int resource, int context);

	Object3D createCopy()
	{
		// The new Fog starts with the defaults, and copyInto then overwrites them. Java monitors
		// are reentrant, so calling this while holding the Graphics3D.class lock is allowed.
		Fog f = new Fog();
		copyInto(f);
		return f;
	}

	void copyInto(Object3D o)
	{
		// The superclass state is copied first, then the native fog values.
		super.copyInto(o);

		// An o that is not a Fog fails here with ClassCastException.
		Fog f = (Fog) o;

		nCloneInto(resource.handle, f.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	private native void nCloneInto(int resource, int otherResource, int context);

	/**
	 * These are the animation targets a Fog accepts; anything else is decided by the superclass.
	 */
	boolean isPropertySupported(int prop)
	{
		switch (prop)
		{
			case AnimationTrack.COLOR:
			case AnimationTrack.DENSITY:
			case AnimationTrack.FAR_DISTANCE:
			case AnimationTrack.NEAR_DISTANCE:
				return true;
			default:
				return super.isPropertySupported(prop);
		}
	}
}
