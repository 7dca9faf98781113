/*
 * Draws and runs a card-solitaire table on an AWT canvas made of sixteen stacks: indices 0–7 are
 * play columns, 8–11 are single-card temp cells and 12–15 are foundations. A mouse press selects a
 * source stack and a second press picks a destination; isMovePossible checks the move, and setMove
 * turns it into a queue of single-card steps in moveArray. Painting is driven by the flagPaint
 * code: move(), moveAuto(), moveUndo() and doGameOver() only set a code and call repaint, and
 * update performs one step for that code. moveArray, moveIndex and totalMoves are shared by queued
 * moves, automatic foundation moves and undo.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

class RuscellDesk extends Canvas {
  private Ruscell game;
  private int playColumns = 8; // number of play columns
  private Cards cardDeck = null;

  /**
   * Codes read by update: -1 or 0 repaint everything, 2 draw the selection, 3 erase it, 4 one
   * queued move step, 5 one automatic foundation move, 6 one undo step, 11 a random card; 10 marks
   * an update already running.
   */
  int flagPaint = -1; // pending paint action, -1 when idle

  RusCellStack[] stack; // play columns, temp cells and foundations

  private Color backColor; // background color

  static final int typeTemp = 0;
  static final int typeDone = 1;
  static final int typePlay = 2;

  private boolean needsOffsets = true; // true - stack offsets must be recalculated

  boolean flagMoveStored = false; // last move can be undone

  RusCellStack deselected = null; // stack that was just deselected
  RusCellStack moveTarget = null; // destination of the current move
  RusCellStack moveColumn; // empty column used for multi-card moves

  int moveCount;

  RusCellStack moveArray[][]; // source/destination pairs of queued moves

  /**
   * Written by each isMovePossible call and read by setMove, so setMove must follow the
   * isMovePossible check for the same pair with no other check in between.
   */
  int totalCardsToMove;
  int moveIndex; // current position in moveArray
  int totalMoves; // number of entries in moveArray

  private RusCellStack selected = null; // stack the move starts from

  boolean autoInProgress = false;
  boolean undoInProgress = false;
  boolean moveInProgress = false;

  private int lastX = -1;
  private int lastY = -1;

  Cursor moveCursor;
  Cursor defaultCursor;

  int[] fillArray = new int[4];

  public RuscellDesk(Ruscell gameobj) {
    // Constructor
    game = gameobj;
    backColor = new Color(0x008000);
    setBackground(backColor);

    // generate deck
    cardDeck = new Cards(game);

    // Create Stacks
    stack = new RusCellStack[16];
    // Each stack is told its own index, which is how its type (play, temp or foundation) is tied
    // to its position.
    for (int i = 0; i < 16; i++)
      stack[i] = new RusCellStack(this, i, cardDeck.getCardW(), cardDeck.getCardH());

    moveArray = new RusCellStack[100][2];
    resetDesk();
    // If a cursor cannot be created, the error is swallowed and the field stays null; setMyCursor
    // swallows the same errors.
    try {
      moveCursor = new Cursor(Cursor.MOVE_CURSOR);
      defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    }
    catch (NoSuchMethodError err) {;}
    catch (SecurityException err) {;}
  }

  void clearTemp(RusCellStack column) {
    // Empties only the temp cells that the last fillTemp filled, highest index first, queuing one
    // move per cell onto the given column.
    for (int i = 3; i >= 0; i--) {
      if (fillArray[i] != -1)
        fillOne(stack[i + playColumns], column);
    }
  }

  boolean columnSelect(RusCellStack column) {
    if (selected == column) {
      flagPaint = 3;
      deselected = selected;
      selected = null;
      repaint();
      return true;
    }

    // Clicking the selected stack again deselects it (handled above); otherwise an empty temp or
    // play stack cannot become a source, and a foundation can only be a destination.
    switch (column.getType()) {
      case typeTemp:
        if (selected == null) {
          if (column.isEmpty())
            return true;
          selected = column;
          flagPaint = 2;
          repaint();
          return true;
        }

        if (isMovePossible(selected, column))
          return setMove(column);
        break;
      case typeDone:
        if (isMovePossible(selected, column))
          return setMove(column);
        break;
      case typePlay:
        if (selected == null) {
          if (column.isEmpty())
            return true;
          selected = column;
          flagPaint = 2;
          repaint();
          return true;
        }
        if (isMovePossible(selected, column))
          return setMove(column);
        break;
    }
    return true;
  }

  int countMovableCards(RusCellStack selStack, RusCellStack dstStack) {
    // Counts one card for the hand plus one per empty temp cell, doubled when an empty play column
    // other than source and destination exists; for example two empty cells and a spare column
    // give (1 + 2) * 2 = 6. The last such column is stored in moveColumn for setMove.
    int movableCards = 1;
    for (int i = 8; i < 12; i++) {
      if (stack[i].isEmpty())
        movableCards++;
    }
    boolean foundEmptyColumn = false;
    for (int i = 0; i < playColumns; i++) {
      if (stack[i].isEmpty() && selStack != stack[i] && dstStack != stack[i]) {
        foundEmptyColumn = true;
        moveColumn = stack[i];
      }
    }
    if (foundEmptyColumn)
      movableCards *= 2;
    return movableCards;
  }

  public void dealHand() {
    // Shuffle and deal the deck
    boolean[] gameCardDealt = new boolean[52]; // 52 - number of cards
    for (int i = 0; i < 52; i++) {
      gameCardDealt[i] = false;
    }
    resetDesk();

    int cardNo;
    // Each card number is drawn at random and, if already dealt, probed upward with wraparound to
    // the next free number; dealing round-robin puts seven cards in columns 0–3 and six in columns
    // 4–7.
    for (int i = 0; i < 52; i++) {
      cardNo = (int) (Math.random() * 52);
      if (cardNo > 51)
        cardNo = 0;
      while (gameCardDealt[cardNo] == true) {
        cardNo++;
        if (cardNo > 51)
          cardNo = 0;
      }
      gameCardDealt[cardNo] = true;
      stack[i % playColumns].addCard(cardNo);
    }
    flagPaint = -1;
    repaint();
  }

  private void resetDesk() {
    for (int i = 0; i < 16; i++) {
      stack[i].reset();
    }
    selected = null;
    resetProgressFlags();
    flagPaint = -1;
  }

  public void doGameOver() {
    if (flagPaint != -1)
      return;

    flagPaint = 11;
    repaint();
  }

  private void drawRandomCard(Graphics g) {
    // Draw a random card at a random position on the table
    int cardN = randomInt(0, 51);

    Dimension d = size();

    // randomInt is inclusive at both ends, so the card image always fits inside the canvas.
    int newX = randomInt(0, d.width - 1 - cardDeck.getCardW());

    int newY = randomInt(0, d.height - 1 - cardDeck.getCardH() - 1);

    g.drawImage(cardDeck.getCardImage(cardN), newX, newY, this);
  }

  void drawSelectedImage(Graphics g, int x, int y) {
    g.setColor(Color.blue);
    for (int i = 0; i < 5; i++)
      g.drawRect(x + 10 + i * 5, y + 10 + i * 5, 53 - i * 10, 77 - i * 10);
  }

  void fillOne(RusCellStack source, RusCellStack destination) {
    // moveIndex is pre-incremented, so callers start it at -1 to make the first queued entry land
    // at index 0.
    moveIndex++;
    moveArray[moveIndex][0] = source;
    moveArray[moveIndex][1] = destination;
  }

  int fillTemp(RusCellStack source, int nCards) {
    for (int i = 0; i < 4; i++)
      fillArray[i] = -1;

    // Stops while one card is still left, so the last card of a sequence never goes to a temp
    // cell; the return value is the number of cards not parked.
    for (int i = 0; i < 4; i++) {
      if (nCards < 2)
        break;
      if (stack[i + playColumns].isEmpty()) {
        fillArray[i] = 0;
        fillOne(source, stack[i + playColumns]);
        nCards--;
      }
    }
    return nCards;
  }

  boolean gameLost() {
    // Foundations are skipped as sources because isMovePossible never allows moving from them.
    for (int src = 0; src < 12; src++) {
      for (int dst = 0; dst < 16; dst++) {
        if (src != dst) {
          if (isMovePossible(stack[src], stack[dst]))
            return false;
        }
      }
    }
    return true;
  }

  boolean gameOver() {
    for (int i = 0; i < 12; i++) {
      if (!stack[i].isEmpty())
        return false;
    }
    return true;
  }

  /**
   * The placed card must differ in color from the base card and rank exactly one below it.
   */
  boolean isCardAllowed(int baseCard, int placedCard) {
    if (suitColor(baseCard) == suitColor(placedCard))
      return false;

    if (cardRank(baseCard) == (cardRank(placedCard) + 1))
      return true;

    return false;
  }

  boolean isMovePossible(RusCellStack source, RusCellStack destination) {
    if (source == null)
      return false;

    if (source == destination)
      return false;

    if (source.getType() == typeDone)
      return false;

    totalCardsToMove = 1;

    if (destination.getType() == typePlay) {
      int destinationCard = destination.topCard();
      // An empty play column accepts any single card from a temp cell; from another column it
      // takes the longest movable run, capped by the slots from countMovableCards.
      if (destinationCard == -1) {
        if (source.getType() != typePlay)
          return true;

        int availableSlots = countMovableCards(source, destination);
        totalCardsToMove = source.countMovableSuit();
        if (totalCardsToMove > availableSlots)
          totalCardsToMove = availableSlots;
        return true;
      }

      int sourceCard = source.topCard();

      if (cardRank(destinationCard) <= cardRank(sourceCard))
        return false;

      if (source.getType() == typePlay) {
        // The rank gap gives how many source cards must move; for example a destination rank 9
        // over a source top rank 6 means the last three cards, ranked 8, 7 and 6, must each
        // alternate color and step down by one.
        int n = cardRank(destinationCard) - cardRank(sourceCard);
        if (source.getNCards() < n)
          return false;
        int previousCard = destinationCard;
        for (int i = source.getNCards() - n; i < source.getNCards(); i++) {
          if (!isCardAllowed(previousCard, source.getIthCard(i)))
            return false;
          previousCard = source.getIthCard(i);
        }
        int availableSlots = countMovableCards(source, destination);
        totalCardsToMove = n;
        if (n > availableSlots)
          return false;
        return true;
      }

      if (!isCardAllowed(destinationCard, sourceCard))
        return false;
      return true;

    } // end of play stack

    // An empty foundation accepts only a card with number % 13 == 12 (the ace), and after that
    // only the same suit one rank higher.
    if (destination.getType() == typeDone) {
      int sourceCard = source.topCard();
      if (sourceCard == -1)
        return false;

      if (destination.isEmpty()) {
        if ((sourceCard % 13) == 12)
          return true;
        else
          return false;
      } else {
        if ((sourceCard / 13) == (destination.topCard() / 13)) {
          if (cardRank(sourceCard) == cardRank(destination.topCard()) + 1) // cardRank returns -1 for ace, so add 1
            return true;
        }
      }
      return false;
    }

    // Any other destination is a temp cell, which takes one card only when empty.
    if (destination.isEmpty())
      return true;

    return false;
  }

  public boolean mouseDown(Event event, int x, int y) {
    if (autoInProgress || undoInProgress || moveInProgress)
      return false;

    if (flagPaint != -1)
      return false;

    for (int i = 0; i < 16; i++) {
      if (stack[i].isInside(x, y)) {
        // A squared distance below 1 means the press is on the exact pixel of the previous one; on
        // the selected stack this counts as a double click.
        if ((lastX - x) * (lastX - x) + (lastY - y) * (lastY - y) < 1) {
          if (selected == stack[i]) {
            if (moveDoubleClick()) {
              lastX = x;
              lastY = y;
              return true;
            }
          }
        }
        lastX = x;
        lastY = y;
        return columnSelect(stack[i]);
      }
    }
    lastX = x;
    lastY = y;
    return false;
  }

  public boolean mouseMove(Event event, int x, int y) {
    setMyCursor(defaultCursor);

    if (autoInProgress || undoInProgress || moveInProgress)
      return false;

    if (flagPaint != -1)
      return false;

    if (selected == null)
      return false;

    if (!game.gameOnDisplay)
      return false;

    for (int i = 0; i < 16; i++) {
      // Shows the move cursor only over a stack that is a legal destination for the current
      // selection.
      if (stack[i].isInside(x, y) && isMovePossible(selected, stack[i])) {
        setMyCursor(moveCursor);
        return true;
      }
    }
    setMyCursor(defaultCursor);
    return false;
  }

  void move() {
    if (flagPaint != -1)
      return;

    flagPaint = 4;
    repaint();
  }

  void moveAuto() {
    if (flagPaint != -1)
      return;

    flagPaint = 5;
    repaint();
  }

  void moveAutoCard(Graphics g) {
    // Finds the lowest rank across the foundations. An empty foundation gives cardRank(-1) = -2, so
    // lowRank becomes -1 after the increment, which is the ace. Only cards of that rank or one
    // above are moved automatically.
    int lowRank = 13;
    for (int i = 12; i < 16; i++) {
      if (cardRank(stack[i].topCard()) < lowRank)
        lowRank = cardRank(stack[i].topCard());
    }

    // Foundations already on the same card rank leave lowRank at the lowest next rank needed;
    // cards of rank lowRank + 1 go up only onto a foundation of their own suit.
    lowRank++;

    for (int i = 0; i < 12; i++) {
      int card = stack[i].topCard();
      if (card == -1)
        continue;

      if (cardRank(card) == lowRank) {
        for (int j = 12; j < 16; j++) {
          if (stack[j].isEmpty()) {
            putAndMoveCard(g, stack[i], stack[j]);
            return;
          }

          if ((card / 13) == (stack[j].topCard() / 13)) {
            putAndMoveCard(g, stack[i], stack[j]);
            return;
          }
        }
        continue;
      }

      if (cardRank(card) == (lowRank + 1)) {
        for (int j = 12; j < 16; j++) {
          if (stack[j].isEmpty())
            continue;

          if (cardRank(card) == cardRank(stack[j].topCard()) + 1) {
            if ((card / 13) == (stack[j].topCard() / 13)) {
              putAndMoveCard(g, stack[i], stack[j]);
              return;
            }
          }
        }
      }
    }

    // No card could move, so the sequence ends; moveIndex points at the last recorded step so undo
    // can walk back through both the user move and the automatic ones.
    autoInProgress = false;
    moveIndex = totalMoves - 1;
    flagMoveStored = true;

    if (gameOver()) {
      game.updateScore(true);
      game.gameOnDisplay = false;
      flagMoveStored = false; //so you cannot return
    }

    if (gameLost()) {
      game.results.setText("YOU HAVE LOST THE GAME. NO POSSIBLE MOVE");
    }
  }

  void moveCardFromSrcToDst(Graphics g, RusCellStack source, RusCellStack destination) {
    destination.putCard(g, source.removeCard(g));
  }

  boolean moveDoubleClick() {
    // A double click prefers a foundation, then the first empty temp cell; it does nothing if
    // neither accepts the selection.
    for (int i = 12; i < 16; i++) {
      if (isMovePossible(selected, stack[i])) {
        return setMove(stack[i]);
      }
    }

    for (int i = 8; i < 12; i++) {
      if (stack[i].isEmpty()) {
        if (isMovePossible(selected, stack[i])) {
          return setMove(stack[i]);
        }
      }
    }
    return false;
  }

  void moveUndo() {
    if (flagPaint != -1)
      return;

    flagPaint = 6;
    repaint();
  }

  public void paint(Graphics g) {
    if (cardDeck == null) {
      g.setColor(Color.white);
      g.drawString("Loading cards...", 15, 15);
      return;
    }

    if (flagPaint != -1)
      return;

    update(g);
  }

  void paintCard(Graphics g, boolean drawCard, int x, int y, int cardNo) {
    if (!drawCard || cardNo < 0) {
      g.setColor(backColor);
      g.fillRect(x, y, cardDeck.getCardW(), cardDeck.getCardH());
      // An outline is drawn only for slots in the top row of the table (y less than one card
      // height), where the temp cells and foundations sit.
      if (y < cardDeck.getCardH()) {
        g.setColor(Color.black);
        g.drawRect(x, y, cardDeck.getCardW(), cardDeck.getCardH());
      }
    } else
      g.drawImage(cardDeck.getCardImage(cardNo), x, y, this);
  }

  void paintEveryThing(Graphics g) {
    Dimension d = size();
    g.setColor(backColor);
    g.fillRect(0, 0, d.width, d.height);
    for (int i = 0; i < 16; i++) {
      stack[i].drawStack(g);
    }
    if (selected != null)
      selected.paintSelection(g);
  }

  void paintMove(Graphics g) {
    if (!moveInProgress)
      return;

    // Performs one queued step per paint; when the queue is exhausted autoInProgress is raised so
    // automatic foundation moves can follow.
    moveCardFromSrcToDst(g, moveArray[moveIndex][0], moveArray[moveIndex][1]);

    moveIndex++;

    if (moveIndex >= totalMoves) {
      moveInProgress = false;
      autoInProgress = true;
      flagPaint = -1;
    }
  }

  void paintUndo(Graphics g) {
    if (!undoInProgress)
      return;
    if (selected != null) {
      selected.drawTopCard(g);
      selected = null;
    }

    // Replays the recorded step in reverse, from its destination back to its source, then steps
    // back one entry until index 0 has been undone.
    moveCardFromSrcToDst(g, moveArray[moveIndex][1], moveArray[moveIndex][0]);

    moveIndex--;

    if (moveIndex < 0) {
      undoInProgress = false;
      flagMoveStored = false;
      flagPaint = -1;
    }
  }

  void putAndMoveCard(Graphics g, RusCellStack source, RusCellStack destination) {
    moveCardFromSrcToDst(g, source, destination);

    // Automatic moves are appended after the queued user steps so one undo sequence can reverse
    // both.
    moveArray[totalMoves][0] = source;
    moveArray[totalMoves][1] = destination;
    totalMoves++;
  }

  private int randomInt(int lo, int hi) {
    int n = hi - lo + 1;
    int i = (int) (Math.random() * n);
    return lo + i;
  }

  public void resetProgressFlags() {
    moveInProgress = false;
    autoInProgress = false;
    undoInProgress = false;
  }

  boolean setMove(RusCellStack destination) {
    flagMoveStored = false;

    autoInProgress = false;

    moveInProgress = true;

    moveTarget = destination;

    // A single-card move keeps just entry 0; a multi-card move rebuilds the queue from index 0 and
    // overwrites it.
    totalMoves = 1;

    moveArray[0][0] = selected;
    moveArray[0][1] = moveTarget;

    // split a multi-card move into single moves via temp cells and an empty column
    if (totalCardsToMove > 1) {
      // Example with two empty temp cells and three cards: two go to the temp cells, one goes to
      // the target, then clearTemp moves the two parked cards on top, giving five steps. With a
      // spare column, part of the run is first stacked in moveColumn through the temp cells and
      // moved to the target last.
      moveIndex = -1;
      int i = fillTemp(selected, totalCardsToMove);
      if (i > 1) {
        fillOne(selected, moveColumn);
        i--;
        int j = totalCardsToMove - i;
        if (i > 1) {
          clearTemp(moveColumn);
          fillTemp(selected, i);
          fillOne(selected, moveTarget);
          clearTemp(moveTarget);
          fillTemp(moveColumn, j);
        } else {
          fillOne(selected, moveTarget);
        }
        fillOne(moveColumn, moveTarget);
      } else {
        fillOne(selected, moveTarget);
      }
      clearTemp(moveTarget);
      totalMoves = moveIndex + 1;
    }
    moveIndex = 0;
    selected = null;
    return true;
  }

  void setMyCursor(Cursor cursor) {
    try {
      setCursor(cursor);
    }
    catch (NoSuchMethodError err) {;}
    catch (SecurityException err) {;}
  }

  int suitColor(int no) {
    // Suits 0 and 1 share one color and suits 2 and 3 the other.
    int suit = no / 13;
    if (suit == 0 || suit == 1)
      return 0;
    return 1;
  }

  // rank within the suit; the ace (12) ranks lowest as -1, no card gives -2
  int cardRank(int no) {
    if (no < 0)
      return -2;

    int rank = no % 13;
    if (rank == 12)
      rank = -1;
    return rank;
  }

  boolean undo() {
    // An undo starts only once per stored move; the flag is cleared at once so a second request
    // does nothing until a new move is recorded.
    if (flagMoveStored) {
      flagMoveStored = false;
      game.dispScore();
      undoInProgress = true;
    }
    return true;
  }

  public void update(Graphics g) {
    if (cardDeck == null) {
      super.update(g);
      return;
    }

    // Stack offsets need a Graphics context, so they are computed on the first update and then
    // reused.
    if (needsOffsets) {
      for (int i = 0; i < 16; i++) {
        stack[i].setOffsets(g);
      }
      needsOffsets = false;
    }

    // An update already in progress ignores nested calls; the code is copied first because the
    // step it runs may change flagPaint.
    if (flagPaint == 10)
      return;

    int p = flagPaint;
    flagPaint = 10;

    switch (p) {
      case -1:
      case 0:
        paintEveryThing(g);
        break;
      case 2:
        if (selected != null)
          selected.paintSelection(g);
        break;
      case 3:
        if (deselected != null)
          deselected.drawTopCard(g);
        break;
      case 4:
        paintMove(g);
        break;
      case 5:
        moveAutoCard(g);
        break;
      case 6:
        paintUndo(g);
        break;
      case 11:
        drawRandomCard(g);
        break;
    }
    flagPaint = -1;
  }
}
