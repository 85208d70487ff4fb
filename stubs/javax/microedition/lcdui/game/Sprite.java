package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the host's MIDP 2.0 Sprite (not MicroEmulator's own): MicroEmulator 2.0.4's
 * pixel-level collidesWith places frame n at (width * (n % rows), height * (n / rows)) and throws
 * "Specified area exceeds bounds of image" for any frame but 0, which freezes every run. Only the
 * members the game calls: frames run left to right, top to bottom; the position is the top left
 * of the transformed frame; collisions test the bounding boxes and, at pixel level, the opaque
 * pixels of both layers. It comes before microemu-midp on the class path to be used.
 */
public class Sprite extends Layer
{
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_MIRROR_ROT270 = 4;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR_ROT90 = 7;

    private Image image;
    private int frameWidth, frameHeight, frameCount, frame, transform;

    public Sprite(Image image)
    {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight)
    {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
    }

    public void setImage(Image image, int frameWidth, int frameHeight)
    {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        frameCount = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        if(frame >= frameCount)
            frame = 0;
        setTransform(transform);
    }

    /** A transform with 4 in it swaps the axes, with 2 mirrors x and with 1 mirrors y. */
    public void setTransform(int transform)
    {
        this.transform = transform;
        if((transform & 4) != 0)
            setSize(frameHeight, frameWidth);
        else
            setSize(frameWidth, frameHeight);
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public final int getFrame()
    {
        return frame;
    }

    public void nextFrame()
    {
        frame = (frame + 1) % frameCount;
    }

    public final void paint(Graphics g)
    {
        if(isVisible())
            g.drawRegion(image, frameX(), frameY(), frameWidth, frameHeight, transform, getX(), getY(),
                Graphics.TOP | Graphics.LEFT);
    }

    public final boolean collidesWith(Sprite s, boolean pixelLevel)
    {
        return s.isVisible() && overlaps(s, pixelLevel);
    }

    public final boolean collidesWith(TiledLayer t, boolean pixelLevel)
    {
        return t.isVisible() && overlaps(t, pixelLevel);
    }

    /**
     * Tests the overlap of the two boxes and, at pixel level, an opaque pixel shared there; the
     * pixels are read only once the boxes overlap.
     */
    private boolean overlaps(Layer other, boolean pixelLevel)
    {
        int left = Math.max(getX(), other.getX());
        int top = Math.max(getY(), other.getY());
        int right = Math.min(getX() + getWidth(), other.getX() + other.getWidth());
        int bottom = Math.min(getY() + getHeight(), other.getY() + other.getHeight());
        if(!isVisible() || left >= right || top >= bottom)
            return false;
        if(!pixelLevel)
            return true;
        int[] otherPixels;
        if(other instanceof Sprite)
            otherPixels = ((Sprite) other).pixels();
        else
        {
            Image tiles = ((TiledLayer) other).img;
            otherPixels = new int[tiles.getWidth() * tiles.getHeight()];
            tiles.getRGB(otherPixels, 0, tiles.getWidth(), 0, 0, tiles.getWidth(), tiles.getHeight());
        }
        int[] pixels = pixels();
        for(int y = top; y < bottom; y++)
            for(int x = left; x < right; x++)
                if(opaque(pixels, x, y) && (other instanceof Sprite
                    ? ((Sprite) other).opaque(otherPixels, x, y)
                    : opaque((TiledLayer) other, otherPixels, x, y)))
                    return true;
        return false;
    }

    private int frameX()
    {
        return (frame % (image.getWidth() / frameWidth)) * frameWidth;
    }

    private int frameY()
    {
        return (frame / (image.getWidth() / frameWidth)) * frameHeight;
    }

    /** The ARGB pixels of the current frame, untransformed. */
    private int[] pixels()
    {
        int[] pixels = new int[frameWidth * frameHeight];
        image.getRGB(pixels, 0, frameWidth, frameX(), frameY(), frameWidth, frameHeight);
        return pixels;
    }

    /** Whether the pixel shown at screen point (x, y), inside this sprite, is opaque. */
    private boolean opaque(int[] pixels, int x, int y)
    {
        int a = x - getX(), b = y - getY();
        if((transform & 4) != 0)
        {
            int swap = a;
            a = b;
            b = swap;
        }
        if((transform & 2) != 0)
            a = frameWidth - 1 - a;
        if((transform & 1) != 0)
            b = frameHeight - 1 - b;
        return (pixels[b * frameWidth + a] >>> 24) != 0;
    }

    /** Whether the pixel at screen point (x, y), inside the layer, is opaque; cell 0 is empty. */
    private static boolean opaque(TiledLayer t, int[] tiles, int x, int y)
    {
        int w = t.getCellWidth(), h = t.getCellHeight();
        int tile = t.getCell((x - t.getX()) / w, (y - t.getY()) / h);
        if(tile < 0)
            tile = t.getAnimatedTile(tile);
        if(tile == 0)
            return false;
        int perRow = t.img.getWidth() / w;
        int tx = ((tile - 1) % perRow) * w + (x - t.getX()) % w;
        int ty = ((tile - 1) / perRow) * h + (y - t.getY()) % h;
        return (tiles[ty * t.img.getWidth() + tx] >>> 24) != 0;
    }
}
