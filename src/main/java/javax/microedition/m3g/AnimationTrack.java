package javax.microedition.m3g;

import java.io.IOException;

/**
 * AnimationTrack object connects a reference to a
 * KeyframeSequence (defining the data) with an
 * AnimationController and a target property.
 */
public class AnimationTrack extends Object3D
{

	/**
	 * Value constant to animate an alpha factor.
	 */
	public static final int ALPHA = 256;

	/**
	 * Value constant to animate an ambient color.
	 */
	public static final int AMBIENT_COLOR = 257;

	/**
	 * Value constant to animate a color.
	 */
	public static final int COLOR = 258;

	/**
	 * Value constant to animate a crop rectangle.
	 */
	public static final int CROP = 259;

	/**
	 * Value constant to animate a density factor.
	 */
	public static final int DENSITY = 260;

	/**
	 * Value constant to animate a diffuse color.
	 */
	public static final int DIFFUSE_COLOR = 261;

	/**
	 * Value constant to animate an emissive color.
	 */
	public static final int EMISSIVE_COLOR = 262;

	/**
	 * Value constant to animate a far distance.
	 */
	public static final int FAR_DISTANCE = 263;

	/**
	 * Value constant to animate a field of view.
	 */
	public static final int FIELD_OF_VIEW = 264;

	/**
	 * Value constant to animate an intensity.
	 */
	public static final int INTENSITY = 265;

	/**
	 * Value constant to animate an array of morphing weights.
	 */
	public static final int MORPH_WEIGHTS = 266;

	/**
	 * Value constant to animate a near distance.
	 */
	public static final int NEAR_DISTANCE = 267;

	/**
	 * Value constant to animate an orientation of an object.
	 */
	public static final int ORIENTATION = 268;

	/**
	 * Value constant to animate a pickability flag.
	 */
	public static final int PICKABILITY = 269;

	/**
	 * Value constant to animate an object's scale.
	 */
	public static final int SCALE = 270;

	/**
	 * Value constant to animate a shininess.
	 */
	public static final int SHININESS = 271;

	/**
	 * Value constant to animate a specular color.
	 */
	public static final int SPECULAR_COLOR = 272;

	/**
	 * Value constant to animate a spot angle.
	 */
	public static final int SPOT_ANGLE = 273;

	/**
	 * Value constant to animate a spot exponent.
	 */
	public static final int SPOT_EXPONENT = 274;

	/**
	 * Value constant to animate a translation of an object.
	 */
	public static final int TRANSLATION = 275;

	/**
	 * Value constant to animate a visibility flag of an object.
	 */
	public static final int VISIBILITY = 276;

	/**
	 * Constructs an AnimationTrack with the given animation data
	 * (sequence contents) and the target property.
	 */
	public AnimationTrack(KeyframeSequence keyframeSequence, int targetProperty)
	{
		// Passes the native data size for tracks to Object3D.
		super(16);
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// The sequence is stored before initialize() runs, because initialize() reads it to
			// validate and to pass its handle.
			this.keyframeSequence = keyframeSequence;
			initialize(targetProperty);
		}
	}

	/**
	 * The stream holds the sequence reference, then the controller reference, then the target
	 * property, in that order.
	 */
	AnimationTrack(SectionInputStream in, Loader loader)
		throws IOException
	{
		super(in, loader, 16);
		keyframeSequence = (KeyframeSequence)loader.getObject(in.readInt());
		// The controller is assigned before initialize() so the native track is created already
		// bound to it.
		controller = (AnimationController)loader.getObject(in.readInt());
		initialize(in.readInt());
	}

	/**
	 * Shared init for both constructors: requires a non-null sequence and creates the native track
	 * bound to the current controller.
	 */
	private void initialize(int targetProperty)
	{
		// Checked here rather than in the callers so both construction paths throw
		// NullPointerException for a missing sequence.
		if (keyframeSequence == null)
			throw new NullPointerException("null sequence");
		// A missing controller is passed to native code as handle 0.
		int controllerHandle = controller == null ? 0 : controller.resource.handle;
		nInit(resource.handle, keyframeSequence.resource.handle, controllerHandle, targetProperty, Graphics3D.getInstance().context.nativeResource.handle);
		// Raises any error the native init recorded, such as a bad target property.
		Graphics3D.getInstance().context.checkError();
	}

	private native void nInit(int handle, int sequenceHandle, int controllerHandle, int targetProperty, int context);

	/**
	 * Binds an AnimationController to this AnimationTrack.
	 * Initially there is no AnimationController bound to an
	 * AnimationTrack.
	 */
	public void setController(AnimationController controller)
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// The Java reference is kept alongside the native binding so getController and
			// getReferences can return it without a native call.
			this.controller = controller;
			// Null unbinds: handle 0 is sent to native code.
			int controllerHandle = this.controller == null ? 0 : this.controller.resource.handle;
			nSetController(resource.handle, controllerHandle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native void nSetController(int handle, int controllerHandle, int context);

	/**
	 * Gets the currently bound AnimationController.
	 */
	public AnimationController getController()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Returns the Java-side reference, so it reflects only what was set through this class
			// or the constructors.
			return controller;
		}
	}

	/**
	 * Returns the KeyframeSequence component of this
	 * AnimationTrack.
	 */
	public KeyframeSequence getKeyframeSequence()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return keyframeSequence;
		}
	}

	/**
	 * Returns the target property of this AnimationTrack.
	 */
	public int getTargetProperty()
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			return nGetTargetProperty(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}

	private native int nGetTargetProperty(int handle, int context);

	/**
	 * The clone shares the same KeyframeSequence object rather than a copy, and keeps the target
	 * property read from native state.
	 */
	Object3D createCopy()
	{
		AnimationTrack o = new AnimationTrack(keyframeSequence, getTargetProperty());
		copyInto(o);
		return o;
	}

	void copyInto(Object3D obj)
	{
		super.copyInto(obj);
		AnimationTrack o = (AnimationTrack)obj;
		nCloneInto(resource.handle, o.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		// The Java-side controller reference is copied after the native clone so getController on
		// the clone matches its native binding.
		o.controller = controller;
	}

	private native void nCloneInto(int handle, int targetHandle, int context);

	public int getReferences(Object3D references[])
	{
		Class lock;
		if (graphics3DClass == null)
			lock = graphics3DClass = classForName("javax.microedition.m3g.Graphics3D");
		else
			lock = graphics3DClass;
		synchronized (lock)
		{
			// Appends the sequence and then the controller after the base references; a null
			// controller is passed to the helper like any other slot.
			int n = super.getReferences(references);
			n = appendReference(references, n, keyframeSequence);
			n = appendReference(references, n, controller);
			return n;
		}
	}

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

	private final KeyframeSequence keyframeSequence;
	private AnimationController controller;
	static Class graphics3DClass;
}
