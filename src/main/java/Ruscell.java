/*
 * Runs a solitaire game as an applet. It lays out a button bar and a score label under the play
 * area, passes new-game and undo requests from buttons and keys to the desk, and keeps a won and
 * lost tally. start builds the display once and launches a worker thread whose loop steps the
 * desk's animations every 40 milliseconds, and stop ends that loop by clearing runThread. Starting
 * a new game while one is shown counts the old one as lost.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Label;
import java.awt.Panel;

public class Ruscell extends Applet implements Runnable {
  Panel          pTop, pTopLeft;
  Button         bNewGame, bUndo;
  RuscellDesk    playArea;
  Label          results;
  Thread         runThread = null;
  boolean        firstTime = true, pauseInEffect = false, gameOnDisplay = false;
  int            gamesPlayed = 0, gamesWon = 0, gamesLostInARow = 0, gamesWonInARow = 0, gamesCurrentStreak = 0;

  public boolean action(Event e, Object arg) {
    Object target = e.target;
    if (target == bNewGame) {
      // A new deal is refused while the desk is moving cards, but the event is still reported as
      // handled.
      if (!playArea.autoInProgress && !playArea.undoInProgress && !playArea.moveInProgress) {
        playArea.flagMoveStored = false;
        // Leaving a game that is on display records a loss before the next deal.
        if (gameOnDisplay)
          updateScore(false);
        gameOnDisplay = true;
        playArea.dealHand();
      }
      return true;
    }
    if (target == bUndo)
      return playArea.undo();
    return false;
  }

  void dispScore() {
    results.setText(new StringBuffer("Games:  Won: ").append(gamesWon).append("  Lost: ").append(gamesPlayed - gamesWon).toString());
  }

  public String getAppletInfo() {
    return "Ruscell v.1.05 copyright 2000 cardmaker.example";
  }

  public void init() {
  }

  public boolean keyDown(Event e, int k) {
    if (k == 26)         // ascii control-z
      return playArea.undo();
    if (k == Event.F2) {
      if (!playArea.autoInProgress && !playArea.undoInProgress && !playArea.moveInProgress) {
        playArea.flagMoveStored = false;
        if (gameOnDisplay)
          updateScore(false);
        gameOnDisplay = true;
        playArea.dealHand();
      }
      return true;
    }
    return false;
  }

  public void run() {
    // The loop ends, at its next check, once stop clears runThread.
    while (Thread.currentThread() == runThread) {
      // At most one animation advances per tick: a move takes priority over auto-play, and
      // auto-play over undo.
      if (playArea.moveInProgress)
        playArea.move();
      else
        if (playArea.autoInProgress)
          playArea.moveAuto();
        else
          if (playArea.undoInProgress)
            playArea.moveUndo();
      // While no game is on display, doGameOver is called on every tick.
      if (!gameOnDisplay)
        playArea.doGameOver();
      try {
        Thread.sleep(40);
      } catch (InterruptedException e) {
      }
    }
  }

  void setUpDisplay() {
    setLayout(new BorderLayout());
    pTop = new Panel();
    pTop.setLayout(new BorderLayout());
    add("South",pTop);
    pTopLeft = new Panel();
    pTop.add("West",pTopLeft);
    bNewGame = new Button("New (F2)");
    pTopLeft.add("West",bNewGame);
    bUndo = new Button("Undo (Ctrl+z)");
    pTopLeft.add("West",bUndo);
    results = new Label("Loading Card Images",Label.CENTER);
    pTop.add("Center",results);
    playArea = new RuscellDesk(this);
    add("Center",playArea);
    validate();
  }

  public void start() {
    if (firstTime) {
      setUpDisplay();
      results.setText(" ");
      firstTime = false;
    }
    // A pause or an already running worker keeps start from spawning a second thread.
    if (runThread == null && !pauseInEffect) {
      runThread = new Thread(this,"RusCell");
      runThread.start();
    }
  }

  public void stop() {
    runThread = null;
  }

  void updateScore(boolean outcome) {
    // gamesCurrentStreak is positive for wins in a row and negative for losses. A loss after a
    // streak of 3 sets it to -1, and a further loss makes it -2, raising gamesLostInARow to 2 if
    // it was lower.
    gamesPlayed++;
    if (outcome) {
      gamesWon++;
      if (gamesCurrentStreak >= 0)
        gamesCurrentStreak++;
      else
        gamesCurrentStreak = 1;
    } else
      if (gamesCurrentStreak <= 0)
        gamesCurrentStreak--;
      else
        gamesCurrentStreak = -1;
    if (gamesCurrentStreak > gamesWonInARow)
      gamesWonInARow = gamesCurrentStreak;
    if ((gamesCurrentStreak < 0) && (-gamesCurrentStreak > gamesLostInARow))
      gamesLostInARow = -gamesCurrentStreak;
    dispScore();
  }

}
