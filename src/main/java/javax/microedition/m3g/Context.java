/*
 * Owns the native resource for a rendering context and turns error codes left by native calls into
 * Java exceptions. Construction allocates the native resource, asks native code to create a target
 * manager with no canvas and no bounds, and checks for an error at once. Other classes call
 * checkError after native operations that can fail; it reads the pending code and throws the
 * matching exception, or returns if there is none.
 */
package javax.microedition.m3g;

final class Context
{
	/***************************************************************
	 * reference to resource object
	 */
	public NativeResource nativeResource;

	/***************************************************************
	 * native wrapper error
	 */
	class NativeWrapperError extends OutOfMemoryError {

		/**
		 * Extends OutOfMemoryError, so any handler for OutOfMemoryError also catches it.
		 */
		NativeWrapperError(String s) {
			super(s);
		}
	}

	/***************************************************************
	 * constructor
	 */
	public Context() {
		this.nativeResource = new NativeResource(-1);
		// Canvas and bounds are both passed as null at construction.
		this.nCreateTargetManager(this.nativeResource.handle, null, null);
		// Any failure during creation is thrown from the constructor, so a Context is only
		// returned when native code reported no error.
		this.checkError();
	}

	/***************************************************************
	 * create target manager
	 */
	private native void nCreateTargetManager(int ptr, Object canvas, Object bounds);

	/***************************************************************
	 * check error
	 */
	public void checkError() {
		// Codes 1 to 14 and 17 to 23 each map to one exception; 0, 15, 16 and any other value fall
		// to default and return normally.
		switch (this.nGetExceptionCode(this.nativeResource.handle)) {
		// Code 1 throws a plain OutOfMemoryError with a null message, while code 18 throws the
		// NativeWrapperError subclass.
		case 1: {
			throw new OutOfMemoryError(null);
		}
		case 2: {
			throw new ArithmeticException("singular transform");
		}
		case 3: {
			throw new IllegalArgumentException("zero axis");
		}
		case 4: {
			throw new IllegalArgumentException("zero quaternion");
		}
		case 5: {
			throw new ArithmeticException("singular projection");
		}
		case 6: {
			throw new IllegalArgumentException("projective transform specified for node");
		}
		case 7: {
			throw new IllegalStateException("no duration");
		}
		case 8: {
			throw new IllegalStateException("duration is too short");
		}
		case 9: {
			throw new IllegalStateException("decreasing times");
		}
		case 10: {
			throw new IllegalArgumentException("bad target");
		}
		case 11: {
			throw new IllegalArgumentException("bad sequence and target");
		}
		case 12: {
			throw new IllegalArgumentException("unreachable reference");
		}
		// Codes 12 and 13 share a message but differ in type: IllegalArgumentException for 12,
		// IllegalStateException for 13.
		case 13: {
			throw new IllegalStateException("unreachable reference");
		}
		case 14: {
			throw new IllegalStateException("node is aligned to itself or descendant");
		}
		case 17: {
			throw new IllegalStateException("no camera");
		}
		case 18: {
			throw new NativeWrapperError(null);
		}
		case 19: {
			throw new IllegalStateException("inconsistent Mesh");
		}
		case 20: {
			throw new IllegalStateException("unreachable camera");
		}
		case 21: {
			throw new IllegalArgumentException("bone is not in skeleton");
		}
		case 22: {
			throw new IllegalStateException("PNG read failed");
		}
		case 23: {
			throw new IllegalArgumentException("too small output array");
		}
		default: {}
		}
		/*
		 * status is Ok
		 */
	}

	/***************************************************************
	 * pending native exception code
	 */
	private native int nGetExceptionCode(int ptr);
}
