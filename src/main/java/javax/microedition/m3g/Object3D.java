package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for all M3G objects that can be read from .m3g 
 * files. Defines the methods for user ID, user parameters,
 * animation tracks, loading, and duplication.
 */
public abstract class Object3D {
    NativeResource resource;
    /** 
     * User object of this 3D object. May be null.
     */
    private Object userObject;
    /** 
     * User ID of this 3D object.
     */
    private int userID;
    /**
     * Animation tracks of this 3D object.
     */
    private Vector animationTracks;
    /**
     * NativeResource to hold animationTrack native pointers
     */
    private NativeResource trackArray;
    
    private native void nInit(int handle, int context);
        
   static Class graphics3DClass;
    /**
     * Constructs a new Object3D.
     */
    Object3D(int object3DSize) 
    {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            // Every M3G call takes the same lock, the Graphics3D class object, so Java-side state
            // and native calls never interleave between threads.
            resource = new NativeResource(16 + object3DSize);
            // The native block is 16 bytes of common Object3D data plus the size the subclass asks
            // for; nInit must run before any other native call on this handle.
            this.nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    /**
     * Constructs a new Object3D from the given SectionInputStream.
     *
     * @param is SectionInputStream.
     * @param loader The process that loads the file.
     */
    Object3D(SectionInputStream is, Loader loader, int object3DSize) 
            throws IOException 
    {
        // The ID is read after the native object exists, so a subclass never sees a half-built
        // native side.
        this(object3DSize);
        // The ID is assigned directly, not through setUserID().
        userID = is.readInt();        
       
        // Track IDs are references into objects the loader has already read; addAnimationTrack
        // rejects duplicates and incompatible properties here, just as for API calls.
        int keyFrameSeqCount = Loader.readArrayLength(is);
        
        for (int i = 0 ; i < keyFrameSeqCount ; ++i) {         
            AnimationTrack keyframe = (AnimationTrack) loader.getObject(is.readInt());
            addAnimationTrack(keyframe);
        }
        
        // The hashtable is only created when a parameter exists, so an object with none keeps a
        // null user object.
        int userParamCount = Loader.readArrayLength(is);
        if (userParamCount > 0) {
            userObject = new Hashtable();
        }
        for (int i=0; i < userParamCount; i++) {
            Integer id = new Integer(is.readInt());
            // IDs must be unique within one object; a repeat fails the whole load rather than
            // replacing the earlier value.
            if (((Hashtable)userObject).containsKey(id))
                throw new IOException("duplicate user parameter ID");
            else {
                int byteCount = Loader.readArrayLength(is);
                // A negative length would never run the read loop and would silently give an empty
                // value, so it is rejected here.
                if (byteCount < 0)
                    throw new IOException("invalid user parameter length");
                byte[] bytes = readUserParameter(is, byteCount);
                ((Hashtable)userObject).put(id, bytes);
            }
        }
    }

    // Reads a user parameter in chunks so that memory grows with the data actually present.
    private static byte[] readUserParameter(SectionInputStream is, int byteCount)
            throws IOException
    {
        // The buffer is capped at 4096 bytes; a 10000-byte parameter is read as 4096, 4096 and
        // 1808, so a false huge length fails on end of stream before much memory is held.
        byte[] chunk = new byte[Math.min(byteCount, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = byteCount;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            is.readBytes(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Sets the user ID of this 3D object.
     * @param userID User ID of this 3D object.
     */
    public void setUserID(int userID) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            this.userID = userID;
        }
    }

    /**
     * Returns the user ID of this 3D object, or 0 if one has not been set.
     * @return User ID of this 3D object.
     */
    public int getUserID() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return userID;
        }
    }

    /**
     * Sets the user object of this 3D object.
     * @param userObject User object of this 3D object.
     */
    public void setUserObject(Object userObject) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            this.userObject = userObject;
        }
    }

    /**
     * Returns the user object of this 3D object.
     * If the 3D object has no user object,
     * null is returned.
     *
     * @return User object of this 3D object.
     */
    public Object getUserObject() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return userObject;
        }
    }

    /**
     * Finds 3D objects with a given user ID.
     *
     * <p>If this object has an user ID that equals <code>userID</code>, a 
     * reference to this object is returned. Otherwise the objects
     * returned by <code>getReferences</code> are searched.</p>
     *
     * @param userID the 3D object that has a given user ID to search for.
     * @return A reference to the 3D object that has the given user ID,
     * or null if no 3D object found.
     *
     */
    public Object3D find(int userID) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            // A match on this object wins before any child is searched, so the first hit in
            // depth-first order is returned.
            if (this.userID == userID) {
                // This object is the one with the user ID,
                // no need to continue search.
                return this;
            }
            // This object does not have the user ID,
            // continue searching from children.
            Object3D search = null;
            // First call with null only counts; the second fills an array of exactly that size.
            int maxRef = getReferences(null);
            // If no references, then the object does not have children.
            if (maxRef > 0) {
                Object3D[] refList = new Object3D[maxRef];
                getReferences(refList);
                // Iterate the children until the object is found
                // or all children have been searched.
                for (int i = 0; 
                     i < maxRef && search == null; 
                     i++) {
                     // Check child.
                    search = refList[i].find(userID);
                }
            } 
            return search;
        }
    }
    
    // Sets a NativeResource array of animationTracks     
    private native void nSetAnimationTrackArray(int handle, int arrayhandle, int count, int context);
    // Sets animationTrack from NativeResource array of animationTracks     
    private native void nSetAnimationTrack(int handle, int index, int trackHandle, int context);

    /**
     * Adds an animation track to the track list of this 3D object.
     * If a track with the same property exists, the new track is inserted
     * before it, provided the keyframe sequences of the two tracks match.
     * If they do not match, an <code>IllegalArgumentException</code> is thrown.
     *
     * <p>This method is compatible only with certain subclass animation properties.</p>
     *
     * @param animationTrack New animation track
     * @throws NullPointerException The animation track is null.
     * @throws IllegalArgumentException A specified animation track's property is not supported, 
     * the track is already added, or the key frame sequence's property conflicts with another.
     */    
    public void addAnimationTrack(AnimationTrack animationTrack) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            if (animationTrack == null) {
                throw new NullPointerException("null AnimationTrack");
            }
            // Each subclass decides which target properties it can animate; this base class
            // accepts none.
            if (!isPropertySupported(animationTrack.getTargetProperty())) {
                throw new IllegalArgumentException("incompatible property (" + animationTrack.getTargetProperty() + ")");
            }
            int sameProp = -1;
            AnimationTrack at;
            // Tracks on the same property must share a keyframe sequence of matching size, checked
            // below.
            int  keyframes = animationTrack.getKeyframeSequence().keyframeComponentCount();
            int trackCount = getAnimationTrackCount();
            for (int i = 0; i < trackCount; i++) {
                at = (AnimationTrack)animationTracks.elementAt(i);
                // The same track instance may appear only once in the list.
                if (at == animationTrack) {
                    throw new IllegalArgumentException("AnimationTrack already added");
                }
                if (at.getTargetProperty() == animationTrack.getTargetProperty()) {
                    sameProp = i;
                    if (at.getKeyframeSequence().keyframeComponentCount() != keyframes) {
                        throw new IllegalArgumentException("property conflict");
                    }
                }
            }
            // Make temporary native resource for native addAnimationTrack
            trackArray = new NativeResource((1+trackCount)*4);
            
            if (animationTracks == null) {
                animationTracks = new Vector();
            }
            
            // A track with a property already present goes before the last such track; otherwise
            // it is appended at the end.
            animationTracks.insertElementAt(animationTrack,
                    (sameProp == -1 ? trackCount : sameProp));
            
        
            // The native side keeps its own copy of the track list, so it is rebuilt after every
            // change.
            updateNativeTracks();
            
        }
    }
    
    /* 
       Marshall AnimationTracks from java vector to NativeResource
       for native storage 
    */     
    private void updateNativeTracks() {           
        int trackCount = getAnimationTrackCount();
        AnimationTrack at;
        // The array is handed over first, then each slot is filled by index in the same order as
        // the Vector.
        nSetAnimationTrackArray(resource.handle, trackArray.handle, trackCount, Graphics3D.getInstance().context.nativeResource.handle);            
        for (int i = 0; i < trackCount; i++) {
            at = (AnimationTrack)animationTracks.elementAt(i);                
            nSetAnimationTrack(resource.handle, i, at.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
            
    }

    /**
     * Returns an animation track from the track list of this 3D object.
     * @param index track list index.
     * @return Animation track.
     * @throws IndexOutOfBoundsException Invalid track index.
     */    
    public AnimationTrack getAnimationTrack(int index) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            if (animationTracks == null || index < 0 || index >= animationTracks.size()) {
                throw new IndexOutOfBoundsException("bad index");
            }
            return (AnimationTrack) animationTracks.elementAt(index);
        }
    }
    
    /**
     * Removes an animation track from the track list of
     * this 3D object. A null track is ignored.
     *
     * @param animationTrack Animation track to remove.
     */    
    public void removeAnimationTrack(AnimationTrack animationTrack) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            if (animationTrack == null) {
                return;
            }
            
            if (animationTracks != null) {
                // Native state is rebuilt only when a track was really removed, so removing an
                // unknown track costs nothing.
                if (animationTracks.removeElement(animationTrack)) {
                    updateNativeTracks();
                }
            }
        }
    }

    /**
     * Returns the number of animation tracks in the track list of this 3D object.
     * @return Number of animation tracks.
     */    
    public int getAnimationTrackCount() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return animationTracks == null ? 0 : animationTracks.size();
        }
    }

    private native int nAnimate(int handle, int time, int context);
    /**
     * Updates this 3D object's properties from the animation tracks
     * in its track list at the specified time.
     * 
     * @param time for sampling the animation.
     * @return The result of the native animation call.
     */    
    public final int animate(int time) { 
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            int result = nAnimate(resource.handle, time, Graphics3D.getInstance().context.nativeResource.handle); 
            // Turns any error the native animate call recorded (for example a sequence with no
            // duration) into an exception.
            Graphics3D.getInstance().context.checkError();             
            return result;
        }
    }

    /**
     * Returns a copy of this object, or null in this base class.
     * Subclasses override this method to create the actual copy.
     *
     * @return A copy of this object.
     */
    Object3D createCopy() { 
        // Subclasses that cannot be copied keep this, so duplicate() returns null for them.
        return null; 
    }

    /**
     * Returns a new Object3D instance that is a copy of this instance.
     *
     * @return New Object3D instance that is a copy of this instance, or 
     * <code>null</code> if this instance cannot be duplicated.
     */
    public final Object3D duplicate() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return createCopy();
        }
    }
    
    // Shared by all duplicators
    void copyInto(Object3D other) { 
        other.userObject = userObject;
        other.userID = userID;
        int trackCount = getAnimationTrackCount();
        for (int i = 0; i < trackCount; i++) {
            // Tracks are shared with the copy, not cloned; going through addAnimationTrack also
            // fills the copy's native track array.
            other.addAnimationTrack((AnimationTrack)animationTracks.elementAt(i));
        }
        // Runs after the copy's own Java fields are set, so the native copy is applied last.
        nCloneInto(resource.handle, other.resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nCloneInto(int handle, int other, int context);
    /**
     * Returns the list of object references this 3D object has.
     * This method is used with <code>find</code> to search the whole
     * object tree.
     * If <code>references</code> is null,
     * only the number of references is returned.
     *
     * @param references List of object references. 
     *
     * @return The number of references.
     */
    public int getReferences(Object3D[] references) 
    {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            int refcount = 0;

            // Animation tracks as references
            int trackCount = getAnimationTrackCount();
            for (int i = 0; i < trackCount; i++) {
                // Null entries are skipped and do not count toward the total.
                refcount =
                    appendReference(references,
                                    refcount,
                                    (Object3D)animationTracks.elementAt(i));
            }
            return refcount;
        }
    } 
    static final int appendReference(Object3D[] references, 
                                     int refcount, Object3D ref) 
    {
        if (ref == null) {
            return refcount;
        }
        if (references != null)
        {
            // A caller array shorter than the count throws instead of writing only part of it.
            if (refcount >= references.length) {
                throw new IllegalArgumentException("too small array");
            }
            references[refcount] = ref;
        }
        return refcount+1;
    }

    /**
     * Sets a flag value in native side. Used by subclasses.
     */
    final void setFlag(int flag, boolean value) 
    {
        nSetFlag(resource.handle, flag, value, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native void nSetFlag(int handle, int flag, boolean value, int context);
    /**
     * Gets a flag value from native side. Used by subclasses.
     */
    final boolean getFlag(int flag) 
    {
        return nGetFlag(resource.handle, flag, Graphics3D.getInstance().context.nativeResource.handle);
    }

    private native boolean nGetFlag(int handle, int flag, int context);

    // Whether the given animation target property is supported; none in this base class.
    boolean isPropertySupported(int property) {
        // Returning false makes addAnimationTrack throw for every property unless a subclass
        // overrides this.
        return false;
    }    

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
