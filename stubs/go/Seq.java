/**
 * Stand-in for gomobile's go.Seq runtime, which joins Java objects to their Go counterparts. The
 * Go side is replaced by the Java bodies in go.wtbcommons, so only what those files call is here:
 * a reference carries no Go object, and a proxy keeps none.
 */
package go;

public final class Seq {
	private Seq() {} // uninstantiable

	/**
	 * Class loading here loads nothing, unlike gomobile's Seq, which loads its Go library.
	 */
	public static void touch() {}

	public static final class Ref {}

	public static abstract class Proxy {
		protected Proxy(Ref ref) {}
	}
}
