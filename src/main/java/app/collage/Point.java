/*
 * Mutable pair of integer coordinates, set by the constructor but publicly writable.
 */
package app.collage;

public class Point {
    public int x;
    public int y;
    public Point(int _x,int _y)
    {
        x=_x;
        y=_y;

    }
}
