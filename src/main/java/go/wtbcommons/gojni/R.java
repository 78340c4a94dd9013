package go.wtbcommons.gojni;

public final class R {
	private R() {} // uninstantiable
}
