package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The campaign's quiz (21): seven wrong answers restart it, seven right ones go on. */
public class QuizTest {

    /** Answers seven questions: each option is tapped twice (select, confirm), then fire. */
    private static void answerAll(boolean right) throws Exception {
        // Option 0 ("+Yes", the right one) sits above option 2 in the bottom-left corner.
        int y = GameController.screenHeight - (right ? 30 : 2);
        for (int round = 0; round < 7; round++) {
            TestHost.frames(3);
            TestHost.tap(20, y);
            TestHost.tap(20, y);
            TestHost.frames(35);
            TestHost.key(-5);
        }
    }

    @Test
    public void loseRestartsAndWinMovesOn() throws Exception {
        int quiz = MenuPath.toCampaignLine("m\tq");
        assertEquals(21, GameController.currentState);
        // The first visit shows the "mini5" tutorial; any key closes it.
        TestHost.frames(2);
        TestHost.key(-5);

        answerAll(false);
        assertTrue("none right: award 32", RaceGame.instance.awards[32]);
        assertEquals(21, GameController.currentState);
        assertEquals("0", GameController.scoreText);
        TestHost.key(-5);

        answerAll(true);
        assertTrue("all right: award 31", RaceGame.instance.awards[31]);
        assertTrue("the campaign went on", RaceGame.instance.saveSlot > quiz);
    }
}
