/*
 * Builds the 52 card face images of a deck once, in memory, by pasting cropped pieces of a few
 * loaded sheet images onto blank card-sized images, and hands them out by index. The constructor
 * loads every source image and blocks on the MediaTracker until all are ready. It then crops
 * corner digits and suit symbols for each suit and rank with cropImage, and draws pips or a
 * picture onto the card at index suit * 13 + rank. cropImage relies on the source sizes being
 * known, so it only works after that wait.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;

public class Cards {
  public final static int CARDW  = 71;
  public final static int CARDH  = 105;
  /**
   * There is room for 54 images, but only indices 0 to 51 receive a face, and getCardImage never
   * returns the last two.
   */
  public final static int NCARDS = 54;
  private Image           digits, suitBig, suitSmall, ace, jack, queen, king, cardFace, cardImages[];
  private Applet          applet;
  /**
   * Group 0 holds the source sheets and group 1 holds every crop; cropImage waits on group 1 after
   * each addition.
   */
  private MediaTracker    tracker;

  public Cards(Applet cardApplet) {
    int i, suitNo, rank;
    Image suitSmall1, suitSmall2, suitBig1, suitBig2, digit1, digit2;
    Graphics g;

    applet = cardApplet;
    cardImages = new Image[NCARDS];
    // Each slot starts as an opaque white card-sized image that the later drawing paints onto.
    for (i = 0; i < NCARDS; i++)
      cardImages[i] = newCardImage();
    URL codebase = applet.getCodeBase();
    cardFace = applet.getImage(codebase, "cardface.gif");
    digits = applet.getImage(codebase, "Digits.gif");
    suitBig = applet.getImage(codebase, "suit16b.gif");
    suitSmall = applet.getImage(codebase, "suit11b.gif");
    ace = applet.getImage(codebase, "tuz.gif");
    jack = applet.getImage(codebase, "valet1.gif");
    queen = applet.getImage(codebase, "dama1.gif");
    king = applet.getImage(codebase, "korol1.gif");
    // All source sheets share tracker ID 0, so the single waitForAll below blocks until each is
    // loaded or failed before any cropping reads their sizes.
    tracker = new MediaTracker(applet);
    tracker.addImage(cardFace, 0);
    tracker.addImage(digits, 0);
    tracker.addImage(suitBig, 0);
    tracker.addImage(suitSmall, 0);
    tracker.addImage(ace, 0);
    tracker.addImage(jack, 0);
    tracker.addImage(queen, 0);
    tracker.addImage(king, 0);
    try {
      tracker.waitForAll();
    } catch (InterruptedException e) {
    }
    // Only the 52 playing cards get the card face background; slots 52 and 53 stay plain white.
    for (i = 0; i < 52; i++)
      cardImages[i].getGraphics().drawImage(cardFace, 0, 0, applet);
    for (suitNo = 0; suitNo < 4; suitNo++) {
      // Suit sheets are treated as a 4-by-2 grid. Row 0, column suitNo gives the upper symbol, and
      // row 1, column 3 - suitNo gives the copy used for the lower half, so suit 1 uses column 1
      // of row 0 and column 2 of row 1.
      suitSmall1 = cropImage(suitSmall, suitNo, 0, 4, 2);
      suitSmall2 = cropImage(suitSmall, 3 - suitNo, 1, 4, 2);
      suitBig1 = cropImage(suitBig, suitNo, 0, 4, 2);
      suitBig2 = cropImage(suitBig, 3 - suitNo, 1, 4, 2);
      for (rank = 0; rank < 13; rank++) {
        // The digits sheet is a 17-by-4 grid. Suits 0 and 1 take rows 0 and 3, and suits 2 and 3
        // take rows 1 and 2. Ranks below 9 use column rank, while ranks 9 to 12 skip four columns,
        // so rank 10 uses column 14. The second copy uses column 16 minus that, here 2.
        if (suitNo < 2 && rank < 9) {
          digit1 = cropImage(digits, rank, 0, 17, 4);
          digit2 = cropImage(digits, 16 - rank, 3, 17, 4);
        } else
          if (suitNo < 2 && rank >= 9) {
            digit1 = cropImage(digits, rank + 4, 0, 17, 4);
            digit2 = cropImage(digits, 16 - (rank + 4), 3, 17, 4);
          } else
            if (suitNo >= 2 && rank < 9) {
              digit1 = cropImage(digits, rank, 1, 17, 4);
              digit2 = cropImage(digits, 16 - rank, 2, 17, 4);
            } else {
              digit1 = cropImage(digits, rank + 4, 1, 17, 4);
              digit2 = cropImage(digits, 16 - (rank + 4), 2, 17, 4);
            }
        // Rank 0 is the two and rank 12 the ace, so suit 2 with rank 12 lands at index 38.
        g = cardImages[suitNo * 13 + rank].getGraphics();
        // left places a single pip in the middle column, and right - 15 puts the right pip column
        // at x 39.
        int right = 54;
        int left = 27;
        // rank + 2 gives the card value. Lower pips use suitBig2 at 70 - x - 17, which mirrors an
        // upper pip's x, so 15 maps to 38 and 39 maps to 14.
        switch (rank + 2) {
          case 2:
            g.drawImage(suitBig1, left, 20, applet);
            g.drawImage(suitBig2, 70 - left - 17, 67, applet);
            break;
          case 3:
            g.drawImage(suitBig1, left, 16, applet);
            g.drawImage(suitBig2, 70 - left - 17, 71, applet);
            g.drawImage(suitBig1, left, 44, applet);
            break;
          // Case 5 has no break: it draws the centre pip, then falls through into case 4 for the
          // four corner pips.
          case 5:
            g.drawImage(suitBig1, 25, 44, applet);
          case 4:
            g.drawImage(suitBig1, 15, 16, applet);
            g.drawImage(suitBig2, 38, 71, applet);
            g.drawImage(suitBig1, right - 15, 16, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 71, applet);
            break;
          case 6:
            g.drawImage(suitBig1, 15, 14, applet);
            g.drawImage(suitBig2, 38, 73, applet);
            g.drawImage(suitBig1, right - 15, 14, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 73, applet);
            g.drawImage(suitBig1, 15, 44, applet);
            g.drawImage(suitBig1, right - 15, 44, applet);
            break;
          case 7:
            g.drawImage(suitBig1, 15, 12, applet);
            g.drawImage(suitBig2, 38, 75, applet);
            g.drawImage(suitBig1, right - 15, 12, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 75, applet);
            g.drawImage(suitBig1, 15, 48, applet);
            g.drawImage(suitBig1, right - 15, 48, applet);
            g.drawImage(suitBig1, left, 31, applet);
            break;
          case 8:
            g.drawImage(suitBig1, 15, 12, applet);
            g.drawImage(suitBig2, 38, 75, applet);
            g.drawImage(suitBig1, right - 15, 12, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 75, applet);
            g.drawImage(suitBig1, 15, 34, applet);
            g.drawImage(suitBig2, 38, 53, applet);
            g.drawImage(suitBig1, right - 15, 34, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 53, applet);
            break;
          case 9:
            g.drawImage(suitBig1, 15, 10, applet);
            g.drawImage(suitBig2, 38, 77, applet);
            g.drawImage(suitBig1, right - 15, 10, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 77, applet);
            g.drawImage(suitBig1, 15, 30, applet);
            g.drawImage(suitBig2, 38, 57, applet);
            g.drawImage(suitBig1, right - 15, 30, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 57, applet);
            g.drawImage(suitBig1, left, 44, applet);
            break;
          case 10:
            g.drawImage(suitBig1, 15, 10, applet);
            g.drawImage(suitBig2, 38, 77, applet);
            g.drawImage(suitBig1, right - 15, 10, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 77, applet);
            g.drawImage(suitBig1, 15, 34, applet);
            g.drawImage(suitBig2, 38, 53, applet);
            g.drawImage(suitBig1, right - 15, 34, applet);
            g.drawImage(suitBig2, 70 - (right - 15) - 17, 53, applet);
            g.drawImage(suitBig1, left, 22, applet);
            g.drawImage(suitBig2, 70 - left - 17, 65, applet);
            break;
          case 11:
            // Picture cards draw the whole picture from the card's left edge at y -10, so its top
            // 10 rows fall outside the card.
            g.drawImage(jack, 0, -10, applet);
            break;
          case 12:
            g.drawImage(queen, 0, -10, applet);
            break;
          case 13:
            g.drawImage(king, 0, -10, applet);
            break;
          case 14:
            g.drawImage(ace, 8, 10, applet);
            break;
          default:
            break;
        }
        // The corner marks are drawn after the pips so they sit on top. The second pair, at CARDH
        // - 30 and CARDH - 20, sits near the bottom-right corner.
        g.drawImage(suitSmall1, 3, 18, applet);
        g.drawImage(suitSmall2, 56, CARDH - 30, applet);
        g.drawImage(digit1, 2, 2, applet);
        g.drawImage(digit2, 55, CARDH - 20, applet);
      }
    }
  }

  private Image newCardImage()  // creates an image to hold a card
  {
    Image im = applet.createImage(CARDW, CARDH);
    Graphics g = im.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, CARDW, CARDH);
    return im;
  }

  public int getCardH() {
    return CARDH;
  }

  /**
   * Indices outside 0 to 51 yield card 0 instead of throwing.
   */
  public Image getCardImage(int i) {
    if (i >= 0 && i <= 51)
      return cardImages[i];
    else
      return cardImages[0];
  }

  public int getCardW() {
    return CARDW;
  }

  private Image cropImage(Image im, int x, int y, int nHorizontalBlocks, int nVerticalBlocks) // crops a sub-image out of the input image, determined by the source images height
                                                                                              // and width as well as parameters passed in
  {
    // Integer division splits the source into equal blocks, so any leftover pixels on the right or
    // bottom are never selected. For a 170-wide sheet in 17 columns the blocks are 10 pixels wide,
    // and x = 14 crops from pixel 140.
    int blockH = im.getWidth(applet) / nHorizontalBlocks;
    int blockV = im.getHeight(applet) / nVerticalBlocks;
    CropImageFilter filter = new CropImageFilter(x * blockH, y * blockV, blockH, blockV);
    Image im1 = applet.getToolkit().createImage(new FilteredImageSource(im.getSource(), filter));
    // Each crop joins group 1 and is waited on at once, so the returned image is ready to draw;
    // waitForID(1) also covers every earlier crop.
    tracker.addImage(im1, 1);
    try {
      tracker.waitForID(1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return im1;
  }

}
