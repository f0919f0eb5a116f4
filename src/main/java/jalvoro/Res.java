/*
 * Keeps images, key labels, the random source and the tile map in statics so any class can reach
 * them. initImages must size the image table before any slot is loaded or read. loadMap sets
 * mapWidth, mapHeight and mapTiles, which TileMap and EnemyBase index as [row][column].
 */
package jalvoro;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Res
{
    static int mapWidth;
    static int mapHeight;

    /**
     * Indexed by the tileImage and img constants, so initImages must make the array larger
     * than the highest slot used (17).
     */
    static Image[] images;

    static int tileImage = 0;
    static int imgBackground = 1;
    static int imgHeroIdle = 2;
    static int imgHeroWalk = 3;
    static int imgHeroAttack = 4;
    static int imgHeroJump = 5;
    static int imgHeroHurt = 6;
    static int imgHitEffect = 7;
    static int imgEnemy = 8;
    static int imgEnemyAttack = 9;
    static int imgEnemyHurt = 10;
    static int imgPickupFlash = 11;
    static int imgPickup = 12;
    static int imgNextArrow = 13;
    static int imgHud = 14;
    static int imgHazard = 16;
    static int imgSoftKeys = 17;

    /**
     * These menu slots reuse indices 0 to 7 of the game slots above, so both groups share the same
     * array entries.
     */
    static int imgTitle = 0;
    static int imgMenu = 1;
    static int imgArrow = 2;
    static int imgBorder = 3;
    static int imgLogoTop = 4;
    static int imgLogoBottom = 5;
    static int imgSplash = 6;
    static int imgMenuSoftKeys = 7;
    static String emptyText = "";

    /**
     * Codes 1, 2, 5, 6 and 20 match keyLabel's special cases; 21 and 22 get its default space.
     */
    static final byte keyUp = 1;
    static final byte keyDown = 6;
    static final byte keyLeft = 2;
    static final byte keyRight = 5;
    static final byte keyFire = 20;
    static final byte keySoftLeft = 21;
    static final byte keySoftRight = 22;

    static Random random = new Random();

    static int[][] mapTiles;

    public static void initImages(int i)
    {
        images = new Image[i];
    }

    /**
     * createImage gives null on any failure, leaving the slot empty.
     */
    public static void loadImage(int i, String s)
    {
        images[i] = createImage(s);
        if (images[i] == null)
        {
            unloadImage(i);
        }
    }

    public static Image getImage(int i)
    {
        return images[i];
    }

    public static Image createImage(String s)
    {
        try
        {
            return Image.createImage(s);
        } catch (Exception exception)
        {
            return null;
        }
    }

    public static void unloadImage(int i)
    {
        images[i] = null;
        System.gc();
    }

    /**
     * Clears slots 0 to i - 1, then asks for one collection.
     */
    public static void unloadImages(int i)
    {
        for (int j = 0; j < i; j++)
        {
            images[j] = null;
        }

        System.gc();
    }

    /**
     * Digit, '#' and '*' codes return that character, the five key codes above return one CJK
     * character each, and every other code returns a space.
     */
    public static String keyLabel(int i)
    {
        switch (i)
        {
            default:
                return " ";

            case 48: // '0'
                return "0";

            case 49: // '1'
                return "1";

            case 50: // '2'
                return "2";

            case 51: // '3'
                return "3";

            case 52: // '4'
                return "4";

            case 53: // '5'
                return "5";

            case 54: // '6'
                return "6";

            case 55: // '7'
                return "7";

            case 56: // '8'
                return "8";

            case 57: // '9'
                return "9";

            case 35: // '#'
                return "#";

            case 42: // '*'
                return "*";

            case 20: // '\024'
                return "中";

            case 1: // '\001'
                return "上";

            case 6: // '\006'
                return "下";

            case 2: // '\002'
                return "左";

            case 5: // '\005'
                return "右";
        }
    }

    // Map file: width, height, then the tile ids column by column
    static void loadMap(String s)
    {
        InputStream inputstream = null;
        try
        {
            // loadTileSet's paths start with '/', which getResourceAsStream treats as absolute.
            // Any failure, such as a missing or short file, is swallowed. If the array was
            // allocated, mapTiles stays filled as far as reading got, with the remaining cells 0.
            inputstream = Runtime.getRuntime().getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            mapWidth = datainputstream.readInt();
            mapHeight = datainputstream.readInt();
            mapTiles = new int[mapHeight][mapWidth];
            // The file is column-major: for width 3 and height 2 the ids fill [0][0], [1][0],
            // [0][1], [1][1], [0][2], [1][2].
            for (int i = 0; i < mapWidth; i++)
            {
                for (int j = 0; j < mapHeight; j++)
                {
                    mapTiles[j][i] = datainputstream.readInt();
                }

            }

        } catch (Exception e) { }
        // The stream is closed whether the read succeeded or not.
        try { inputstream.close(); } catch (Exception e) { }
    }

    // Draws text split at '&' and wrapped after mcx + 1 characters, 14 pixels per line
    public static void drawWrappedText(int sx, int sy, int tw, int th, int mcx, int ty, int fg, String msg, Graphics g)
    {
        mcx++;
        int is = 0;
        int js = 14;
        g.setClip(sx, sy, tw, th);
        g.setColor(fg);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int t = 0;
        int i = 0;
        int off = 0;
        int len = msg.length();

        // Example with mcx 3, which is 4 after the increment: "ab&cdefg" draws "ab", "cdef" and
        // "g". An empty message draws one empty line, and a trailing '&' adds an empty last line.
        do
        {
            t = msg.indexOf("&", off);
            if (t < 0)
            {
                t = len;
            }
            if (t - off > mcx)
            {
                t = off + mcx;
                if (t > len)
                {
                    t = len;
                }
            }
            g.drawString(msg.substring(off, t), sx, ty + i * js, Graphics.TOP | Graphics.LEFT);
            i++;
            // Skips the '&' only when the line ended on it; a length cut resumes at the next
            // character.
            off = (t < len && msg.charAt(t) == '&') ? t + 1 : t;
        } while (t < len);
    }



}
