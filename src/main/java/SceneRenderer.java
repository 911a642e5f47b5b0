import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map into one of two off-screen buffers, bufferA and bufferB, in three passes (ground,
 * then scenery and people, then the top layer) and copies the buffer chosen by activeBuffer to the screen. The grid
 * is staggered: odd rows sit half a cell to the right.
 */
public class SceneRenderer implements UiConstants {
   static byte[][] layerGround;
   static byte[][] layerTop;
   static byte[][] layerObject;
   static byte[][] layerEvent;
   static SpriteAnimation[] sprites;
   static int boardStartX = 16;
   static int boardStartY = 4;
   static boolean needsRedraw = false;
   static boolean idle = false;
   static int counterM = 0;
   static int counterN = 0;
   int originX;
   int originY;
   int gridRows;
   int gridCols;
   int cumulativeGap;
   byte unusedByte;
   int cumulativeRank;
   int lastOffset;
   int cumulativeRowSum;
   byte[] groundWeights;
   GameScreen owner;
   public int cameraX;
   public int cameraY;
   int cellWidth;
   int cellHeight;
   int activeBuffer;
   int viewWidth;
   int viewHeight;
   int[][] cellIndexGrid;
   Image bufferA;
   Image bufferB;
   Graphics graphicsA;
   Graphics graphicsB;

   // Renders into the back buffer, shifts the camera, then swaps buffers.
   public void flipBuffers(int dx, int dy) {
      if(this.activeBuffer == 0) {
         this.moveCamera(this.graphicsB, dx, dy);
      } else if(this.activeBuffer == 1) {
         this.moveCamera(this.graphicsA, dx, dy);
      }

      // activeBuffer only ever holds 0 or 1, so 1 minus it toggles between them.
      this.activeBuffer = 1 - this.activeBuffer;
   }

   public int cellScreenX(int row, int col) {
      // Gives the camera-relative x of a cell. With cameraX -6 and originX -16, cell (0,0) lands
      // at -6 - 16 + 14 = -8.
      return this.cameraX + this.cellX(row, col) + 16 - 2;
   }

   public void fillGridAroundPlayer() {
      int startX;
      // Odd rows are shifted, so an odd boardStartY rounds the half-width up. With boardStartX 16,
      // both branches subtract 8.
      if(boardStartY % 2 == 0) {
         startX = GameScreen.playerX - boardStartY - boardStartX / 2;
      } else {
         startX = GameScreen.playerX - boardStartY - (boardStartX + 1) / 2;
      }

      int startY = GameScreen.playerY + boardStartY - boardStartX / 2;

      // Each pass fills one even and one odd grid row. The odd row starts one map column further
      // over, which gives the stagger. With 40 rows there are 20 passes.
      for(int i = 0; i < this.gridRows / 2; ++i) {
         this.fillCellIndex(startX + i, startY + i, i * 2, this.cellIndexGrid);
         this.fillCellIndex(startX + i + 1, startY + i, i * 2 + 1, this.cellIndexGrid);
      }

   }

   /**
    * Clears the references so System.gc can reclaim the sheets. The draw methods skip null slots,
    * so drawing still works afterwards.
    */
   void clear() {
      for(int i = 0; i < sprites.length; ++i) {
         sprites[i] = null;
      }

      this.owner.npcSprite = null;
      System.gc();
   }

   /**
    * Sums field 4 of the scene sheets 0..last in the current stage's layout list 1. Tile values
    * up to this sum belong to those sheets. The result is also kept in cumulativeGap.
    */
   int sumSceneWeights(int last) {
      this.cumulativeGap = 0;

      for(int i = 0; i <= last; ++i) {
         this.cumulativeGap += GameScreen.sceneRects[GameScreen.stageTable[GameScreen.currentStage][1][i]][4];
      }

      return this.cumulativeGap;
   }

   public void shiftCamera(int dx, int dy) {
      this.cameraX += dx;
      this.cameraY += dy;
   }

   public void resetBuffers() {
      this.cameraX = -6;
      this.cameraY = 0;
      // Both buffers are cleared, but only A is redrawn, and activeBuffer 0 makes drawMap() show A.
      this.graphicsA.setClip(0, 0, this.bufferA.getWidth(), this.bufferA.getHeight());
      this.graphicsB.setClip(0, 0, this.bufferB.getWidth(), this.bufferB.getHeight());
      this.graphicsA.setColor(0, 0, 0);
      this.graphicsA.fillRect(0, 0, this.bufferA.getWidth(), this.bufferA.getHeight());
      this.graphicsB.fillRect(0, 0, this.bufferB.getWidth(), this.bufferB.getHeight());
      this.renderAllLayers(this.graphicsA);
      this.activeBuffer = 0;
   }

