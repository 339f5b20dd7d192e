/*
 * Canvas whose paint method draws nothing and whose constructor ignores its game argument.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas
{
	BlankCanvas(PuzzleCanvas game) {}

	protected final void paint(Graphics g) {}
}
