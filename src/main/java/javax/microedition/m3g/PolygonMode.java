package javax.microedition.m3g;

import java.io.IOException;

/**
 * Sets polygon drawing parameters.
 */
public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;
    static Class graphics3DClass;

    private native void nInit(int handle, int context);

    /**
     * Constructs a new PolygonMode.
     *
     */
    public PolygonMode() {
	// PolygonMode asks for 12 bytes of native data on top of the common Object3D block.
	super(12);
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            nInit(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    /**
     * Constructs a new PolygonMode from the given SectionInputStream.
     *
     * @param is SectionInputStream.
     * @param loader The process that loads the file.
     */
    PolygonMode(SectionInputStream is, Loader loader) 
            throws IOException 
    {
        super(is, loader, 12);
        // The subclass native init runs before the setters, which would otherwise work on
        // uninitialised state.
        this.nInit(resource.handle,Graphics3D.getInstance().context.nativeResource.handle);
        // The values read from the file go through the public setters, so a bad byte from the file
        // throws IllegalArgumentException as a bad call would.
        setCulling(is.readUnsignedByte());
        setShading(is.readUnsignedByte());        
        setWinding(is.readUnsignedByte());
        // Both flags are read in this order: two-sided lighting, local camera lighting, then
        // perspective correction.
        setTwoSidedLightingEnable(Loader.readBoolean(is));
        setLocalCameraLightingEnable(Loader.readBoolean(is));
        setPerspectiveCorrectionEnable(Loader.readBoolean(is));
    }

    private native void nSetCulling(int handle, int culling, int context);
    /**
     * Sets the culling mode.
     *
     * @param mode CULL_NONE, CULL_BACK, or CULL_FRONT
     */
    public void setCulling(int mode) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            // The range covers CULL_BACK, CULL_FRONT and CULL_NONE.
            if (mode < CULL_BACK || mode > CULL_NONE) {
                throw new IllegalArgumentException("bad culling");
            }
            nSetCulling(resource.handle, mode, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native int nGetCulling(int handle, int context);
    /**
     * Gets the culling mode.
     *
     * @return The culling mode.
     */
    public int getCulling() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) 
        {
            return nGetCulling(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nSetWinding(int handle, int winding, int context);
    /**
     * Sets triangle winding.
     *
     * @param winding WINDING_CCW or WINDING_CW
     */
    public void setWinding (int winding) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            if ((winding != WINDING_CCW) &&
                (winding != WINDING_CW)) {
                throw new IllegalArgumentException("bad winding");
            }
            nSetWinding(resource.handle, winding, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native int nGetWinding(int handle, int context);
    /**
     * Gets winding.
     *
     * @return The winding mode.
     */
    public int getWinding () {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return nGetWinding(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    private native void nSetShading(int handle, int shading, int context);
    /**
     * Sets shading mode.
     *
     * @param shading SHADE_SMOOTH or SHADE_FLAT
     */
    public void setShading(int shading) {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            if (shading != SHADE_FLAT && shading != SHADE_SMOOTH) 
                throw new IllegalArgumentException("bad shading");
            nSetShading(resource.handle, shading, Graphics3D.getInstance().context.nativeResource.handle);
        }

    }

    private native int nGetShading(int handle, int context);
    /**
     * Gets shading mode.
     *
     * @return The shading mode.
     */
    public int getShading () {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return nGetShading(resource.handle, Graphics3D.getInstance().context.nativeResource.handle);
        }
    }

    /**
     * Sets two-sided lighting.
     *
     * @param enableTwoSidedLighting True to enable two-sided lighting,
     * false to disable
     */
    public void setTwoSidedLightingEnable(boolean enableTwoSidedLighting) {
        Class class2;     
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            // The three lighting and correction options are separate bits in the shared native
            // flag word: 0x10000, 0x20000 and 0x40000.
            setFlag(0x10000, enableTwoSidedLighting);        
        }
    }

    /**
     * Returns two-sided lighting state.
     * @return True if two-sided lighting is enabled, false if disabled.
     */
    public boolean isTwoSidedLightingEnabled() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return getFlag(0x10000);
        }
    }

    /**
     * Enables or disables the local camera lighting model.
     *
     * @param enableLocalCameraLighting True to enable local camera lighting,
     * false to disable
     */
    public void setLocalCameraLightingEnable(boolean enableLocalCameraLighting){
        Class class2;        
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            setFlag(0x20000, enableLocalCameraLighting);        
        }
    }
    
    /**
     * Returns local camera lighting state.
     * @return True if camera lighting is enabled, false if disabled.
     */
    public boolean isLocalCameraLightingEnabled() {
        Class class2;        
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return getFlag(0x20000);
        }
    }

    /**
     * Enables or disables perspective correction.
     *
     * @param enablePerspectiveCorrection
     * True to enable perspective correction,
     * false to disable
     */
    public void setPerspectiveCorrectionEnable(boolean enablePerspectiveCorrection){
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            setFlag(0x40000, enablePerspectiveCorrection);
        }
    }  
    
    /**
     * Returns perspective correction state.
     * @return True if perspective correction is enabled, false if disabled.
     */
    public boolean isPerspectiveCorrectionEnabled() {
        Class class2;
        if (graphics3DClass == null) {
            class2 = classForName("javax.microedition.m3g.Graphics3D");
            graphics3DClass = class2;
        } else {
            class2 = graphics3DClass;
        }
        synchronized (class2) {
            return getFlag(0x40000);
        }
    }

    Object3D createCopy() 
    {
        // A fresh PolygonMode starts with native defaults; copyInto(mode) then copies state over it.
        PolygonMode mode = new PolygonMode();
        copyInto(mode);
        return mode;
    }

    // Used by duplicate
    void copyInto(Object3D other) {
        super.copyInto(other);
        PolygonMode mode = (PolygonMode)other;
        // Culling, winding and shading are copied through the setters; the three boolean flags are
        // not copied here.
        mode.setCulling(getCulling());
        mode.setWinding(getWinding());
        mode.setShading(getShading());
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
