/*
 * Surface the hourline is painted on: filled rectangles in pixel coordinates.
 */
package go.wtbcommons;

public interface Canvas {
	public void drawRect(long x0, long y0, long x1, long y1, long color);
	
	public long width();
	
	public long height();
}
