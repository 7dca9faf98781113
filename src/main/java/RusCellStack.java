import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

class RusCellStack {

  private int             spacingX, stackHeight, cardCount, cards[], type, index;
  private RuscellDesk     desk;
  private int             originX = 0;
  private int             originY = 0;
  private final int       spacingY = 17;

  public RusCellStack(RuscellDesk desk_, int index_, int width, int height) {
    desk = desk_;
    index = index_;
    // Stacks 0-7 are play columns, 8-11 are temp cells, and 12 and up are foundations.
    if (index < 8)
      type = RuscellDesk.typePlay;
    else
      if (index < 12)
        type = RuscellDesk.typeTemp;
      else
        type = RuscellDesk.typeDone;
    spacingX = width;
    stackHeight = height;
    // A column holds at most 21 cards; there is no bounds check here.
    cards = new int[21];
    reset();
  }

  void addCard(int i) {
    // Temp cells and foundations hold one visible card, so adding overwrites slot 0; only columns
    // grow.
    switch (type) {
      case RuscellDesk.typeTemp:
        cardCount = 1;
        break;
      case RuscellDesk.typeDone:
        cardCount = 1;
        break;
      case RuscellDesk.typePlay:
        cardCount++;
        break;
    }
    cards[cardCount - 1] = i;
  }

  /**
   * Counts the run from the top card downward while each lower card allows the one above it,
   * stopping at the first break.
   */
  public int countMovableSuit() {
    int i;

    if (cardCount <= 1)
      return cardCount;
    else {
      int count = 1;
      for (i = cardCount - 1; i > 0; i--)
        if (!desk.isCardAllowed(cards[i - 1], cards[i]))
          break;
        else
          count++;
      return count;
    }
  }

  void drawCard(Graphics g, boolean visible, int i)    // draws ith card at its position in the stack
  {
    desk.paintCard(g, visible, originX, originY + i * spacingY, cards[i]);
  }

  void drawStack(Graphics g)   // draws all cards of the stack, or an empty placeholder if there are none
  {
    if (!isEmpty()) {
      for (int i = 0; i < cardCount; i++)
        drawCard(g, true, i);
    } else
      drawCard(g, false, 0);
  }

  void drawTopCard(Graphics g) // draws the top card, or an empty placeholder if the stack is empty
  {
    if (isEmpty())
      drawCard(g, false, 0);
    else
      drawCard(g, true, cardCount - 1);
  }

  int getIthCard(int i) {
    return cards[i];
  }

  int getNCards() {
    return cardCount;
  }

  int getType() {
    return type;
  }

  public boolean isEmpty() {
    if (cardCount == 0)
      return true;
    else
      return false;
  }

  public boolean isInside(int x, int y) {
    // Columns have no bottom limit, because they extend downward as cards are added.
    if (x >= originX && x <= originX + spacingX) {
      if (y < originY)
        return false;				// above top limit
      if ((type != RuscellDesk.typePlay) && y > originY + stackHeight)
        return false;				// below bottom
      return true;
    } else
      return false;
  }

  void paintSelection(Graphics g) {
    drawTopCard(g);
    g.setColor(Color.black);
    g.setXORMode(Color.white);
    // XOR fill inverts the top card in place; repeating the call restores it.
    g.fillRect(originX, originY + (cardCount - 1) * spacingY, Cards.CARDW, Cards.CARDH);
    g.setPaintMode();
  }

  void putCard(Graphics g, int i) {   // adds card to stack then displays it
    addCard(i);
    drawTopCard(g);
  }

  int removeCard(Graphics g)    // erases and removes card from stack, then draws the card underneath (if there is one)
  {
    int topCard = topCard();
    switch (type) {
      case RuscellDesk.typeTemp:
        cards[0] = -1;
        cardCount = 0;
        break;  // cells
      case RuscellDesk.typeDone:
        // A foundation keeps one card value and steps it rather than popping. The cardRank result
        // picks the step: 0 adds 12, -1 empties the stack, -2 leaves it and only redraws, and
        // anything else subtracts 1.
        switch (desk.cardRank(topCard)) {  // aces
          case 0:
            cards[0] = cards[0] + 12;
            break;
          case -1:
            cards[0] = -1;
            cardCount = 0;
            break;
          case -2:
            drawTopCard(g);
            return topCard;
          default:
            cards[0]--;
            break;
        }
        break;
      case RuscellDesk.typePlay:
        // Draws the empty placeholder at the slot just above the last index before the count
        // drops.
        drawCard(g, false, cardCount);
        cardCount--;
        cards[cardCount] = -1;
        break; // columns
    }
    drawTopCard(g);
    return topCard;
  }

  public void reset() {
    for (int i = 0; i < 21; i++)
      cards[i] = -1;
    cardCount = 0;
  }

  public void setOffsets(Graphics g) { // calculate positions based on defined sizes and drawing area
    Dimension d = desk.size();
    switch (type) {
      case RuscellDesk.typeTemp:
        originY = 0;
        originX = (index - 8) * spacingX;
        break;
      case RuscellDesk.typeDone:
        originY = 0;
        // Foundations align to the right edge. Index 12 sits at width - 4 * spacingX, and index
        // 15 at width - spacingX.
        originX = d.width - (4 - (index - 12)) * spacingX;
        break;
      default:
        originY = stackHeight + 3;
        // Eight columns share the leftover width as nine equal gaps. Example: width 600 with
        // spacingX 71 gives (600 - 568) / 9 = 3.
        int gap = (d.width - 8 * spacingX) / 9;
        originX = gap + index * (gap + spacingX);
    }
  }

  public int topCard() {
    if (cardCount < 1)
      return -1;
    else
      return cards[cardCount - 1];
  }
}
