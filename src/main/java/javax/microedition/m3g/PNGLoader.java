package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PNG loader (the png parsing and decoding logic is in the native side)
 */
class PNGLoader {
    /* PNG file signature */
    private static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    /* IDAT chunk type */
    private static final byte[] idatType = {73, 68, 65, 84};
    /* tRNS chunk type */
    private static final byte[] trnsType = {116, 82, 78, 83};
    private int width = 0, height = 0;    
    private boolean headerRead = false;
    private int bitDepth, colorType, rowBytes, passes;
    private int startStatus;
    /* Whether the PNG data has been successfully read */
    private boolean complete = false;
    /* Stores the result of the decoding */
    ByteArrayOutputStream rows;
    
    NativeResource resource; 
    private native void nInit(int handle, int options, int status, int context);
       
    /**
     * Creates a new PNGLoader.
     */
    public PNGLoader(int options) throws IOException {

        resource = new NativeResource(52);
        startStatus = 2;
        bitDepth = 0;
        rowBytes = 0;
                
        // The status passed in starts as 2, the value startStatus keeps between calls.
        nInit(resource.handle, options, startStatus, Graphics3D.getInstance().context.nativeResource.handle);   
        Graphics3D.getInstance().context.checkError();

    }
    
    private native int nProcessData(int handle, byte[] pngData, int bytes, int context);
    private native void nGetPNGinfo(int handle,int[] pngInfo, int context);
    private native int nGetPNGrow(int handle, byte[] rowData, int context);
    private native boolean nPNGEndRead(int handle, byte[] rowData, int context);

    public void read(InputStream inputStream) throws IOException {
        int totalcount = 0;
        int rowcount = 0, rowsRead = 0, bytesRead = 0;
        boolean interlacedpass = false;
        byte[] rowData = null;
        
        int info[] = new int[6];
        int status = startStatus;
        int pngOptions = 0;
        int context = Graphics3D.getInstance().context.nativeResource.handle;
        
        headerRead = false;
        byte[] pngData = new byte[8192];

        rows = new ByteArrayOutputStream();
        
        
        bytesRead = inputStream.read(pngData, 0,8192);
        
        
        // Loops until the error bit (0x1) or the 0x10 bit is set and input remains; while bit 0x8
        // is set it goes on even after end of stream, so rows still buffered natively are drained.
        while (((status & 0x0001) == 0)&&((status & 0x0010)==0)&&(bytesRead != -1) || ((status & 0x000008) != 0)) {
            
            status = nProcessData(resource.handle, pngData, bytesRead, context);
            
            if((status & 0x0001) != 0)
                break;
            {
                // The header arrives once; bit 0x4 means it is ready, and headerRead keeps it from being
                // read again.
                if ((headerRead == false) && ((status & 0x000004) != 0)) {
 
                
                nGetPNGinfo(resource.handle, info, context);                
                
                width = info[2];
                height = info[3];
                bitDepth = info[0];
                colorType = info[1];
                rowBytes = info[4];
                passes = info[5];
                // A pass count above 1 means interlaced; its rows are not taken here but only
                // after reading ends, through nPNGEndRead.
                if (passes > 1)
                interlacedpass = true;
                headerRead = true;
                
                // One row buffer of rowBytes bytes is reused for every row written out.
                rowData = new byte[rowBytes];
                
                }
                if (((status & 0x000008) != 0) && (interlacedpass == false)) {
                    rowcount = 1;
                    while(rowcount > 0)
                    {
                        rowcount = nGetPNGrow(resource.handle, rowData, context);
                        if(rowData != null)
                        {
                            rows.write(rowData, 0, rowBytes);
                            rowsRead++;
                        }
                    }
                }
 
                
                bytesRead = inputStream.read(pngData, 0, 8192);
            }
            
        }
        
        if (((status & 0x0001) != 0)) {
            
            rows.close();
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
        while (!nPNGEndRead(resource.handle, rowData, context)) {
            if(rowData != null)
            {
                rows.write(rowData, 0, rowBytes);
                rowsRead++;
            }
         }
        
        // The image is accepted only when the rows collected equal the header height; a zero or
        // missing height also counts as too short.
        if (height <= 0 || rowsRead != height) {
            rows.close();
            throw new IOException("PNG file too short");
        }

        // Set last, so getRows() returns data only after a complete, checked read.
        complete = true;
        

    }    
  
    


    /**
     * Returns the color type of the image, or -1 if the header has not been read.
     */
    public int getColorType() {
        if(headerRead)
            return colorType;
        else
            return -1;
    }

    /**
     * Returns the decoded image rows, or null if the image has not been
     * read completely.
     */
    public byte[] getRows() {
        if (!complete || rows == null) {
            return null;
        }
        return rows.toByteArray();
    }
    
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }


}
