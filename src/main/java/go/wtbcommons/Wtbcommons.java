package go.wtbcommons;

import go.Seq;

/**
 * Static entry points into the native library; the class initializer sets up the binding before
 * any native call is made.
 */
public abstract class Wtbcommons {
	private Wtbcommons() {} // uninstantiable
	
	public static void touch() {}
	
	private static native void _init();
	static {
		Seq.touch();
		_init();
	}
	
	/**
	 * Wraps a canvas that lives on the native side so that it can be used through the Java
	 * interface.
	 */
	private static final class proxyCanvas extends Seq.Proxy implements Canvas {
		proxyCanvas(Seq.Ref ref) { super(ref); }
		
		@Override public native void drawRect(long x0, long y0, long x1, long y1, long color);
		
		@Override public native long width();
		
		@Override public native long height();
	}
	
	public static native HourlineRenderer createHourlineRenderer(Canvas canvas);
	
	/**
	 * Returns null when the data cannot be parsed; callers check for that.
	 */
	public static native LocationsCollection parseJSON(String data);
}
