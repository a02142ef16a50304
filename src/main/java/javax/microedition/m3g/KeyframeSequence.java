/*
 * Wraps a native keyframe sequence whose data lives outside Java. Each public method locks the
 * Graphics3D class object, checks its arguments in Java, and then passes this object's native
 * handle and the current Graphics3D context handle to a native call. Both constructors must go
 * through allocate, which validates the dimensions, reserves a native buffer sized from them and
 * calls nInit; every later call relies on that initialised object. The loader path reads header
 * fields and then reads keyframes in batches of eight, turning quantized values into floats before
 * storing them. Copies are built with the same dimensions, and the native state is then cloned
 * into them.
 */
package javax.microedition.m3g;

import java.io.IOException;

public class KeyframeSequence extends Object3D
{
	/**
	 * Created only by allocate; its handle is passed to nInit as the dataHandle argument.
	 */
	private NativeResource keyframeData;
	
	/**
	 * The five interpolation constants are consecutive, so interpolation - LINEAR indexes
	 * componentCounts from 0 for LINEAR to 4 for STEP, once allocate has checked the range.
	 */
	public static final int LINEAR = 176;
	public static final int SLERP  = 177;
	public static final int SPLINE = 178;
	public static final int SQUAD  = 179;
	public static final int STEP   = 180;

	/**
	 * These are the only two values setRepeatMode accepts.
	 */
	public static final int CONSTANT = 192;
	public static final int LOOP     = 193;
	
