/**
 * Stores a rectangle as its left and top corner plus width and height; setBounds derives the size
 * from the right and bottom edges.
 */
public class Bounds {
	/**
	 * x轴的起始点
	 */
	public int left = 0;
	/**
	 * y轴的其实点
	 */
	public int top = 0;
	/**
	 * 宽度
	 */
	public int width = 0;
	/**
	 * 高度
	 */
	public int height = 0;

	public final void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.width = right - left;
		this.height = bottom - top;
	}
}