   public static byte objectAt(int index) {
      // The index is x * mapHeight + y, as built by fillCellIndex. Any out-of-range index, -1
      // included, reads as 0, which the draw code treats as empty.
      return !isInBounds(index)?0:layerObject[index / GameScreen.mapHeight][index % GameScreen.mapHeight];
   }

   int sumGroundWeights(int last) {
      this.cumulativeRowSum = 0;

      for(int i = 0; i <= last; ++i) {
         this.cumulativeRowSum += this.groundWeights[GameScreen.stageTable[GameScreen.currentStage][0][i]];
      }

      return this.cumulativeRowSum;
   }

   private void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   private void setClipToPlayer(int state) {
      // Slots 0 and 1 keep their state.
      for(int i = 2; i < sprites.length; ++i) {
         if(sprites[i] != null) {
            sprites[i].clipToPlayer = state;
         }
      }

   }

   public static byte groundAt(int index) {
      return !isInBounds(index)?0:layerGround[index / GameScreen.mapHeight][index % GameScreen.mapHeight];
   }

   int sumTopWeights(int last) {
      this.cumulativeRank = 0;

      for(int i = 0; i <= last; ++i) {
         this.cumulativeRank += GameScreen.objectRects[GameScreen.stageTable[GameScreen.currentStage][2][i]][4];
      }

      return this.cumulativeRank;
   }

   private static byte topAt(int index) {
      return !isInBounds(index)?0:layerTop[index / GameScreen.mapHeight][index % GameScreen.mapHeight];
   }

   public int cellScreenY(int row) {
      return this.cameraY + this.rowY(row) + 8 - 2 - 2;
   }

   private void drawTopLayer(Graphics graphics, int row, int col, int endCol) {
      while(col < endCol) {
         // Item tiles use sheet 9 only. A tile value v from 1 to sumTopWeights(0) draws frame
         // v-1, and larger values draw nothing. Items are offset by half a cell (16, 8) from the
         // terrain position.
         if(topAt(this.cellIndexGrid[row][col]) > 0 && sprites[9] != null && topAt(this.cellIndexGrid[row][col]) <= this.sumTopWeights(0)) {
            sprites[9].drawAtCell(graphics, this.cellX(row, col) + 16, this.rowY(row) + 8, topAt(this.cellIndexGrid[row][col]) - 1);
         }

         ++col;
      }

   }

   public void drawMap(Graphics graphics) {
      // needsRedraw is set by quest actions that change tiles, so the buffers are rebuilt before
      // the next copy.
      if(needsRedraw) {
         this.resetBuffers();
         needsRedraw = false;
      }

      graphics.setClip(-10, -10, 280, 360);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      if(this.activeBuffer == 0) {
         graphics.drawImage(this.bufferA, this.cameraX - 2, this.cameraY - 4, 0);
      } else {
         graphics.drawImage(this.bufferB, this.cameraX - 2, this.cameraY - 4, 0);
      }

   }

   private void drawObjectLayer(Graphics graphics, int row, int col, int endCol) {
      while(col < endCol) {
         if(this.cellIndexGrid[row][col] != -1 && objectAt(this.cellIndexGrid[row][col]) > 0) {
            // Sheets 3..8 take tile ranges bounded by the running weight sums. A sheet's frame is
            // the tile value minus 1 minus the sum of the sheets before it. With weights 4 then 3,
            // tile 6 in slot 1 draws frame 6-1-4 = 1.
            for(int slot = 0; slot < 6; ++slot) {
               if(sprites[slot + 3] != null && objectAt(this.cellIndexGrid[row][col]) <= this.sumSceneWeights(slot)) {
                  this.lastOffset = this.sumSceneWeights(slot);
                  if(slot == 0) {
                     sprites[slot + 3].drawAtCell(graphics, this.cellX(row, col) + 16, this.rowY(row) + 8, objectAt(this.cellIndexGrid[row][col]) - 1);
                  } else {
                     sprites[slot + 3].drawAtCell(graphics, this.cellX(row, col) + 16, this.rowY(row) + 8, objectAt(this.cellIndexGrid[row][col]) - 1 - this.sumSceneWeights(slot - 1));
                  }
               }
            }

            // Slot 10 takes its frame offset from lastOffset, which holds the sum of the last
            // sheet that matched.
            if(sprites[10] != null) {
               sprites[10].drawAtCell(graphics, this.cellX(row, col) + 16, this.rowY(row) + 8, objectAt(this.cellIndexGrid[row][col]) - 1 - this.lastOffset);
            }
         }

         ++col;
      }

   }

