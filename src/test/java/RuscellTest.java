/*
 * Drives the Ruscell applet through real AWT events in a shown Frame, with a JUnit test for each
 * rule of play. A dynamic proxy stands in for both the applet stub and the applet context, so init
 * and start can load images from the webapp folder. Each test lays a chosen position with deal,
 * plays it with clicks, keys and button presses, then waits in idle until every animation flag on
 * the desk clears before asserting. Stacks 0 to 7 are columns, 8 to 11 free cells and 12 to 15
 * foundations, as the assertions below show; some checks read screen pixels, so a display is
 * needed.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Hosts Ruscell as javaws does, in a shown Frame whose code base is the placeholder art, and plays it. */
public class RuscellTest {
  Frame frame = new Frame();
  Ruscell game = new Ruscell();
  RuscellDesk desk;

  @Before
  public void startApplet() throws Exception {
    URL base = new File("src/main/webapp/").toURI().toURL();
    // One proxy object answers for both interfaces, and getAppletContext returns the proxy itself;
    // getImage goes to the default toolkit, and any method not listed returns null.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getCodeBase": return base;
            case "getAppletContext": return proxy;
            case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
            case "isActive": return true;
            default: return null;
          }
        });
    game.setStub((AppletStub) host);
    frame.add(game);
    frame.setSize(600, 660);
    frame.setVisible(true);
    game.init();
    game.start();
    desk = game.playArea;
  }

  @After
  public void stopApplet() {
    game.stop();
    frame.dispose();
  }

  static int card(int suit, int rank) {
    // Packs a card as suit * 13 + rank, so card(2, 3) is 29; a foundation takes rank 12 first, as
    // the foundation test shows.
    return suit * 13 + rank;
  }

  /** Empties the table after a deal, then lays each stack's cards bottom first: lay(0, a, b) puts b on a in column 0. */
  void deal(int[]... stacks) throws Exception {
    press(game.bNewGame);
    Thread.sleep(50); // a tick of the applet's thread that began before the deal may still scatter a card
    // Runs on the event thread so the applet cannot paint or move cards while the stacks are
    // rebuilt; each array's first element is the stack index, and the rest are cards in order.
    EventQueue.invokeAndWait(() -> {
      for (RusCellStack s : desk.stack)
        s.reset();
      for (int[] s : stacks)
        for (int i = 1; i < s.length; i++)
          desk.stack[s[0]].addCard(s[i]);
      desk.repaint();
    });
    idle();
  }

  static int[] lay(int... stackThenCards) {
    return stackThenCards;
  }

  void idle() throws Exception {
    // Waits at most about five seconds, 500 polls of 10 ms, for moves, automatic moves, undo and
    // the flagPaint redraw to finish; the empty invokeAndWait first drains every event already
    // queued.
    for (int i = 0; i < 500; i++) {
      EventQueue.invokeAndWait(() -> {});
      if (!desk.moveInProgress && !desk.autoInProgress && !desk.undoInProgress && (desk.flagPaint == -1 || !game.gameOnDisplay))
        return;
      Thread.sleep(10);
    }
  }

  void press(Button button) throws Exception {
    EventQueue.invokeAndWait(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
    idle();
  }

  void key(int code, char c, int modifiers) throws Exception {
    EventQueue.invokeAndWait(() -> desk.dispatchEvent(new KeyEvent(desk, KeyEvent.KEY_PRESSED, 0, modifiers, code, c)));
    idle();
  }

  /** The first point, on a 5-pixel grid, where mouseDown finds stack s. */
  Point at(int s) {
    // The inner loop tests stacks in index order and stops at the first hit, so where stacks
    // overlap the point belongs to the lower index, as it does for mouseDown.
    for (int y = 0; y < desk.getHeight(); y += 5)
      for (int x = 0; x < desk.getWidth(); x += 5) {
        int first = 0;
        while (first < 16 && !desk.stack[first].isInside(x, y))
          first++;
        if (first == s)
          return new Point(x, y);
      }
    throw new AssertionError("no point in stack " + s);
  }

  void click(int s) throws Exception {
    // Both calls to at return the same point, so clicking the same stack twice presses one pixel
    // twice, which the game treats as a second press rather than a new click.
    mouseDown(at(s).x, at(s).y);
  }

  /** A press on another pixel than the last is a single click. */
  void mouseDown(int x, int y) throws Exception {
    // The event argument is null, so the desk must work from the coordinates alone.
    EventQueue.invokeAndWait(() -> desk.mouseDown(null, x, y));
    idle();
  }

  void move(int from, int to) throws Exception {
    click(from);
    click(to);
  }

  int[] cards(int s) {
    int[] c = new int[desk.stack[s].getNCards()];
    for (int i = 0; i < c.length; i++)
      c[i] = desk.stack[s].getIthCard(i);
    return c;
  }

  BufferedImage screen() throws Exception {
    // The pause and sync let the last repaint reach the screen before Robot copies the desk's
    // area.
    Thread.sleep(200);
    idle();
    Toolkit.getDefaultToolkit().sync();
    return new Robot().createScreenCapture(new Rectangle(desk.getLocationOnScreen(), desk.getSize()));
  }

  /** Counts white card-face pixels from y 330 down, below every card the tests lay, where only scattered cards show. */
  int scatteredPixels() throws Exception {
    BufferedImage shot = screen();
    int n = 0;
    for (int y = 330; y < shot.getHeight(); y++)
      for (int x = 0; x < shot.getWidth(); x++)
        if ((shot.getRGB(x, y) & 0xffffff) == 0xffffff)
          n++;
    return n;
  }

  @Test
  public void startBuildsTheDisplayAndScattersCardsUntilADeal() throws Exception {
    assertEquals("New (F2)", game.bNewGame.getLabel());
    assertEquals("Undo (Ctrl+z)", game.bUndo.getLabel());
    assertSame(desk, game.getComponent(1));
    Thread.sleep(500);
    assertTrue(scatteredPixels() > 0);
  }

  @Test
  public void newDealsEveryCardAndCountsTheGameOnDisplayAsLost() throws Exception {
    press(game.bNewGame);
    Set<Integer> dealt = new HashSet<>();
    for (int i = 0; i < 8; i++) {
      // Four columns of seven and four of six make the 52 distinct cards the set must hold.
      assertEquals(i < 4 ? 7 : 6, desk.stack[i].getNCards());
      for (int c : cards(i))
        dealt.add(c);
    }
    assertEquals(52, dealt.size());
    // Dealing while a game is on display counts that game as lost, so F2 raises Lost to 1.
    key(KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED, 0);
    assertEquals("Games:  Won: 0  Lost: 1", game.results.getText());

    // New is refused while a move is played: on the event thread the move cannot advance.
    deal(lay(0, card(2, 3)), lay(1, card(0, 4)));
    click(0);
    // Both events run in one event-thread task, so the move begun by mouseDown is still in
    // progress when New arrives; Lost reaches 2 only from deal's own press, and the move still
    // completes.
    EventQueue.invokeAndWait(() -> {
      desk.mouseDown(null, at(1).x, at(1).y);
      game.bNewGame.dispatchEvent(new ActionEvent(game.bNewGame, ActionEvent.ACTION_PERFORMED, ""));
    });
    idle();
    assertEquals("Games:  Won: 0  Lost: 2", game.results.getText());
    assertArrayEquals(new int[] {card(0, 4), card(2, 3)}, cards(1));
  }

  @Test
  public void aClickSelectsTheTopCardDrawnInvertedAndASecondDeselectsIt() throws Exception {
    deal(lay(2, card(0, 4)));
    Point p = at(2);
    int plain = screen().getRGB(p.x + 30, p.y + 40) & 0xffffff;
    click(2);
    // A selected card is drawn with its colours inverted, so the sampled pixel XOR 0xffffff must
    // come back.
    assertEquals(plain ^ 0xffffff, screen().getRGB(p.x + 30, p.y + 40) & 0xffffff);
    // Offset by five pixels so that this press is a single click, which deselects.
    mouseDown(p.x + 5, p.y + 5);
    assertEquals(plain, screen().getRGB(p.x + 30, p.y + 40) & 0xffffff);

    Point empty = at(3);
    int table = screen().getRGB(empty.x + 30, empty.y + 40);
    // Clicking an empty column with nothing selected must draw no selection.
    click(3);
    assertEquals(table, screen().getRGB(empty.x + 30, empty.y + 40));
    click(8);
    assertTrue(desk.stack[8].isEmpty());
  }

  @Test
  public void aSelectedCardMovesWhereTheRulesAllowAndOtherClicksChangeNothing() throws Exception {
    deal(lay(0, card(2, 3)), lay(1, card(0, 4)), lay(2, card(2, 2)));
    move(0, 1);
    assertArrayEquals(new int[] {card(0, 4), card(2, 3)}, cards(1));
    assertTrue(desk.stack[0].isEmpty());
    // Rank 2 on rank 3 of the same suit is refused; the card stays selected through the refused
    // foundation click until it moves to free cell 8.
    move(2, 1);
    click(12);
    assertArrayEquals(new int[] {card(2, 2)}, cards(2));
    assertTrue(desk.stack[12].isEmpty());
    click(8);
    assertArrayEquals(new int[] {card(2, 2)}, cards(8));
  }

  @Test
  public void aRunMovesAsOneBlockThroughTheFreeCellsAndTheSpareColumn() throws Exception {
    int[] run = {card(2, 6), card(0, 5), card(3, 4), card(1, 3)};
    int[] kings = {card(0, 11), card(1, 11), card(2, 11)};
    deal(lay(0, run[0], run[1], run[2], run[3]), lay(1, card(1, 7)), lay(2, card(0, 7)),
        lay(8, kings[0]), lay(9, kings[1]), lay(10, kings[2]));
    move(0, 1);
    assertArrayEquals(new int[] {card(1, 7), run[0], run[1], run[2], run[3]}, cards(1));
    // More than four moves shows that the block of four went through the free cell and the spare
    // columns rather than as one move.
    assertTrue(desk.totalMoves > 4);
    for (int i = 0; i < 3; i++)
      assertArrayEquals(new int[] {kings[i]}, cards(8 + i));
    for (int i : new int[] {0, 3, 4, 5, 6, 7, 11})
      assertTrue(desk.stack[i].isEmpty());

    // Onto an empty column, as much of the run of five moves as two free cells doubled allow.
    move(1, 0);
    assertArrayEquals(new int[] {card(1, 7)}, cards(1));
    assertArrayEquals(run, cards(0));

    // Without a spare column, two free cells are too few for a run of four.
    for (int i = 3; i < 8; i++)
      desk.stack[i].addCard(card(3, 11));
    // With columns 3 to 7 filled, the block is 1 + 1 = 2, so nothing moves.
    move(0, 2);
    assertArrayEquals(new int[] {card(0, 7)}, cards(2));
  }

  @Test
  public void aSecondPressOnTheSamePixelSendsTheCardToAFoundationElseAFreeCell() throws Exception {
    deal(lay(0, card(0, 12)), lay(1, card(2, 5)));
    click(0);
    click(0);
    assertArrayEquals(new int[] {card(0, 12)}, cards(12));
    click(1);
    click(1);
    assertArrayEquals(new int[] {card(2, 5)}, cards(8));
  }

  @Test
  public void acesAndCardsTheFoundationsCanSafelyTakeGoUpAfterAMove() throws Exception {
    deal(lay(0, card(0, 12), card(2, 3)), lay(1, card(0, 0)), lay(2, card(0, 1)));
    // Moving card(2, 3) to a free cell uncovers card(0, 12), which goes up on its own; card(0, 0)
    // follows it, while card(0, 1) stays in column 2.
    move(0, 8);
    assertArrayEquals(new int[] {card(0, 0)}, cards(12));
    assertTrue(desk.stack[0].isEmpty() && desk.stack[1].isEmpty());
    assertArrayEquals(new int[] {card(0, 1)}, cards(2));
  }

  @Test
  public void undoTakesBackTheMoveWithItsAutomaticMovesOnce() throws Exception {
    deal(lay(0, card(0, 12), card(2, 3)), lay(1, card(0, 0)));
    move(0, 8);
    // Ctrl+Z arrives as character 26 with the control mask set.
    key(KeyEvent.VK_Z, (char) 26, InputEvent.CTRL_DOWN_MASK);
    assertArrayEquals(new int[] {card(0, 12), card(2, 3)}, cards(0));
    assertArrayEquals(new int[] {card(0, 0)}, cards(1));
    assertTrue(desk.stack[8].isEmpty() && desk.stack[12].isEmpty());
    assertEquals("Games:  Won: 0  Lost: 0", game.results.getText());

    move(0, 9);
    press(game.bUndo);
    assertTrue(desk.stack[9].isEmpty() && desk.stack[12].isEmpty());
    move(0, 9);
    // The second Undo must not take back anything older than the move it already undid.
    press(game.bUndo);
    press(game.bUndo);
    assertTrue(desk.stack[9].isEmpty());
    assertArrayEquals(new int[] {card(0, 12), card(2, 3)}, cards(0));
  }

  @Test
  public void theLastCardUpWinsTurnsUndoOffAndScattersCards() throws Exception {
    // Foundations 12 to 14 hold their suits up to rank 11 and stack 15 up to rank 10, so moving
    // card(3, 11) onto 15 completes the game.
    deal(lay(0, card(3, 11)), lay(12, card(0, 11)), lay(13, card(1, 11)), lay(14, card(2, 11)), lay(15, card(3, 10)));
    move(0, 15);
    assertEquals("Games:  Won: 1  Lost: 0", game.results.getText());
    // Once the game is won, Undo must leave the last card on its foundation.
    press(game.bUndo);
    assertArrayEquals(new int[] {card(3, 11)}, cards(15));
    Thread.sleep(500);
    assertTrue(scatteredPixels() > 0);
  }

  @Test
  public void noMoveLeftLosesTheGame() throws Exception {
    deal(lay(0, card(0, 1), card(3, 11)), lay(1, card(0, 2)), lay(2, card(0, 3)), lay(3, card(0, 4)),
        lay(4, card(1, 5)), lay(5, card(1, 6)), lay(6, card(1, 7)), lay(7, card(1, 8)),
        lay(8, card(0, 11)), lay(9, card(1, 11)), lay(10, card(2, 11)));
    // The move fills the last free cell, and none of the tops uncovered has anywhere to go, so the
    // game is lost.
    move(0, 11);
    assertEquals("YOU HAVE LOST THE GAME. NO POSSIBLE MOVE", game.results.getText());
  }

  @Test
  public void thePointerOverALegalDestinationBecomesTheMoveCursor() throws Exception {
    deal(lay(0, card(2, 3)), lay(1, card(0, 4)));
    click(0);
    EventQueue.invokeAndWait(() -> desk.mouseMove(null, at(1).x, at(1).y));
    assertEquals(Cursor.MOVE_CURSOR, desk.getCursor().getType());
    EventQueue.invokeAndWait(() -> desk.mouseMove(null, at(12).x, at(12).y));
    assertEquals(Cursor.DEFAULT_CURSOR, desk.getCursor().getType());
  }

  @Test
  public void appletInfoNamesTheGameAndVersion() {
    assertTrue(game.getAppletInfo().startsWith("Ruscell v.1.05 copyright"));
  }

  @Test
  public void isMovePossibleFollowsTheRulesForEachKindOfDestination() throws Exception {
    deal(lay(0, card(2, 3)), lay(1, card(0, 4)), lay(2, card(3, 4)), lay(3, card(0, 12)), lay(4, card(0, 0)),
        lay(8, card(1, 5)), lay(12, card(1, 12)));
    RusCellStack[] s = desk.stack;
    // A null source, a card leaving a foundation, a card going to a full free cell, a card onto
    // the same colour and a card onto a lower rank are all refused.
    assertFalse(desk.isMovePossible(null, s[9]));
    assertFalse(desk.isMovePossible(s[12], s[9]));
    assertTrue(desk.isMovePossible(s[0], s[9]));
    assertFalse(desk.isMovePossible(s[0], s[8]));
    assertTrue(desk.isMovePossible(s[0], s[1]));
    assertFalse(desk.isMovePossible(s[0], s[2]));
    assertFalse(desk.isMovePossible(s[1], s[0]));
    assertTrue(desk.isMovePossible(s[8], s[5]));
    // An empty foundation takes only rank 12, and a rank 0 card goes only onto rank 12 of its own
    // suit.
    assertTrue(desk.isMovePossible(s[3], s[13]));
    assertFalse(desk.isMovePossible(s[4], s[13]));
    assertFalse(desk.isMovePossible(s[4], s[12]));
    s[13].addCard(card(0, 12));
    assertTrue(desk.isMovePossible(s[4], s[13]));
  }

  @Test
  public void theBlockSizeCountsTheRunAndTheFreeCellsDoubledByASpareColumn() throws Exception {
    deal(lay(0, card(1, 9), card(2, 6), card(0, 5), card(3, 4)), lay(1, card(1, 7)), lay(8, card(0, 11)));
    // The run stops at card(1, 9), which is not one rank above card(2, 6), so three cards count.
    assertEquals(3, desk.stack[0].countMovableSuit());
    assertEquals(1, desk.stack[1].countMovableSuit());
    // Three empty free cells and a spare column give (3 + 1) * 2 = 8; with no spare column besides
    // the target, 3 + 1 = 4.
    assertEquals(8, desk.countMovableCards(desk.stack[0], desk.stack[1]));
    for (int i = 3; i < 8; i++)
      desk.stack[i].addCard(card(3, 11));
    assertEquals(4, desk.countMovableCards(desk.stack[0], desk.stack[2]));
  }

  @Test
  public void aFoundationStepsBackOneCardWhenACardIsTakenFromIt() throws Exception {
    deal(lay(12, card(2, 3)));
    Graphics g = desk.getGraphics();
    // Taking from a foundation reveals the rank below; after rank 12 comes -1, which topCard
    // returns for an empty stack.
    int[] steps = {card(2, 2), card(2, 1), card(2, 0), card(2, 12), -1};
    for (int expected : steps) {
      desk.stack[12].removeCard(g);
      assertEquals(expected, desk.stack[12].topCard());
    }
  }

  @Test
  public void theScoreCountsWinsLossesAndTheLongestStreaks() {
    for (boolean won : new boolean[] {true, true, false, true, false, false, false})
      game.updateScore(won);
    assertEquals("Games:  Won: 3  Lost: 4", game.results.getText());
    assertEquals(2, game.gamesWonInARow);
    assertEquals(3, game.gamesLostInARow);
    // The longest win streak is 2 and the longest loss streak 3, and a current run of three losses
    // is stored as -3.
    assertEquals(-3, game.gamesCurrentStreak);
  }
}
