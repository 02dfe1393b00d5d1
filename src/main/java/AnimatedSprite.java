/*
 * A sprite with a position, a size and a frame range, drawn from the one static ImageSet that
 * every sprite shares, so imageSet must be set before any draw. Each draw of a visible sprite also
 * advances its animation while the static animating flag is true. The frame timer gains frameStep
 * per draw and moves to the next frame at 100. collidesWith tests whether two rectangles overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
    public int x;
    public int y;
    public int width;
    public int height;

    public int frame;
    public int loopStart;
    public int lastFrame;

    public int offsetX;
    public int offsetY;

    public int frameTimer;
    public int frameStep;
    public static ImageSet imageSet;

    public boolean collidable;
    public boolean hidden;
    public boolean loop;
    public static boolean animating;

    public final void draw(final Graphics g)
    {
        if (!this.hidden && this.frame >= 0)
        {
            g.drawImage
            (
                imageSet.images[this.frame],
                
                this.x+this.offsetX,
                this.y+this.offsetY, Graphics.TOP | Graphics.LEFT
            );

            if (animating)
            {
                this.frameTimer+=this.frameStep;
                // The timer resets to 0 rather than keeping the overshoot. With step 25 the frame
                // changes every fourth draw, and with step 30 it changes on the fourth draw too
                // (30, 60, 90, 120).
                if (this.frameTimer >= 100)
                {
                    this.frameTimer = 0;
                    this.frame++;
                    if (this.frame > this.lastFrame)
                    {
                        if (this.loop) this.frame = this.loopStart;
                        else
                        {
                            // A non-looping sprite stops its timer and steps back so it rests on
                            // lastFrame.
                            this.frameStep = 0;
                            this.frame--;
                        }
                    }
                }
            }
        }
    }

    public AnimatedSprite(final int X, final int Y, final int width, final int height)
    {
        // The sprite starts hidden, so nothing is drawn until hidden is cleared.
        this.loopStart = (this.lastFrame = (this.frame = (this.offsetX = (this.offsetY = (this.frameTimer = (this.frameStep = 0))))));
        this.collidable = true;
        this.loop = (this.hidden = true);
        this.x = X;
        this.y = Y;
        this.width = width;
        this.height = height;
    }

    public final boolean collidesWith(final AnimatedSprite s)
    {
        // Only this sprite's collidable flag and the other sprite's hidden flag are checked.
        if (!this.collidable || s.hidden) return false;

        int w1 = this.width, h1 = this.height, w2 = s.width, h2 = s.height;

        if (w2 <= 0 || h2 <= 0 || w1 <= 0 || h1 <= 0) return false;

        int a = this.x, b = this.y, c = s.x, d = s.y, c1 = c+w2, d1 = d+h2, a1 = a+w1, b1 = b+h1;

        // Touching edges count as no hit. For example, with this x=10 and the other x=0, width 10,
        // c1=10 <= a=10 returns false.
        if ((c1 >= c && c1 <= a)
            ||
            (d1 >= d && d1 <= b)
            ||
            (a1 >= a && a1 <= c)
            ||
            (b1 >= b && b1 <= d)) return false;
        
        return true;
    }

    static { AnimatedSprite.animating = true; }
}