   private void moveCamera(Graphics graphics, int dx, int dy) {
      this.renderAllLayers(graphics);
      // One map step moves the camera by half a cell diagonally (16, 8). Other dx/dy pairs render
      // without moving it.
      if(dx == -1 && dy == 0) {
         this.cameraX -= 16;
         this.cameraY -= 8;
      } else if(dx == 1 && dy == 0) {
         this.cameraX += 16;
         this.cameraY += 8;
      } else if(dy == -1 && dx == 0) {
         this.cameraX += 16;
         this.cameraY -= 8;
      } else if(dy == 1 && dx == 0) {
         this.cameraX -= 16;
         this.cameraY += 8;
      }

   }

   public void drawOverPlayer(Graphics graphics) {
      // Redraws the scenery and top cells of grid rows boardStartX..boardStartX+10 with clipToPlayer
      // set to 1, then resets it. Columns boardStartY and boardStartY-1 are drawn, but column
      // boardStartY is skipped for the first row, and column boardStartY-2 is drawn only on odd
      // offsets.
      this.setClipToPlayer(1);

      for(int i = 0; i < 11; ++i) {
         if(i != 0) {
            this.drawCell(graphics, boardStartX + i, boardStartY);
         }

         this.drawCell(graphics, boardStartX + i, boardStartY - 1);
         if(i % 2 != 0) {
            this.drawCell(graphics, boardStartX + i, boardStartY - 2);
         }
      }

      this.setClipToPlayer(0);
   }

   // Fills one grid row with map indices along a diagonal; cells outside the map get -1.
   private void fillCellIndex(int startX, int startY, int row, int[][] grid) {
      for(int col = 0; col < this.gridCols; ++col) {
         // Along a grid row the map x grows and y shrinks by one per column. With mapHeight 20,
         // map cell (3, 5) gets index 3*20 + 5 = 65.
         if(startX + col >= 0 && startY - col >= 0 && startX + col < GameScreen.mapWidth && startY - col < GameScreen.mapHeight) {
            grid[row][col] = (startX + col) * GameScreen.mapHeight + startY - col;
         } else {
            grid[row][col] = -1;
         }
      }

   }

   private void drawGroundLayer(Graphics graphics, int row, int col, int endCol) {
      // The last two grid rows get no terrain.
      if(row < this.cellIndexGrid.length - 2) {
         while(true) {
            while(col < endCol) {
               if(this.cellIndexGrid[row][col] != -1 && groundAt(this.cellIndexGrid[row][col]) > 0) {
                  for(int slot = 0; slot < 3; ++slot) {
                     // Terrain uses slots 0..2, split by groundWeights looked up through the stage's
                     // layout list 0.
                     if(sprites[slot] != null && groundAt(this.cellIndexGrid[row][col]) <= this.sumGroundWeights(slot)) {
                        if(slot == 0) {
                           sprites[slot].drawAtCell(graphics, this.cellX(row, col), this.rowY(row), groundAt(this.cellIndexGrid[row][col]) - 1);
                        } else {
                           sprites[slot].drawAtCell(graphics, this.cellX(row, col), this.rowY(row), groundAt(this.cellIndexGrid[row][col]) - 1 - this.sumGroundWeights(slot - 1));
                        }
                     }
                  }
               }

               ++col;
            }

            return;
         }
      }
   }

   private void renderAllLayers(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);

      // All ground rows are drawn first, then all object rows, then all top cells, so later layers
      // paint over earlier ones.
      for(int row = 0; row < this.cellIndexGrid.length; ++row) {
         this.drawGroundLayer(graphics, row, 0, this.cellIndexGrid[row].length);
      }

      for(int row = 0; row < this.cellIndexGrid.length; ++row) {
         this.drawObjectLayer(graphics, row, 0, this.cellIndexGrid[row].length);
      }

