package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PNG loader (the png parsing and decoding logic is in the native side)
 */
class PNGLoader {
    /* PNG file signature */
    private static final byte[] a = {-119, 80, 78, 71, 13, 10, 26, 10};
    /* IDAT chunk type */
    private static final byte[] i = {73, 68, 65, 84};
    /* tRNS chunk type */
    private static final byte[] k = {116, 82, 78, 83};
    private int d = 0, l = 0;    
    private boolean m = false;
    private int b, f, e, g;
    private int n;
    /* Whether the PNG data has been successfully read */
    private boolean j = false;
    /* Stores the result of the decoding */
    ByteArrayOutputStream h;
    
    NativeResource c; 
    private native void nInit(int handle, int options, int status, int device);
       
    /**
     * Creates a new PNGLoader.
     */
    public PNGLoader(int options) throws IOException {

        c = new NativeResource(52);
        n = 2;
        b = 0;
        e = 0;
                
        // The status passed in starts as 2, the value n keeps between calls.
        nInit(c.handle, options, n, Graphics3D.getInstance().context.nativeResource.handle);   
        Graphics3D.getInstance().context.checkError();

    }
    
    private native int nProcessData(int handle, byte[] pngData, int bytes, int device);
    private native void nGetPNGinfo(int handle,int[] pngInfo, int device);
    private native int nGetPNGrow(int handle, byte[] rowData, int device);
    private native boolean nPNGEndRead(int handle, byte[] rowData, int device);

    public void a(InputStream inputStream) throws IOException {
        int totalcount = 0;
        int rowcount = 0, nofrows = 0, bytesRead = 0;
        boolean interlacedpass = false;
        byte[] rowData = null;
        
        int mark[] = new int[6];
        int status = n;
        int pngOptions = 0;
        int device = Graphics3D.getInstance().context.nativeResource.handle;
        
        m = false;
        byte[] pngData = new byte[8192];

        h = new ByteArrayOutputStream();
        
        
        bytesRead = inputStream.read(pngData, 0,8192);
        
        
        // Loops until the error bit (0x1) or the 0x10 bit is set and input remains; while bit 0x8
        // is set it goes on even after end of stream, so rows still buffered natively are drained.
        while (((status & 0x0001) == 0)&&((status & 0x0010)==0)&&(bytesRead != -1) || ((status & 0x000008) != 0)) {
            
            status = nProcessData(c.handle, pngData, bytesRead, device);
            
            if((status & 0x0001) != 0)
                break;
            {
                // The header arrives once; bit 0x4 means it is ready, and m keeps it from being
                // read again.
                if ((m == false) && ((status & 0x000004) != 0)) {
 
                
                nGetPNGinfo(c.handle, mark, device);                
                
                d = mark[2];
                l = mark[3];
                b = mark[0];
                f = mark[1];
                e = mark[4];
                g = mark[5];
                // A pass count above 1 means interlaced; its rows are not taken here but only
                // after reading ends, through nPNGEndRead.
                if (g > 1)
                interlacedpass = true;
                m = true;
                
                // One row buffer of mark[4] bytes is reused for every row written out.
                rowData = new byte[e];
                
                }
                if (((status & 0x000008) != 0) && (interlacedpass == false)) {
                    rowcount = 1;
                    while(rowcount > 0)
                    {
                        rowcount = nGetPNGrow(c.handle, rowData, device);
                        if(rowData != null)
                        {
                            h.write(rowData, 0, e);
                            nofrows++;
                        }
                    }
                }
 
                
                bytesRead = inputStream.read(pngData, 0, 8192);
            }
            
        }
        
        if (((status & 0x0001) != 0)) {
            
            h.close();
            if((status & 0x000100) != 0)
                throw new OutOfMemoryError("PNG libpng out of memory");
            if((status & 0x000040) != 0)
                throw new IllegalArgumentException("PNG File Format not according to standard");
            if((status & 0x000080) != 0)
                throw new IllegalArgumentException("PNG Header wrong Info or wrong Format");
            else
                throw new IllegalStateException("PNG read failed");  
        }
        
        // Collects the rows left once input ends, including every row of an interlaced image.
        while (!nPNGEndRead(c.handle, rowData, device)) {
            if(rowData != null)
            {
                h.write(rowData, 0, e);
                nofrows++;
            }
         }
        
        // The image is accepted only when the rows collected equal the header height; a zero or
        // missing height also counts as too short.
        if (l <= 0 || nofrows != l) {
            h.close();
            throw new IOException("PNG file too short");
        }

        // Set last, so a() returns data only after a complete, checked read.
        j = true;
        

    }    
  
    


    /**
     * Returns the color type of the image, or -1 if the header has not been read.
     */
    public int d() {
        if(m)
            return f;
        else
            return -1;
    }

    /**
     * Returns the decoded image rows, or null if the image has not been
     * read completely.
     */
    public byte[] a() {
        if (!j || h == null) {
            return null;
        }
        return h.toByteArray();
    }
    
    public int b () {
        return d;
    }
    public int c () {
        return l;
    }


}
