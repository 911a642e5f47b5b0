/*
 * Draws single cells cut from a sprite sheet laid out as a grid of equal cells, and steps frame
 * sequences through them. Each sequence is a byte array of cell numbers with its own tick count,
 * and frameIndex counts ticks, so the shown cell is sequence[frameIndex / ticks]. Sequences are
 * added with addSequence or setSequences and advanced by setCurrentSeq or setSecondarySeq only
 * while GameScreen flags allow. Drawing goes through drawCell, which clips to one cell and offsets
 * the whole sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation implements UiConstants {
  private int cellWidth;
  private int cellHeight;
  private int columns;
  public int clipToPlayer;
  private int seqCount;
  private int currentSeq;
  private int secondSeq;
  private int shiftX;
  private int shiftY;
  private Image image;
  private byte[][] sequences;
  private int[] frameIndex;
  private byte[] frameCounts;
  private int offsetX;
  private int offsetY;
  GameScreen game;

  public SpriteAnimation(int cellWidth, int cellHeight) {
    this.clipToPlayer = 0;
    this.seqCount = 0;
    this.currentSeq = 0;
    this.secondSeq = 0;
    this.shiftX = 0;
    this.shiftY = 0;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.sequences = new byte[10][];
    this.frameIndex = new int[10];
    this.frameCounts = new byte[10];
  }

  public SpriteAnimation(Image image, int cellWidth, int cellHeight) {
    this(cellWidth, cellHeight);
    this.setImage(image);
  }

  public void resetFrame(int seq) {
    this.frameIndex[seq] = 0;
  }

  public void setAnchor(int dx, int dy) {
    this.shiftX = dx;
    this.shiftY = dy;
  }

  public void draw(Graphics g) {
    // Example: a tick count of 4 and frameIndex 9 give entry 9/4 = 2 of the current sequence. That
    // cell number is then split into column and row using columns.
    byte cell = this.sequences[this.currentSeq][this.frameIndex[this.currentSeq] / this.frameCounts[this.currentSeq]];
    this.drawCell(g, this.offsetX, this.offsetY, cell % this.columns, cell / this.columns);
  }

  public void drawAt(Graphics g, int x, int y) {
    byte cell = this.sequences[this.secondSeq][this.frameIndex[this.secondSeq] / this.frameCounts[this.secondSeq]];
    this.drawCell(g, x, y, cell % this.columns, cell / this.columns);
  }

  /**
   * Applies the shift from setAnchor, as setPosition does for draw; drawAt applies no shift.
   */
  public void drawAtCell(Graphics g, int cx, int cy, int cell) {
    this.drawCell(g, cx - this.shiftX, cy - this.shiftY, cell % this.columns, cell / this.columns);
  }

  /**
   * Example: with 21x19 cells and 3 columns, cell 4 is column 1, row 1, so the sheet is drawn at
   * (x-21, y-19) and the clip shows only that cell. clipToPlayer 1 narrows the clip further to a
   * fixed rectangle.
   */
  public void drawCell(Graphics g, int x, int y, int col, int row) {
    g.setClip(x, y, this.cellWidth, this.cellHeight);
    if (this.clipToPlayer == 1) {
      g.clipRect(108, 85, 22, 43);
    }

    g.drawImage(this.image, x - this.cellWidth * col, y - this.cellHeight * row, 20);
    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  public void setImage(Image image) {
    if (this.image != null) {
      this.image = null;
    }

    this.image = image;
    // columns is set only here, so an image must be set before any draw.
    this.columns = this.image.getWidth() / this.cellWidth;
  }

  /**
   * Up to ten sequences fit the arrays the constructor creates.
   */
  public void addSequence(byte[] frames, byte tick) {
    this.frameCounts[this.seqCount] = tick;
    this.sequences[this.seqCount] = frames;
    this.frameIndex[this.seqCount] = 0;
    ++this.seqCount;
  }

  public void setSequences(byte[][] seqs, byte[] counts) {
    this.frameCounts = counts;
    this.sequences = seqs;
    this.seqCount = seqs.length;
  }

  public void advanceIfActive(int seq) {
    if (GameScreen.walking || GameScreen.animating) {
      // Wraps at length times ticks. Example: 3 cells at 4 ticks each cycle through indices 0 to
      // 11, showing each cell for 4 ticks.
      this.frameIndex[seq] = (this.frameIndex[seq] + 1) % (this.sequences[seq].length * this.frameCounts[seq]);
    }

  }

  public void setPosition(int x, int y) {
    // The shift is subtracted here, so draw does not apply it again.
    this.offsetX = x - this.shiftX;
    this.offsetY = y - this.shiftY;
  }

  public void drawFrame(Graphics g, int x, int y, int seq) {
    this.drawAtCell(g, x, y, this.sequences[seq][this.frameIndex[seq] / this.frameCounts[seq]]);
  }

  public void advanceIfNpcActive(int seq) {
    if (GameScreen.npcActive) {
      this.frameIndex[seq] = (this.frameIndex[seq] + 1) % (this.sequences[seq].length * this.frameCounts[seq]);
    }

  }

  public void setCurrentSeq(int seq) {
    this.currentSeq = seq;
    this.advanceIfActive(this.currentSeq);
  }

  public void setSecondarySeq(int seq) {
    this.secondSeq = seq;
    this.advanceIfNpcActive(this.secondSeq);
  }

  public void setFrameIndex(int index) {
    this.frameIndex[this.currentSeq] = index;
  }
}