      for(int row = 0; row < this.cellIndexGrid.length; ++row) {
         this.drawTopLayer(graphics, row, 0, this.cellIndexGrid[row].length);
      }

   }

   // Odd rows are shifted by half a cell.
   private int cellX(int row, int col) {
      // With cellWidth 32 and originX -16, row 1 col 2 gives -16 + 64 + 16 = 64.
      return row % 2 != 0?this.originX + this.cellWidth * col + this.cellWidth / 2:this.originX + this.cellWidth * col;
   }

   public void fillGridAroundEvent() {
      int startX;
      if(boardStartY % 2 == 0) {
         // Same layout as fillGridAroundPlayer, but centred on npcY for the map x and
         // npcX for the map y.
         startX = GameScreen.npcY - boardStartY - boardStartX / 2;
      } else {
         startX = GameScreen.npcY - boardStartY - (boardStartX + 1) / 2;
      }

      int startY = GameScreen.npcX + boardStartY - boardStartX / 2;

      for(int i = 0; i < this.gridRows / 2; ++i) {
         this.fillCellIndex(startX + i, startY + i, i * 2, this.cellIndexGrid);
         this.fillCellIndex(startX + i + 1, startY + i, i * 2 + 1, this.cellIndexGrid);
      }

   }

   private int rowY(int row) {
      // Rows are half a cell apart. With originY -8 and cellHeight 16, row 3 gives -8 + 48/2 = 16.
      return this.originY + this.cellHeight * row / 2;
   }

   private void drawCell(Graphics graphics, int row, int col) {
      // Draws the object and top layers of one cell at its camera-relative position, using
      // cellScreenX and cellScreenY.
      int screenX = this.cellScreenX(row, col);
      if(this.cellIndexGrid[row][col] != -1 && objectAt(this.cellIndexGrid[row][col]) > 0) {
         for(int slot = 0; slot < 6; ++slot) {
            if(sprites[slot + 3] != null && objectAt(this.cellIndexGrid[row][col]) <= this.sumSceneWeights(slot)) {
               this.lastOffset = this.sumSceneWeights(slot);
               if(slot == 0) {
                  sprites[slot + 3].drawAtCell(graphics, screenX, this.cellScreenY(row), objectAt(this.cellIndexGrid[row][col]) - 1);
               } else {
                  sprites[slot + 3].drawAtCell(graphics, screenX, this.cellScreenY(row), objectAt(this.cellIndexGrid[row][col]) - 1 - this.sumSceneWeights(slot - 1));
               }
            }
         }

         if(sprites[10] != null) {
            sprites[10].drawAtCell(graphics, screenX, this.cellScreenY(row), objectAt(this.cellIndexGrid[row][col]) - 1 - this.lastOffset);
         }
      }

      if(topAt(this.cellIndexGrid[row][col]) > 0 && sprites[9] != null && topAt(this.cellIndexGrid[row][col]) <= this.sumTopWeights(0)) {
         sprites[9].drawAtCell(graphics, screenX, this.cellScreenY(row), topAt(this.cellIndexGrid[row][col]) - 1);
      }

   }

   public SceneRenderer(GameScreen owner) {
      this.gridRows = 40;
      this.gridCols = 10;
      this.cumulativeGap = 0;
      this.unusedByte = 0;
      this.cumulativeRank = 0;
      this.lastOffset = 0;
      this.cumulativeRowSum = 0;
      // There is one weight per layout entry: the number of terrain tile values each sheet covers.
      this.groundWeights = new byte[]{3, 1, 1, 1, 1, 1, 2, 1, 1};
      this.owner = owner;
      this.cameraX = -6;
      this.cameraY = 0;
      this.cellWidth = 32;
      this.cellHeight = 16;
      this.activeBuffer = 0;
      this.viewWidth = 300;
      this.viewHeight = 320;
      this.cellIndexGrid = new int[this.gridRows][this.gridCols];
      if(this.bufferA == null) {
         this.bufferA = Image.createImage(this.viewWidth, this.viewHeight);
      }

      if(this.bufferB == null) {
         this.bufferB = Image.createImage(this.viewWidth, this.viewHeight);
      }

      this.graphicsA = this.bufferA.getGraphics();
      this.graphicsB = this.bufferB.getGraphics();
      this.setOrigin(-16, -8);
      // Slots 0-2 hold ground sheets, 3-8 scene sheets, 9 the top layer and 10 the stage's own sheet. The
      // array is static, so a new renderer replaces every slot.
      sprites = new SpriteAnimation[11];
   }

   public static byte eventAt(int index) {
      return !isInBounds(index)?0:layerEvent[index / GameScreen.mapHeight][index % GameScreen.mapHeight];
   }

   private static boolean isInBounds(int index) {
      // True only for 0 <= index < mapWidth * mapHeight.
      return ((index < 0?1:0) | (index >= GameScreen.mapWidth * GameScreen.mapHeight?1:0)) == 0;
   }
}
