/**
 * Mutable integer pair for positions and offsets; plus and minus return new points and leave both
 * operands unchanged. toTile shifts both coordinates right by 8, a floor division by 256, and
 * toFixed shifts them left by 8, so the two convert between whole units and 256ths.
 */
public final class Point
{
    public Point()
    {
    }

    public Point(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public Point(Point point)
    {
        posX = point.posX;
        posY = point.posY;
    }

    public final Point plus(Point point)
    {
        return new Point(posX + point.posX, posY + point.posY);
    }

    public final Point minus(Point point)
    {
        return new Point(posX - point.posX, posY - point.posY);
    }

    public final Point toTile()
    {
        return new Point(posX >> 8, posY >> 8);
    }

    public final Point toFixed()
    {
        return new Point(posX << 8, posY << 8);
    }

    public final String toString()
    {
        return "(".concat(String.valueOf(posX)).concat(",").concat(String.valueOf(posY)).concat(")");
    }

    public int posX;
    public int posY;
}
