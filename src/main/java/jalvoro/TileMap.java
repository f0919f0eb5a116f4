/*
 * Maps each tile id to its picture in the tile image and to two flags, draws the visible map, and
 * tests the tiles around the hero. Map row r is drawn 37 + r * 16 pixels below the camera top.
 * updateFootTiles and Enemy.computeTiles subtract the same 37 to turn y into a row. loadTileSet
 * must fill Res.mapTiles before either method indexes it.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;

class TileMap
{
    static int tileWidth = 16;
    static int tileHeight = 16;
    static int halfTile = 8;
    static int offsetY = 0;

    static int footRow1;
    static int footCol1;
    static int footRow2;
    static int footCol2;
    static int spareRow;
    static int spareCol;
    static int spareFlag;
    static int spareCount;
    static int headRow1;
    static int headRow2;
    static int headCol1;
    static int headCol2;

    static int viewMinRow;
    static int viewMinCol;
    static int viewRows;
    static int viewMaxCol;
    static int screenX;
    static int screenY;

    // Per tile: source x and y in the tile image, then two collision flags
    static int[][] tileInfo = {
        { 0, 0, 0, 1 },
        { 16, 0, 0, 1 },
        { 32, 0, 0, 1 },
        { 48, 0, 0, 1 },
        { 64, 0, 0, 1 },
        { 80, 0, -1, -1 },
        { 0, 16, 1, 0 },
        { 16, 16, 1, 1 },
        { 32, 16, 1, 1 },
        { 48, 16, 1, 1 },
        { 64, 16, 1, 1 },
        { 80, 16, 1, 0 },
        { 0, 32, 0, 0 },
        { 16, 32, 0, 1 },
        { 32, 32, 0, 1 },
        { 48, 32, 0, 1 },
        { 64, 32, 0, 1 },
        { 80, 32, 0, 0 },
        { 0, 48, 0, 0 },
        { 16, 48, 0, 1 },
        { 32, 48, 0, 1 },
        { 48, 48, 0, 1 },
        { 64, 48, 0, 1 },
        { 80, 48, 0, 0 },
        { 0, 64, 0, 0 },
        { 16, 64, 0, 1 },
        { 32, 64, 0, 1 },
        { 48, 64, 0, 1 },
        { 64, 64, 0, 1 },
        { 80, 64, 0, 0 },
        { 0, 80, 0, 0 },
        { 16, 80, 0, 1 },
        { 32, 80, 0, 1 },
        { 48, 80, 0, 1 },
        { 64, 80, 0, 1 },
        { 80, 80, 0, 0 }
    };

    static void loadTileSet(int i)
    {
        // For i 2 this reads /data2.res.
        Res.loadMap("/data" + i + ".res");
    }

    /**
     * Columns run from 6 left of the hero's tile to one past the tile 128 pixels right. posX 200
     * gives 6 to 21, and posX 50 gives -3, a column that drawTiles skips by its screen test.
     * viewRows is fixed at 6.
     */
    void updateView()
    {
        viewMinCol = Hero.posX / 16 - 6;
        viewMaxCol = (Hero.posX + 128) / 16 + 1;
        viewMinRow = 0;
        viewRows = 6;
    }

    /**
     * Samples an upper row at posY + offsetY and a lower row 26 pixels down, at columns posX + 8
     * and posX + 14; posX 4, posY 61 gives rows 1 and 3, columns 0 and 1. Returns 1 when the upper
     * tile on the directionIndex side has flag 3 and either lower tile has flag 2. Otherwise it
     * returns 2 when all four have flag 3, and 0 if not.
     */
    static int updateFootTiles()
    {
        TileMap.footRow1 = (Hero.posY + TileMap.offsetY - 37) / TileMap.tileHeight;
        TileMap.footCol1 = (Hero.posX + TileMap.halfTile) / TileMap.tileWidth;
        TileMap.footRow2 = (Hero.posY + TileMap.offsetY - 37) / TileMap.tileHeight;
        TileMap.footCol2 = (Hero.posX + 22 - TileMap.halfTile) / TileMap.tileWidth;
        TileMap.headRow1 = (Hero.posY + 26 - 37) / TileMap.tileHeight;
        TileMap.headCol1 = (Hero.posX + TileMap.halfTile) / TileMap.tileWidth;
        TileMap.headRow2 = (Hero.posY + 26 - 37) / TileMap.tileHeight;
        TileMap.headCol2 = (Hero.posX + 22 - TileMap.halfTile) / TileMap.tileWidth;
        // Clamping keeps every index inside mapTiles even when the hero stands past the map's
        // edge.
        if (TileMap.footRow1 > Res.mapHeight - 1)
        {
            TileMap.footRow1 = Res.mapHeight - 1;
        }
        if (TileMap.footRow1 < 0)
        {
            TileMap.footRow1 = 0;
        }

        if (TileMap.footCol1 > Res.mapWidth - 1)
        {
            TileMap.footCol1 = Res.mapWidth - 1;
        }
        if (TileMap.footCol1 < 0)
        {
            TileMap.footCol1 = 0;
        }
        if (TileMap.footRow2 > Res.mapHeight - 1)
        {
            TileMap.footRow2 = Res.mapHeight - 1;
        }
        if (TileMap.footRow2 < 0)
        {
            TileMap.footRow2 = 0;
        }
        if (TileMap.footCol2 > Res.mapWidth - 1)
        {
            TileMap.footCol2 = Res.mapWidth - 1;
        }
        if (TileMap.footCol2 < 0)
        {
            TileMap.footCol2 = 0;
        }
        if (TileMap.headRow1 > Res.mapHeight - 1)
        {
            TileMap.headRow1 = Res.mapHeight - 1;
        }
        if (TileMap.headRow1 < 0)
        {
            TileMap.headRow1 = 0;
        }
        if (TileMap.headCol1 > Res.mapWidth - 1)
        {
            TileMap.headCol1 = Res.mapWidth - 1;
        }
        if (TileMap.headCol1 < 0)
        {
            TileMap.headCol1 = 0;
        }
        if (TileMap.headRow2 > Res.mapHeight - 1)
        {
            TileMap.headRow2 = Res.mapHeight - 1;
        }
        if (TileMap.headRow2 < 0)
        {
            TileMap.headRow2 = 0;
        }
        if (TileMap.headCol2 > Res.mapWidth - 1)
        {
            TileMap.headCol2 = Res.mapWidth - 1;
        }
        if (TileMap.headCol2 < 0)
        {
            TileMap.headCol2 = 0;
        }
        if (TileMap.tileInfo[Res.mapTiles[TileMap.footRow2][TileMap.footCol2]][3] == 1 && Hero.directionIndex() == 1 && (TileMap.tileInfo[Res.mapTiles[TileMap.headRow1][TileMap.headCol1]][2] == 1 || TileMap.tileInfo[Res.mapTiles[TileMap.headRow2][TileMap.headCol2]][2] == 1))
        {
            return 1;
        }
        if (TileMap.tileInfo[Res.mapTiles[TileMap.footRow1][TileMap.footCol1]][3] == 1 && Hero.directionIndex() == 0 && (TileMap.tileInfo[Res.mapTiles[TileMap.headRow1][TileMap.headCol1]][2] == 1 || TileMap.tileInfo[Res.mapTiles[TileMap.headRow2][TileMap.headCol2]][2] == 1))
        {
            return 1;
        }
        if (TileMap.tileInfo[Res.mapTiles[TileMap.footRow1][TileMap.footCol1]][3] == 1 && TileMap.tileInfo[Res.mapTiles[TileMap.footRow2][TileMap.footCol2]][3] == 1 && TileMap.tileInfo[Res.mapTiles[TileMap.headRow1][TileMap.headCol1]][3] == 1 && TileMap.tileInfo[Res.mapTiles[TileMap.headRow2][TileMap.headCol2]][3] == 1)
        {
            return 2;
        } else
        {
            return 0;
        }
    }

    /**
     * Each cell is clipped to its 16 by 16 square, and the whole tile image is drawn shifted by
     * the tile's source offsets, so only that tile shows. Cells left of the map, or starting 128
     * or more pixels right of the camera, are skipped before mapTiles is read; rows are not
     * culled.
     */
    void drawTiles(int rowStart, int rowEnd, int colStart, int colEnd, Graphics g)
    {
        for (int row = rowStart; row < rowEnd; row++)
        {
            for (int col = colStart; col < colEnd; col++)
            {
                // Shared statics, overwritten for each cell.
                TileMap.screenX = col * 16;
                TileMap.screenY = row * 16;
                if (TileMap.screenX <= -16 || TileMap.screenX - GameScene.cameraX >= 128)
                {
                    continue;
                }
                g.setClip(-GameScene.cameraX + TileMap.screenX, -GameScene.cameraY + 37 + TileMap.screenY, 16, 16);
                g.drawImage(Res.getImage(Res.tileImage), -GameScene.cameraX + TileMap.screenX - TileMap.tileInfo[Res.mapTiles[row][col]][0], -GameScene.cameraY + 37 + TileMap.screenY - TileMap.tileInfo[Res.mapTiles[row][col]][1], 20);
            }

        }

    }
}
