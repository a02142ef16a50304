package javax.microedition.m3g;

import java.io.IOException;

/**
 * AnimationController object controls the speed, weight, position
 * and active interval of the animation tracks bound to it.
 */
public class AnimationController extends Object3D
{

	/**
	 * Default constructor for AnimationController.
	 */
	public AnimationController()
	{
		// Passes the native data size to Object3D; the stream constructor passes the same size so
		// both paths create the same kind of object.
		super(24);
		// Every native call is serialized on the Graphics3D class object, so all scene objects
		// share one lock with the renderer.
		Class lock;
		// Resolves the lock class lazily and caches it in the static field; a benign race can only
		// store the same Class twice.
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Creates the native controller for this object's handle inside the current Graphics3D
			// context.
			nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nInit(int handle, int context);

	/**
	 * Builds a controller from a serialized section; the reads below must follow the field order
	 * of the stream exactly.
	 */
	AnimationController(SectionInputStream in, Loader loader)
		throws IOException
	{
		super(in, loader, 24);
		// Native state must exist before any setter below runs, since each setter forwards to it.
		nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		// Speed is read first and applied with reference world time 0; the real reference time
		// comes with the position two reads later.
		setSpeed(Loader.readFloat(in), 0);
		setWeight(Loader.readFloat(in));
		// Start is read before end, both as ints; a start greater than end fails setActiveInterval
		// with IllegalArgumentException.
		setActiveInterval(in.readInt(), in.readInt());
		setPosition(Loader.readFloat(in), in.readInt());
	}

	/**
	 * Sets the current active interval of the controller.
	 */
	public void setActiveInterval(int start, int end)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// An interval with start equal to end is accepted; only a reversed interval is
			// rejected.
			if (start > end)
				throw new IllegalArgumentException("bad interval");
			nSetActiveInterval(resource.handle, start, end, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetActiveInterval(int handle, int start, int end, int context);

	/**
	 * Returns the current active interval start time.
	 */
	public int getActiveIntervalStart()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetActiveIntervalStart(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetActiveIntervalStart(int handle, int context);

	/**
	 * Returns the current active interval end time.
	 */
	public int getActiveIntervalEnd()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetActiveIntervalEnd(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetActiveIntervalEnd(int handle, int context);

	/**
	 * Sets the playback speed of the controller.
	 */
	public void setSpeed(float speed, int referenceWorldTime)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			nSetSpeed(resource.handle, speed, referenceWorldTime, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetSpeed(int handle, float speed, int referenceWorldTime, int context);

	/**
	 * Returns the current playback speed
	 */
	public float getSpeed()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetSpeed(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetSpeed(int handle, int context);

	/**
	 * Sets the sequence time for this controller.
	 */
	public void setPosition(float sequenceTime, int referenceWorldTime)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			nSetPosition(resource.handle, sequenceTime, referenceWorldTime, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetPosition(int handle, float sequenceTime, int referenceWorldTime, int context);

	/**
	 * Returns the sequence time of the controller at the given
	 * world time.
	 */
	public float getPosition(int worldTime)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetPosition(resource.handle, worldTime, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetPosition(int handle, int worldTime, int context);

	/**
	 * Returns the reference world time of the controller.
	 */
	public int getRefWorldTime()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetRefWorldTime(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetRefWorldTime(int handle, int context);

	/**
	 * Sets the influence of the controller on the animation
	 * parameters.
	 */
	public void setWeight(float weight)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Written as a negated comparison so that NaN is rejected along with negative weights;
			// zero is allowed.
			if (!(weight >= 0.0F))
				throw new IllegalArgumentException("bad weight");
			nSetWeight(resource.handle, weight, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetWeight(int handle, float weight, int context);

	/**
	 * Returns the current weight (influence) of the controller.
	 */
	public float getWeight()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetWeight(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native float nGetWeight(int handle, int context);

	/**
	 * Duplicates this controller: a fresh default controller receives the base state and then the
	 * native controller state.
	 */
	Object3D createCopy()
	{
		AnimationController o = new AnimationController();
		copyInto(o);
		return o;
	}

	private native void nCloneInto(int handle, int targetHandle, int context);

	void copyInto(Object3D obj)
	{
		super.copyInto(obj);
		AnimationController o = (AnimationController)obj;
		// Copies native controller state from this handle into the clone's handle.
		nCloneInto(resource.handle, o.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}

	/**
	 * Maps a missing class to NoClassDefFoundError so callers need not handle a checked exception.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class graphics3DClass;
}
