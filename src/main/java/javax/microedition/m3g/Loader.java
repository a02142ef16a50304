/*
 * Loads M3G scene files or PNG images, from a URI or a byte array, into arrays of Object3D. load
 * resolves the URI against the stack of files being loaded, opens it, and detects the format by
 * its signature. PNG data goes to ResourceLoader.readPng. M3G data goes to loadSections, which
 * reads the header, then the external references (loading each one recursively through load), then
 * the object sections. Object constructors resolve references by index through getObject, which
 * counts each use. Objects no other object used are returned as roots. The static URI stack and
 * UTF-8 buffer are shared, and both load methods hold the Graphics3D class lock while using them.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class Loader {
   /**
    * Twelve-byte M3G signature that detectFormat matches byte by byte; the header's total file
    * size also counts these bytes, which is why loadSections subtracts this length.
    */
   private static final byte[] m3gSignature = { -85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10 };
   /**
    * Eight-byte PNG signature; its length is passed to ResourceLoader.readPng because detectFormat
    * has already consumed those bytes from the stream.
    */
   private static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
   private static final byte[] idatType = new byte[]{73, 68, 65, 84};
   private static final byte[] trnsType = new byte[]{116, 82, 78, 83};
   /**
    * URIs of the files being loaded, innermost on top; resolveUri reads the top as the base,
    * load(String) searches it for cycles, and a null entry marks a byte-array load.
    */
   private static final Stack baseUriStack = new Stack();
   /**
    * Scratch buffer for readUtf8String, reached only through the load methods, which hold the
    * Graphics3D class lock, so concurrent loads do not interleave in it.
    */
   private static final StringBuffer utf8Buffer = new StringBuffer();
   private int versionMajor;
   private int versionMinor;
   private boolean hasExternalReferences;
   private int totalFileSize;
   private int approxContentSize;
   private String authoringField = "";
   /**
    * Object table indexed by the file's reference numbers: slot 0 is null, slot 1 becomes this
    * Loader after the header, and external references and section objects follow from slot 2 in
    * file order.
    */
   private final Vector objects = new Vector();
   /**
    * Parallel to objects; each entry counts how often getObject handed out that slot, and slots
    * still at zero after loading are the roots returned to the caller.
    */
   private final Vector referenceCounts;
   /**
    * Cached Class objects let every synchronized block lock the same Graphics3D monitor and let
    * getResourceAsStream run on Loader without a repeated lookup.
    */
   static Class graphics3DClass;
   static Class loaderClass;

   /**
    * Seeds both tables with the entry at index 0 so that file reference 0 maps to no object.
    */
   private Loader() {
      this.objects.addElement(null);
      this.referenceCounts = new Vector();
      this.referenceCounts.addElement(new Integer(0));
   }

   /**
    * A URI containing a scheme separator or starting with a slash counts as absolute; anything
    * else is resolved relative to the base URI.
    */
   private static boolean isAbsoluteUri(String uri) {
      if(uri.indexOf(":/") > -1) {
         return true;
      } else if(uri.startsWith("/")) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Normalises backslashes, then resolves a relative URI against the directory part of the top
    * base URI: base /res/scene.m3g and tex.png give /res/tex.png. The normalised URI is returned
    * unchanged if the stack is empty, the base is null, the URI is absolute or the base contains
    * no slash.
    */
   private static String resolveUri(String uri) {
      uri = uri.replace('\\', '/');
      if(baseUriStack.empty()) {
         return uri;
      } else {
         String baseUri = (String)baseUriStack.peek();
         if(baseUri == null) {
            return uri;
         } else if(isAbsoluteUri(uri)) {
            return uri;
         } else {
            int lastSlash = baseUri.lastIndexOf('/');
            return lastSlash >= 0?baseUri.substring(0, lastSlash + 1).concat(uri):uri;
         }
      }
   }

   /**
    * Wraps a read failure in an IOException carrying the original message.
    */
   private static Object3D[] loadPng(InputStream stream) throws IOException {
      try {
         return new Object3D[]{ResourceLoader.readPng(stream, pngSignature.length)};
      } catch (IOException e) {
         throw new IOException("PNG read failed(" + e.getMessage() + ")");
      }
   }

   private static boolean isUrl(String uri) {
      return uri == null?false:uri.indexOf("://") > -1;
   }

   /**
    * Reads one byte at a time and tracks both signatures in parallel, stopping once either is
    * fully matched or both lengths are passed. Returns 1 for M3G, 2 for PNG, and -1 for neither or
    * for a stream that ends first. An M3G file fails the PNG match on its first byte, so the loop
    * runs to position 12 and returns 1. The stream is left just past the consumed signature.
    */
   private static int detectFormat(InputStream stream) throws IOException {
      int position = 0;
      boolean matchesJsr184 = true;
      boolean matchesPng = true;

      int value;
      while((value = stream.read()) != -1) {
         if(position < m3gSignature.length && m3gSignature[position] != (byte)value) {
            matchesJsr184 = false;
         }

         if(position < pngSignature.length && pngSignature[position] != (byte)value) {
            matchesPng = false;
         }

         ++position;
         if(position >= m3gSignature.length && matchesJsr184 || position >= pngSignature.length && matchesPng || position >= m3gSignature.length && position >= pngSignature.length) {
            break;
         }
      }

      return value == -1?-1:(matchesJsr184?1:(matchesPng?2:-1));
   }

   /**
    * Holds the Graphics3D class lock for the whole load, including nested loads of external
    * references, which re-enter the same monitor on the same thread.
    */
   public static Object3D[] load(String uri) throws IOException {
      synchronized(graphics3DClass != null?graphics3DClass:(graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
         InputStream stream = null;
         if(uri == null) {
            throw new NullPointerException("null URI string");
         } else if(uri.length() == 0) {
            throw new IOException("empty URI string");
         } else {
            uri = resolveUri(uri);
            // The resolved URI is already on the stack when a file directly or indirectly
            // references itself, and loading it again would recurse without end.
            if(baseUriStack.search(uri) > -1) {
               throw new IOException("cyclic external reference");
            } else {
               byte expectedFormat = -1;

               Object3D[] result;
               try {
                  // Pushed before opening so that relative external references inside this file
                  // resolve against it; the finally block pops it on every exit path.
                  baseUriStack.push(uri);
                  // A class-path resource is tried first; ResourceLoader.openStream is the
                  // fallback, and only that fallback supplies a content type.
                  stream = (loaderClass != null?loaderClass:(loaderClass = classForName("javax.microedition.m3g.Loader"))).getResourceAsStream(uri);
                  if(stream == null) {
                     StringBuffer contentType = new StringBuffer();
                     stream = ResourceLoader.openStream(uri, contentType);
                     if(contentType.length() > 0) {
                        String mimeType = contentType.toString().toLowerCase();
                        if(mimeType.equals("application/m3g")) {
                           expectedFormat = 1;
                        } else if(mimeType.equals("image/png") || mimeType.equals("image/x-png")) {
                           expectedFormat = 2;
                        }
                     }
                  }

                  if(stream == null) {
                     throw new IOException("cannot open: " + uri);
                  }

                  int format = detectFormat(stream);
                  // A recognised MIME type must agree with the detected signature; with no content
                  // type, or an unrecognised one, detection alone decides.
                  if(expectedFormat != format && expectedFormat != -1) {
                     throw new IOException("bad format");
                  }

                  switch(format) {
                  case 1:
                     result = (new Loader()).loadSections(stream);
                     break;
                  case 2:
                     result = loadPng(stream);
                     break;
                  default:
                     throw new IOException("bad format");
                  }
               } finally {
                  if(stream != null) {
                     stream.close();
                  }

                  baseUriStack.pop();
               }

               return result;
            }
         }
      }
   }

   /**
    * The offset must lie inside the array. A null base URI is pushed, so readExternalReferences
    * accepts only full URLs here and rejects relative ones.
    */
   public static Object3D[] load(byte[] data, int offset) throws IOException {
      synchronized(graphics3DClass != null?graphics3DClass:(graphics3DClass = classForName("javax.microedition.m3g.Graphics3D"))) {
         if(data == null) {
            throw new NullPointerException("null array");
         } else if(data.length <= 0) {
            throw new IOException("empty data");
         } else if(offset >= 0 && offset < data.length) {
            baseUriStack.push(null);

            Object3D[] result;
            try {
               ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, data.length - offset);
               int format = detectFormat(stream);
               switch(format) {
               case 1:
                  result = (new Loader()).loadSections(stream);
                  break;
               case 2:
                  result = loadPng(stream);
                  break;
               default:
                  throw new IOException("bad format");
               }
            } finally {
               baseUriStack.pop();
            }

            return result;
         } else {
            throw new IndexOutOfBoundsException("bad offset");
         }
      }
   }

   /**
    * Reads the mandatory header section, then the external-reference section if the header
    * announced one, then every further section as object data. EOF anywhere becomes an
    * IOException, and the section stream is closed on every path.
    */
   private Object3D[] loadSections(InputStream input) throws IOException {
      SectionInputStream sectionStream = null;

      try {
         sectionStream = new SectionInputStream(input);
         if(!sectionStream.nextSection(true)) {
            throw new IOException("header section missing");
         } else {
            this.readHeader(sectionStream);
            // The header's total file size includes the signature that detectFormat already
            // consumed, so the size left to read is that total minus the signature length.
            sectionStream.setFileSize(this.totalFileSize - m3gSignature.length);
            if(this.hasExternalReferences) {
               if(!sectionStream.nextSection(false)) {
                  throw new IOException("indicated external references missing");
               }

               this.readExternalReferences(sectionStream);
            }

            while(sectionStream.nextSection(false)) {
               this.readObjects(sectionStream);
            }

            // Root objects are those that no other loaded object references
            Vector roots = new Vector();
            int count = this.objects.size();

            int index;
            // Starts at 2 to skip the null slot and the header slot. If object 3's data references
            // object 2 through getObject, slot 2's count becomes 1 and only object 3 is returned.
            for(index = 2; index < count; ++index) {
               if(((Integer)this.referenceCounts.elementAt(index)).intValue() == 0) {
                  roots.addElement(this.objects.elementAt(index));
               }
            }

            count = roots.size();
            Object3D[] result = new Object3D[count];

            for(index = 0; index < count; ++index) {
               result[index] = (Object3D)roots.elementAt(index);
            }

            return result;
         }
      } catch (EOFException e) {
         throw new IOException("unexpected end of file");
      } finally {
         if(sectionStream != null) {
            sectionStream.close();
         }

      }
   }

   /**
    * Decodes a zero-terminated UTF-8 string of one-, two- and three-byte sequences into the shared
    * buffer. length is the declared byte count including the terminator, so A followed by zero
    * needs length 2. Lead 0xC3 with next byte 0xA9 gives (3 << 6) | 41 = 233. Continuation bytes
    * must match 10xxxxxx, or the string is rejected.
    */
   private String readUtf8String(SectionInputStream stream, int length) throws IOException {
      utf8Buffer.setLength(0);
      int bytesRead = 0;

      do {
         int lead = stream.readUnsignedByte();
         ++bytesRead;
         if(lead != 0) {
            if(lead < 128) {
               utf8Buffer.append((char)lead);
            } else {
               if((lead & 224) == 192) {
                  int next = stream.readUnsignedByte();
                  ++bytesRead;
                  if((next & 192) != 128) {
                     throw new IOException("bad UTF-8 string");
                  }

                  utf8Buffer.append((char)((lead & 31) << 6 | next & 63));
                  continue;
               }

               if((lead & 240) == 224) {
                  int second = stream.readUnsignedByte();
                  int third = stream.readUnsignedByte();
                  bytesRead += 2;
                  if((second & 192) != 128 || (third & 192) != 128) {
                     throw new IOException("bad UTF-8 string");
                  }

                  utf8Buffer.append((char)((lead & 15) << 12 | (second & 63) << 6 | third & 63));
               }
            }
         }

         // The terminator ends the string, and the running byte count must equal the declared
         // length exactly.
         if(lead == 0) {
            if(bytesRead != length) {
               throw new IOException("UTF-8 string too long/short");
            }

            return utf8Buffer.toString();
         }
      } while(true);
   }

   private void addObject(Object3D object) {
      this.objects.addElement(object);
      this.referenceCounts.addElement(new Integer(0));
   }

   /**
    * The header object must be type 0 and version 1.0. Its length covers two version bytes, one
    * boolean and two ints, 11 bytes in all, and the rest is the authoring string: a header length
    * of 20 leaves 9 bytes for it, terminator included.
    */
   private void readHeader(SectionInputStream stream) throws IOException {
      if(stream.read() != 0) {
         throw new IOException("header object missing");
      } else {
         int headerLength = stream.readInt();
         if(headerLength < 0) {
            throw new IOException("bad header length");
         } else {
            this.versionMajor = stream.read();
            this.versionMinor = stream.read();
            if(this.versionMajor == 1 && this.versionMinor == 0) {
               this.hasExternalReferences = readBoolean(stream);
               this.totalFileSize = stream.readInt();
               if(this.totalFileSize < 0) {
                  throw new IOException("negative total file size");
               } else {
                  this.approxContentSize = stream.readInt();
                  if(this.approxContentSize < 0) {
                     throw new IOException("negative approx. content size");
                  } else {
                     this.authoringField = this.readUtf8String(stream, headerLength - 11);
                     // Takes index 1, so later references count from 2, matching the checks in
                     // getObject and loadSections.
                     this.objects.addElement(this);
                     this.referenceCounts.addElement(new Integer(0));
                  }
               }
            } else {
               throw new IOException("bad version number");
            }
         }
      }
   }

   /**
    * Reads type-255 entries until the section ends. Each URI is loaded recursively through load,
    * and only the first root of that file becomes the next table entry. An entry of length zero
    * takes no slot.
    */
   private void readExternalReferences(SectionInputStream stream) throws IOException {
      int objectType;
      do {
         objectType = stream.read();
         if(objectType == 255) {
            int length = stream.readInt();
            if(length < 0) {
               throw new IOException("negative object length");
            }

            if(length > 0) {
               String uri = this.readUtf8String(stream, length);
               // When the top base URI is null, as in a byte-array load, only URIs containing ://
               // pass, since there is nothing to resolve a relative one against.
               if(uri == null || uri.length() == 0 || baseUriStack.peek() == null && !isUrl(uri)) {
                  throw new IOException("bad external reference" + uri);
               }

               // Re-enters load(String), which resolves this URI, pushes it and checks it against
               // the stack for cycles.
               Object3D[] loaded = load(uri);
               if(loaded.length < 1) {
                  throw new IOException("referenced file is empty");
               }

               this.addObject(loaded[0]);
            }
         } else if(objectType != -1) {
            throw new IOException("bad object type in external references");
         }
      } while(objectType != -1);

   }

   /**
    * Reads the objects of one section until it ends. The type byte selects the class whose
    * constructor parses the body and resolves references through getObject. addObject then appends
    * the object as the next index. Runtime exceptions from those constructors are rethrown as
    * IOException.
    */
   private void readObjects(SectionInputStream stream) throws IOException {
      try {
         int objectType;
         do {
            long objectLength = 0L;
            int startLeft = 0;
            objectType = stream.read();
            if(objectType != -1) {
               objectLength = stream.readInt();
               // Uncompressed bytes left before the body, compared afterwards against the declared
               // length.
               startLeft = stream.getUncompressedLeft();
            }

            switch(objectType) {
            case -1:
               break;
            case 1:
               this.addObject(new AnimationController(stream, this));
               break;
            case 2:
               this.addObject(new AnimationTrack(stream, this));
               break;
            case 3:
               this.addObject(new Appearance(stream, this));
               break;
            case 4:
               this.addObject(new Background(stream, this));
               break;
            case 5:
            	this.addObject(new Camera(stream, this));
               break;
            case 6:
            	this.addObject(new CompositingMode(stream, this));
               break;
            case 7:
            	this.addObject(new Fog(stream, this));
               break;
            case 8:
            	this.addObject(new PolygonMode(stream, this));
               break;
            case 9:
            	this.addObject(new Group(stream, this, 0));
               break;
            case 10:
            	this.addObject(new Image2D(stream, this));
               break;
            case 11:
            	this.addObject(new TriangleStripArray(stream, this));
               break;
            case 12:
            	this.addObject(new Light(stream, this));
               break;
            case 13:
            	this.addObject(new Material(stream, this));
               break;
            case 14:
            	this.addObject(new Mesh(stream, this, 0));
               break;
            case 15:
            	this.addObject(new MorphingMesh(stream, this));
               break;
            case 16:
            	this.addObject(new SkinnedMesh(stream, this));
               break;
            case 17:
            	this.addObject(new Texture2D(stream, this));
               break;
            case 18:
            	this.addObject(new Sprite3D(stream, this));
               break;
            case 19:
            	this.addObject(new KeyframeSequence(stream, this));
               break;
            case 20:
            	this.addObject(new VertexArray(stream, this));
               break;
            case 21:
            	this.addObject(new VertexBuffer(stream, this));
               break;
            case 22:
            	this.addObject(new World(stream, this));
               break;
            case 255:
               throw new IOException("external reference in data section");
            default:
               throw new IOException("unknown object type");
            }

            // The constructor must consume exactly the declared length: with 100 bytes left before
            // and 60 after, objectLength must be 40.
            if(objectType != -1 && startLeft - stream.getUncompressedLeft() != objectLength) {
               throw new IOException("wrong object length");
            }
         } while(objectType != -1);

      } catch (ClassCastException e) {
         throw new IOException("object of wrong type referenced");
      } catch (IllegalArgumentException e) {
         throw new IOException("bad value read (" + e.getMessage() + ")");
      } catch (IndexOutOfBoundsException e) {
         throw new IOException("bad value read (" + e.getMessage() + ")");
      } catch (NullPointerException e) {
         throw new IOException("bad value read (" + e.getMessage() + ")");
      }
   }

   /**
    * Resolves a reference index for object constructors. Index 0 means no object. Index 1 (the
    * header) and anything past the loaded objects are rejected, so an object can reference only
    * objects read before it. Each hit raises the count that keeps that object out of the returned
    * roots.
    */
   final Object3D getObject(int index) throws IOException {
      if(index == 0) {
         return null;
      } else if(index >= 2 && index < this.objects.size()) {
         Integer count = (Integer)this.referenceCounts.elementAt(index);
         this.referenceCounts.setElementAt(new Integer(count.intValue() + 1), index);
         return (Object3D)this.objects.elementAt(index);
      } else {
         throw new IOException("bad object reference index");
      }
   }

   /**
    * Shared array-count reader for object constructors; a negative count is rejected.
    */
   final static int readArrayLength(SectionInputStream stream) throws IOException {
      int length = stream.readInt();
      if(length < 0) {
         throw new IOException("negative array length");
      } else {
         return length;
      }
   }

   /**
    * Only 0 and 1 are valid.
    */
   final static boolean readBoolean(SectionInputStream stream) throws IOException {
      int value = stream.readUnsignedByte();
      if(value > 1) {
         throw new IOException("bad boolean value");
      } else {
         return value == 1;
      }
   }

   /**
    * Zero, whose bits are all clear, is the only zero-exponent value that passes the check.
    */
   final static float readFloat(SectionInputStream stream) throws IOException {
      int bits = stream.readInt();
      // Rejects infinities, NaNs, negative zero and denormals
      if((bits & 0x7F800000) == 0x7F800000 || bits == Integer.MIN_VALUE || (bits & 0x7F800000) == 0 && bits != 0) {
         throw new IOException("bad float: " + Integer.toHexString(bits));
      } else {
         return Float.intBitsToFloat(bits);
      }
   }

   /**
    * Big-endian 24-bit value, most significant byte first: bytes 0x11 0x22 0x33 give 0x112233.
    */
   final static int readInt24(SectionInputStream stream) throws IOException {
      return stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
   }

   /**
    * Reads the three low bytes first and the fourth byte last, then places it in the top bits:
    * bytes 0x11 0x22 0x33 0x44 give 0x44112233.
    */
   final static int readInt32(SectionInputStream stream) throws IOException {
      int rgb = readInt24(stream);
      return stream.readUnsignedByte() << 24 | rgb;
   }

   final static int readUnsignedShort(SectionInputStream stream) throws IOException {
      return stream.readUnsignedShort();
   }

   /**
    * Turns a missing class into the unchecked NoClassDefFoundError, so the lazy lookups inside
    * synchronized expressions need no checked-exception handling.
    */
   static Class classForName(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
