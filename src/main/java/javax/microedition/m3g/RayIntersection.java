package javax.microedition.m3g;

/**
 * Stores intersection information for use with
 * picking in the M3G rendering context.
 *
 */
public class RayIntersection {
    Node intersected;
    NativeResource resource;    

    private native void nClear(int handle, int context);
        
    static Class graphics3DClass;
    /**
     * The native intersection block is 64 bytes and is cleared on creation, before any pick fills
     * it.
     */
    public RayIntersection() {
         Class class2;
         if (graphics3DClass == null) {
             class2 = classForName("javax.microedition.m3g.Graphics3D");
             graphics3DClass = class2;
         } else {
             class2 = graphics3DClass;
         }
         synchronized (class2) 
         {
             resource = new NativeResource(64);
             nClear(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    /**
     * Returns the node that was intersected.
     *
     * @return The intersected node, or null if none.
     *
     */
    public Node getIntersected() {
       
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {            
            // The node is kept on the Java side, not read from native data; it stays null until a
            // pick sets it.
            return intersected;
        }
    }

    private native void nGetRay(int handle, float ray[], int context);
    /**
     * Gets the picking ray. The input array is used to store the picking ray
     * and must hold at least six elements.
     *
     * @param ray Array used to store the picking ray.
     *
     * @throws NullPointerException input array is null.
     * @throws IllegalArgumentException if the input array is too small.
     *
     */
    public void getRay(float[] ray) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            if(ray == null)
                throw new NullPointerException("null array");
            // The ray is six floats, three for the origin and three for the direction.
            if(ray.length < 3+3)
                throw new IllegalArgumentException("too small array");
            nGetRay(resource.handle, ray, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native float nGetDistance(int handle, int context);
    /**
     * Gets the distance along the ray where intersection occurred.
     *
     * @return distance along the ray where the intersection occurred.
     *
     */
    public float getDistance() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            return nGetDistance(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native int nGetSubmeshIndex(int handle, int context);
    /**
     * Gets the intersected sub-mesh.
     *
     * @return The index of the intersected sub-mesh.
     *
     */
    public int getSubmeshIndex() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            return nGetSubmeshIndex(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native float nGetTexCoord(int handle, int texIndex, int texCoorMode, int context);
    /**
     * Gets the texture s coordinate corresponding to the intersection
     * point on the mesh surface.
     *
     * @param texcoordIndex Texture coordinate stream index.
     *
     * @return The texture s coordinate at given stream and the intersection
     * point.
     * @throws IndexOutOfBoundsException Invalid texture coordinate stream.
     *
     */
    public float getTextureS(int texcoordIndex) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            // The valid range is the texture coordinate count held by Graphics3D, so an index that
            // passes here may still have no data for a given mesh.
            if (texcoordIndex < 0 || texcoordIndex >= Graphics3D.getInstance().numTextureUnits) {
                throw new IndexOutOfBoundsException("bad index");
            }
            // The third argument picks the component: 0 gives s, 1 gives t.
            return nGetTexCoord(resource.handle, texcoordIndex, 0, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    /**
     * Gets the texture t coordinate corresponding to the intersection
     * point on the mesh surface.
     *
     * @param texcoordIndex Texture coordinate stream index.
     *
     * @return The texture t coordinate at given stream and the intersection
     * point.
     * @throws IndexOutOfBoundsException Invalid texture coordinate stream.
     *
     */
    public float getTextureT(int texcoordIndex) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            if (texcoordIndex < 0 || texcoordIndex >= Graphics3D.getInstance().numTextureUnits) {
                throw new IndexOutOfBoundsException("bad index");
            }
            return nGetTexCoord(resource.handle, texcoordIndex, 1, Graphics3D.getInstance().context.nativeResource.handle);
        }

    }

    private native float nGetNormalCoord(int handle, int normalCoord, int context);
    /**
     * Gets the x component of the normal vector at the intersection point.
     *
     * @return The normal vector x component.
     *
     * @see #getNormalY
     * @see #getNormalZ
     */
    public float getNormalX() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            // The index picks the normal component: 0, 1 and 2 give x, y and z.
            return nGetNormalCoord(resource.handle, 0, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }
    /**
     * Gets the y component of the normal vector at the intersection point.
     *
     * @return The normal vector y component.
     *
     * @see #getNormalX
     * @see #getNormalZ
     */
    public float getNormalY() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            return nGetNormalCoord(resource.handle, 1, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }
    /**
     * Gets the z component of the normal vector at the intersection point.
     *
     * @return The normal vector z component.
     *
     * @see #getNormalX
     * @see #getNormalY
     */
    public float getNormalZ() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            return nGetNormalCoord(resource.handle, 2, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }
        
    /**
     * Converts string to class.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
	    } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	    }
    }
}