	public KeyframeSequence(int numKeyframes, int numComponents, int interpolation)
	{
		super(56);
		
		// The lock is the Graphics3D Class object, looked up on first use and cached; Light locks
		// on the same lookup, so native calls from both classes are serialised.
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			allocate(numKeyframes, numComponents, interpolation);
		}
	}
	
	private native void nInit(int handle, int numKeyframes, int numComponents, int interpolation, int dataHandle, int contextHandle);
	
	private void allocate(int numKeyframes, int numComponents, int interpolation)
	{
		// Interpolation is checked first so that the componentCounts lookup in the size formula
		// below stays within its five entries.
		if (interpolation < LINEAR || interpolation > STEP) {
			throw new IllegalArgumentException("bad interpolation");
		}
		// SLERP and SQUAD need exactly four components; the other modes accept 1 to 1000.
		if (numComponents < 1 || numComponents > 1000 || ((interpolation == SLERP || interpolation == SQUAD) && numComponents != 4)) {
			throw new IllegalArgumentException("bad number of components");
		}
		if (numKeyframes < 1 || numKeyframes > 1000000) {
			throw new IllegalArgumentException("bad number of keyframes");
		}
		
		// Example: LINEAR with 10 keyframes and 3 components gives 16*1*3*4 + 10*3*4 + 80 + 10*4 =
		// 192 + 120 + 80 + 40 = 432. For STEP the componentCounts entry is 0, so the first term
		// drops out.
		int size = (16 * componentCounts[interpolation - LINEAR]) * numComponents * 4 + numKeyframes * numComponents * 4 + 80 + numKeyframes * 4;
		keyframeData = new NativeResource(size);
		nInit(resource.handle, numKeyframes, numComponents, interpolation, keyframeData.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private native void nSetKeyframes(int handle, int first, int count, int[] times, int timeCount, float values[], int valueCount, int contextHandle);
	
	/**
	 * Passes count as the number of times and count * numComponents as the number of floats, so
	 * times and values must hold at least that many entries starting at index 0.
	 */
	private void storeKeyframes(int first, int count, int numComponents, int times[], float values[])
	{
		nSetKeyframes(resource.handle, first, count, times, count, values, count * numComponents, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private native void nSetKeyframe(int handle, int index, int time, float value[], int contextHandle);
	
	/**
	 * Checks run in the order null, index, length, time, so a null array throws
	 * NullPointerException even when the index is also bad. The array needs at least
	 * getComponentCount() entries, and extra entries are allowed.
	 */
	public void setKeyframe(int index, int time, float value[])
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			if (value == null) {
				throw new NullPointerException("null value");
			}
			if (index < 0 || index >= nGetNumKeyframes(resource.handle, Graphics3D.getInstance().context.nativeResource.handle)) {
				throw new IndexOutOfBoundsException("bad index");			
			}
			if (value.length < keyframeComponentCount()) {
				throw new IllegalArgumentException("bad array");
			}
			if (time < 0) {
				throw new IllegalArgumentException("bad time");
			}
			nSetKeyframe(resource.handle, index, time, value, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native void nSetValidRange(int handle, int first, int last, int contextHandle);
	
	/**
	 * Each bound is checked on its own against the keyframe count, and start and end are not
	 * compared with each other. With 5 keyframes, (3, 1) passes and (0, 5) throws.
	 */
	public void setValidRange(int start, int end)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			int keyframeCount = nGetNumKeyframes(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
			if (start < 0 || start >= keyframeCount || end < 0 || end >= keyframeCount) {
				throw new IndexOutOfBoundsException("bad range");
			} else {
				nSetValidRange(resource.handle, start, end, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	private native void nSetDuration(int handle, int duration, int contextHandle);
	
	public void setDuration(int duration)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			// Zero counts as invalid as well as negative values.
			if (duration <= 0) {
				throw new IllegalArgumentException("bad duration");				
			} else {
				nSetDuration(resource.handle, duration, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	private native int nGetDuration(int handle, int contextHandle);
	
	public int getDuration()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetDuration(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native void nSetRepeatMode(int handle, int mode, int contextHandle);
	
	public void setRepeatMode(int mode)
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			if (mode != CONSTANT && mode != LOOP) {
				throw new IllegalArgumentException("bad repeat");
			} else {
				nSetRepeatMode(resource.handle, mode, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	private native int nGetRepeatMode(int handle, int contextHandle);
	
	public int getRepeatMode()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetRepeatMode(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
		
	}
	
	/**
	 * Reads the keyframe count, component count and interpolation from the native object and
	 * builds an empty sequence of the same shape through the public constructor. copyInto then
	 * fills it.
	 */
	Object3D createCopy()
	{
		int keyframeCount = nGetNumKeyframes(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		int componentCount = keyframeComponentCount();
		int interpolation = nGetInterpolationMode(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		KeyframeSequence keyframesequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
		copyInto(keyframesequence);
		return keyframesequence;
	}
	
	private native int nGetNumKeyframes(int handle, int contextHandle);
	private native int nGetInterpolationMode(int handle, int contextHandle);
	
	void copyInto(Object3D object3d)
	{
		super.copyInto(object3d);
		KeyframeSequence keyframesequence = (KeyframeSequence)object3d;
		// After super.copyInto, the native call clones this sequence's state into the target
		// handle, which createCopy has already allocated with matching dimensions.
		nCloneInto(resource.handle, keyframesequence.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private native void nCloneInto(int handle, int targetHandle, int contextHandle);
	
	private native int nGetNumKeyframeComponents(int handle, int contextHandle);
	
	/**
	 * Returns the same native value as getComponentCount, for use inside the package.
	 */
	final int keyframeComponentCount()
	{
		return nGetNumKeyframeComponents(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	public int getComponentCount()
	{
		return nGetNumKeyframeComponents(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	public int getInterpolationType()
	{
		return nGetInterpolationMode(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
	}
	
	private native int nGetKeyframe(int handle, int index, float value[], int contextHandle);
	private native int nGetKeyframeTime(int handle, int index, int contextHandle);
	
	/**
	 * With a null array only the keyframe's time is returned. Otherwise the array must hold at
	 * least getComponentCount() floats; nGetKeyframe fills it, and its return value is passed
	 * back.
	 */
	public int getKeyframe(int index, float value[])
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			if (index < 0 || index >= nGetNumKeyframes(resource.handle, Graphics3D.getInstance().context.nativeResource.handle)) {
				throw new IndexOutOfBoundsException("bad index");				
			}
			if (value != null && value.length < nGetNumKeyframeComponents(resource.handle, Graphics3D.getInstance().context.nativeResource.handle)) {
				throw new IllegalArgumentException("bad array");				
			}
			if (value == null) {
				return nGetKeyframeTime(resource.handle, index, Graphics3D.getInstance().context.nativeResource.handle);
			} else {
				return nGetKeyframe(resource.handle, index, value, Graphics3D.getInstance().context.nativeResource.handle);
			}
		}
	}
	
	public int getKeyframeCount()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetNumKeyframes(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native int nGetValidRangeFirst(int handle, int contextHandle);
	
	public int getValidRangeFirst()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetValidRangeFirst(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	private native int nGetValidRangeLast(int handle, int contextHandle);
	
	public int getValidRangeLast()
	{
		synchronized (graphics3DClass != null ? graphics3DClass : (graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
			return nGetValidRangeLast(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
		}
	}
	
	/**
	 * Reads in stream order: interpolation, repeat mode and encoding as unsigned bytes, then
	 * duration, range first, range last, component count and keyframe count as ints. allocate must
	 * run before the setters because they act on the native object that nInit creates. Bad values
	 * from the stream surface as IllegalArgumentException or IndexOutOfBoundsException from
	 * allocate or the setters, not as IOException.
	 */
	KeyframeSequence(SectionInputStream sectioninputstream, Loader loader) throws IOException
	{
		super(sectioninputstream, loader, 56);
		int interpolation = sectioninputstream.readUnsignedByte();
		int repeatMode = sectioninputstream.readUnsignedByte();
		int encoding = sectioninputstream.readUnsignedByte();
		if (encoding < 0 || encoding > 2) {
			throw new IOException("bad encoding");
		}
		int duration = sectioninputstream.readInt();
		int rangeFirst = sectioninputstream.readInt();
		int rangeLast = sectioninputstream.readInt();
		int numComponents = sectioninputstream.readInt();
		int keyframeCount = sectioninputstream.readInt();
		allocate(keyframeCount, numComponents, interpolation);
		setRepeatMode(repeatMode);
		setValidRange(rangeFirst, rangeLast);
		setDuration(duration);
		// Buffers for a single batch of at most eight keyframes, reused for every batch; values
		// holds eight rows of numComponents floats.
		int times[] = new int[8];
		float values[] = new float[8 * numComponents];
		float bias[] = new float[numComponents];
		float scales[] = new float[numComponents];
		
		// quantized encodings (bytes or shorts) carry a per-component bias and scale
		if (encoding == 1 || encoding == 2)
		{
			for (int c = 0; c < numComponents; c++)
				bias[c] = sectioninputstream.readFloat();
			
			// unit is 1/255 for bytes and 1/65536 for shorts. Folding it into each scale here
			// leaves one multiply-add per value later.
			float unit = encoding == 1 ? 0.003921569F : 1.5258789E-05F;
			for (int c = 0; c < numComponents; c++)
				scales[c] = unit * sectioninputstream.readFloat();
		}
		// Example: 20 keyframes are stored in batches starting at 0, 8 and 16 with counts 8, 8 and
		// 4.
		for (int first = 0; first < keyframeCount; first += 8)
		{
			int count = keyframeCount - first;
			if (count > 8)
				count = 8;
			if (encoding == 0) {
				sectioninputstream.readIntAndFloats(count, numComponents, times, values);
			} else {
				if (encoding == 1)
					sectioninputstream.readIntAndBytes(count, numComponents, times, values);
				else
					sectioninputstream.readIntAndShorts(count, numComponents, times, values);
				// Each raw value in row r, column c becomes raw * scales[c] + bias[c]. For
				// example, byte 255 with a stream scale of 2.0 and a bias of 1.0 gives 255 *
				// (2.0/255) + 1.0 = 3.0.
				for (int row = 0; row < count; row++)
				{
					for (int col = 0; col < numComponents; col++)
						values[row * numComponents + col] = values[row * numComponents + col] * scales[col] + bias[col];
				}
				
			}

			// Only the first count rows are stored, so leftover rows from an earlier, fuller batch
			// are ignored.
			storeKeyframes(first, count, numComponents, times, values);
		}
		
	}
	
	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the lock
	 * expressions need no exception handling.
	 */
	static Class classForName(String classname)
	{
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
	
	/**
	 * Indexed by interpolation - LINEAR; the entry feeds the first term of the buffer size in
	 * allocate.
	 */
	private static final int componentCounts[] = {
        1, 1, 3, 4, 0
    };
	/**
	 * Cached lock object; it stays null until the first synchronized block fills it.
	 */
	static Class graphics3DClass;
}
