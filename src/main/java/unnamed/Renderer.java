/*
 * Runs a conversation or a four-answer quiz over an array of text lines, each optionally prefixed
 * by a {tag} that names the speaker, side and portrait frames. start loads the art and pre-marks
 * every portrait frame the lines use; advance then picks the next line, splits tag from text,
 * builds the speech bubble and, in quiz mode, four answer items, and lays them out beside the
 * portrait or centred near the bottom. paint draws portrait, panel, bubble, scroll arrows and
 * answer buttons, and drawOption turns taps into a selection and then a reveal. update consumes
 * input, runs the question timer and the reveal blink, then shows a reply, scores it and counts
 * the round. All state lives in fields shared by these methods, and each parse overwrites the
 * speaker fields.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Renderer {

    private boolean hasChoices;   // 4-option quiz mode

    private int panelX;   // portrait position
    private int panelY;

    private Sprite sprite;
    private MenuView bubble;                  // speech bubble
    private Sprite emoticons;                 // per-speaker character frames
    private Sprite quizSheet;                 // quiz option art

    private int margin;                       // panel inset scaled to resolution

    // current speaker parse state
    private int speaker;
    /**
     * True puts the bubble at the left margin and the mirrored portrait at the right edge; an 'R'
     * tag prefix clears it.
     */
    private boolean leftSide;
    /**
     * Set when the line has no tag or an empty one; the bubble is then centred rather than placed
     * beside a portrait.
     */
    private boolean noSpeaker;
    private int frameA;                       // primary face frame
    private int frameB;                       // secondary body frame

    private int[] order;                      // randomized question order
    private MenuItem[] options;               // answer buttons
    /**
     * correct[i] is true when answer i was written with a leading '+'.
     */
    private boolean correct[];

    private int selected;       // selected option
    /**
     * Entrance-animation counter shared by all four options; drawOption uses anim >> 2 as the
     * frame.
     */
    private int anim;
    /**
     * -1 until an answer is confirmed, then counts ticks up to 32 while the result blinks.
     */
    private int revealTimer;
    /**
     * Set by showReply; from then on an advance input moves to the next question.
     */
    private boolean answered;

    /**
     * Correct answers, finished questions (answered or timed out) and consecutive correct answers;
     * streak raises the score bonus.
     */
    private int correctCount;
    private int rounds;
    private int streak;

    private int index;                        // line cursor
    /**
     * Four entries per line: the answers for line n sit at 4n to 4n+3.
     */
    private String[] choices;
    private String[] lines;

    /**
     * Fills 0..length-1 and then shuffles, giving a random permutation of line indices.
     */
    private static void fillShuffled(int array[]) {
        for (int i = 0; i < array.length; i++) {
            array[i] = i;
        }
        Utils.shuffle(array);
    }

    final void start(String parts[], String answers[]) {

        // Both art sheets load once and are kept across later start calls.
        if (sprite == null) {
            sprite = Sprite.load(GameController.resolutionSuffix() + "/oblako");
        }

        if (quizSheet == null) {
            quizSheet = Sprite.load("/quiz", Math.min(GameController.screenWidth, 800), 800, false);
        }

        // E.g. a screen 480 pixels wide gives a 3-pixel margin.
        margin = GameController.screenWidth >> 7;

        hasChoices = answers != null;
        lines = parts;
        choices = answers;
        index = 0;
        // loadSheets parses every line into the speaker fields, so resetFrames must follow it to
        // clear what the last scanned line left.
        loadSheets();
        resetFrames();

        if (hasChoices) {
            order = new int[lines.length];
            fillShuffled(order);
            GameController.scoreText = "0";
            correctCount = 0;
            streak = 0;
            rounds = 0;
        }

        // Shows the first line, or in quiz mode the first randomly drawn question.
        advance();
    }

    final boolean isFinished() {
        // In quiz mode only the round count matters: the quiz ends after 7 rounds whatever remains
        // in lines. Once rounds reaches 7, each call grants the awards and changes the game state
        // again.
        if (hasChoices) {
            if (rounds < 7) {
                return false;
            }
            // Award 31 when no round was missed and 32 when none was right; the game then pops
            // back if state 27 is on top, moves to the next level with at least 3 correct, or
            // switches to state 21 with a message.
            if (correctCount >= rounds) {
                GameController.giveAward(31);
            }
            if (correctCount == 0) {
                GameController.giveAward(32);
            }
            if (GameController.peekState() == 27) {
                GameController.popState();
            } else if (correctCount >= 3) {
                GameController.nextLevel();
            } else {
                GameController.setState(21);
                GameController.showMessage(Utils.localize("pingEnemyWin"), 0x80000000);
            }
            return true;
        }
        // Plain dialogue ends once the cursor passes the last line; update's skip input forces
        // this by setting index to lines.length.
        if (index >= lines.length) {
            return true;
        }
        return false;
    }

    private void advance() {
        String answerArr[];
        String rest;

        // find next non-empty line; honour quiz permutation if present
        while (true) {
            // Checked first, so a finished conversation or quiz stops here without reading lines.
            if (isFinished()) {
                return;
            }
            if (hasChoices) {
                // rotate chosen line to the end of the list
                int perm[] = order;
                int j = Utils.random.nextInt(3);
                int last = perm[j];
                for (int i = j; i < perm.length - 1; i++) {
                    perm[i] = perm[i + 1];
                }
                perm[perm.length - 1] = last;
                index = last;
            }
            rest = lines[index];
            // Null lines are skipped; in quiz mode the next pass draws a new index anyway.
            if (rest == null) {
                index++;
            } else {
                break;
            }
        }

        answerArr = null;
        if (hasChoices) {
            answerArr = new String[4];
            for (int i = 0; i < answerArr.length; i++) {
                // Requires choices to hold four entries per line.
                answerArr[i] = choices[(index << 2) + i];
            }
        }
        // The cursor moves past the shown line before parsing, so isFinished already counts it as
        // consumed.
        index++;

        {
            String tagA = null;
            String tagB = null;
            String jstr = null;

            jstr= tagB=tagA = rest;

            new StringBuffer().append("setDialog ").append(jstr).toString();
            // E.g. "{RB12}Hello" yields tagA "RB12" and tagB "Hello"; text without braces gives a
            // null tag and the whole line as the body.
            tagA = extractTag(tagA, 0);
            tagB = extractTag(tagB, 1);

            // Clearing these gives each line an unrevealed state and a fresh entrance animation.
            bubble = null;
            options = null;
            revealTimer = -1;
            anim = 0;

            noSpeaker = tagA == null || tagA.length() == 0;
            // A null tag leaves the previous speaker fields as they were.
            parseFrames(tagA);

            if (answerArr != null && answerArr.length != 0) {
                int x = GameController.screenWidth >> 1;
                // Answer labels fit half the screen minus the width of the left-cap art.
                int w = x - quizSheet.getWidth(0);

                correct = new boolean[answerArr.length];
                options = new MenuItem[answerArr.length];
                for (int i = 0; i < answerArr.length; i++) {
                    String s = answerArr[i];
                    // A leading '+' marks a correct answer and is stripped from the label; e.g.
                    // "+Paris" shows Paris and sets correct[i].
                    correct[i] = s.startsWith("+");
                    if (s.startsWith("+")) {
                        s = s.substring(1);
                    }
                    options[i] = new MenuItem(null, 0, GameController.fontTitle, s, 0);
                    options[i].setWidth(w);
                }
            }

            // speech bubble is a focus-less dialogue view carrying a single item
            MenuItem body = new MenuItem(null, 0, GameController.fontNormal, tagB, 0);
            bubble = new MenuView(new MenuItem[]{
                        body
                    });
            bubble.focusIndex = -1;
            bubble.itemSpacing = 0;

            if (speaker < 0 || noSpeaker) {
                // centre the bubble horizontally near the bottom of the screen
                int cx = GameController.screenWidth >> 1;
                int hy = GameController.screenHeight >> 1;
                bubble.setBounds(0, 0, cx, hy);

                // The first try uses half the screen each way; if the text does not fit, the
                // bubble widens to three quarters of each dimension.
                if (bubble.totalHeight > bubble.height) {
                    cx = GameController.screenWidth - (GameController.screenWidth >> 2);
                    hy = GameController.screenHeight - (GameController.screenHeight >> 2);
                    bubble.setBounds(0, 0, cx, hy);
                }

                // Parses as (screenWidth - width) >> 1; the bubble is then shifted right by a
                // quarter of frame 9's width.
                bubble.originX = GameController.screenWidth - bubble.width >> 1;
                bubble.originX += sprite.getWidth(9) >> 2;
                // slack is the extra height drawPanel adds around the text, so the drawn panel,
                // not just the text, ends margin pixels above the bottom.
                int slack = measureHeight(sprite, bubble.height) - bubble.height;
                bubble.originY = GameController.screenHeight - bubble.height - (slack >> 1) - margin;
            } else {
                layoutBubble();
            }

            GameController.markDirty();
            GameController.resetInput();
            if (hasChoices) {
                // Each quiz question restarts the shared timer; update ends the question once the
                // elapsed time reaches 0.
                GameController.timer.start(-60999);
                selected = -1;
                answered = false;
            }
        }
    }

    private void loadSheets() {

        emoticons = null;

        String flavour;
        // Portrait size follows screen height; e.g. a 640-pixel-tall screen gets /emo100 and a
        // 400-pixel one gets /emo050.
        if (GameController.screenHeight >= 600) {
            flavour = "/emo100";
        } else if (GameController.screenHeight >= 480) {
            flavour = "/emo075";
        } else if (GameController.screenHeight >= 320) {
            flavour = "/emo050";
        } else {
            flavour = "/emo0375";
        }
        emoticons = Sprite.load(flavour + "/emo", false);

        //pre-scan dialogue strings to know which sprite frames are needed
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null) {
                markLineFrames(line);
            }
        }
        // {E15} and {E16} are marked whatever the lines contain: speaker 4 with frames 0 and 4,
        // and with frames 0 and 5.
        if (lines != null) {
            markLineFrames("{E15}");
            markLineFrames("{E16}");
        }
        emoticons.loadSprites(true, 0, 0, false, 0);
    }

    /**
     * Marks the one-frame range [f, f+1) for each face and body frame the tag names, and
     * overwrites the speaker fields as a side effect.
     */
    private void markLineFrames(String line) {
        resetFrames();
        String head = extractTag(line, 0);
        parseFrames(head);
        if (frameB >= 0) {
            emoticons.markUsed(speaker, frameB, frameB + 1);
        }
        if (frameA >= 0) {
            emoticons.markUsed(speaker, frameA, frameA + 1);
        }
    }

    /**
     * Defaults: bubble on the left side, no speaker and no frames.
     */
    private void resetFrames() {
        leftSide = true;
        frameA = -1;
        frameB = -1;
        speaker = -1;
    }

    /**
     * Part 0 is the text between the first '{' and the first '}', or null when either is missing
     * or they are out of order. Part 1 is everything after the first '}', or the whole string when
     * there is none; any other part gives null.
     */
    private static String extractTag(String tag, int part) {
        int open = tag.indexOf('{');
        int close = tag.indexOf('}');
        switch (part) {
            case 0:
                if (open >= 0 && close >= 0 && close > open) {
                    return tag.substring(open + 1, close);
                } else {
                    return null;
                }
            case 1:
                if (close >= 0) {
                    return tag.substring(close + 1);
                }
                return tag;
        }
        return null;
    }
    
    // tag prefix: optional 'R', then speaker letter 'A'-based, then two frame digits
    private void parseFrames( String tag) {
        // A null tag returns without resetting and keeps the previous speaker, while an empty tag
        // resets to no speaker.
        if (tag == null) {
            return;
        }
        resetFrames();
        int pos = 0;
        int len = tag.length();
        if (len > 0 && tag.charAt(0) == 'R') {
            leftSide = false;
            pos++;
        }
        if (pos < len) {
            // E.g. "RB12": 'R' clears leftSide, 'B' - 65 gives speaker 1, '1' - 49 gives frameA 0
            // and '2' - 49 gives frameB 1; a '0' digit gives -1, meaning no frame.
            speaker = tag.charAt(pos++) - 65;
        }
        if (pos < len) {
            frameA = tag.charAt(pos++) - 49;
        }
        if (pos < len) {
            frameB = tag.charAt(pos) - 49;
        }
    }

    // mirror the portrait around the bubble on the appropriate side
    private void layoutBubble() {
        // Both frames report into the same bounds array before the portrait width is taken.
        short bounds[] = new short[4];
        Sprite.resetBounds(bounds);

        emoticons.getBounds(speaker, frameB, frameB + 1, bounds);
        emoticons.getBounds(speaker, frameA, frameA + 1, bounds);

        int pw = bounds[2] - bounds[0];
        // panelX puts the portrait's left edge at the margin and panelY puts its bottom edge at
        // the screen bottom; with leftSide, x is mirrored to the right edge to match the
        // Sprite.mirror flip in paint.
        panelX = margin - bounds[0];
        panelY = GameController.screenHeight - bounds[3];

        // Speaker 6 always goes on the right side, is vertically centred and skips the tall-screen
        // shift below.
        if (speaker == 6) {
            leftSide = false;
            panelY = GameController.screenCenterY;
        }
        if (leftSide) {
            panelX = GameController.screenWidth - panelX;
        }

        // E.g. width 480, margin 3 and a 120-wide portrait give w = 357, with x = 3 when leftSide
        // and otherwise 480 - 357 - 3 = 120, right beside the portrait.
        int w = GameController.screenWidth - pw - margin;
        int h = GameController.screenHeight - (GameController.screenHeight >> 2);
        int x = leftSide ? margin : (GameController.screenWidth - w - margin);
        // Parses as (screenHeight - h) >> 1, centring the three-quarter-height bubble.
        int y = GameController.screenHeight - h >> 1;

        if (speaker != 6 && GameController.screenHeight > 700) {
            y += GameController.screenHeight >> 3;
        }

        // Point 0 of the bubble art holds its border insets; the text box shrinks by them on each
        // side because drawPanel grows the frame back out by the same amounts.
        short insets[] = sprite.getPointData(0,0);
        x += insets[0];
        y += insets[1];
        w -= insets[0] << 1;
        h -= insets[1] << 1;

        bubble.setBounds(x, y, w, h);

        // In quiz mode the bubble is lifted by one answer-button height to leave room for the rows
        // below.
        if (options != null) {
            int oh = quizSheet.getHeight(0);
            bubble.originY -= oh;
        }
    }

    final void paint(Graphics g) {
        if (emoticons == null) {
            return;
        }

        // Pointer flags for drawPanel: 36 with no speaker, 8 or 4 by side, and 0 for speaker 6;
        // quiz mode then clears bit 16 and sets bit 32. E.g. leftSide in a quiz turns 8 into 40,
        // so drawPanel picks frame 11 on the right edge.
        int corners = 36;
        if (!noSpeaker) {
            // slope the bubble's pointer toward the speaker's side
            if (leftSide) {
                corners = 8;
            } else {
                corners = 4;
            }
        }
        if (speaker == 6) {
            corners = 0;
        }

        if (options != null) {
            corners = corners & -17 | 32;
        }

        if (speaker >= 0) {
            int px = panelX;
            int py = panelY;
            // Sprite.mirror is a static flag, so it is reset right after the portrait to keep the
            // panel and bubble unflipped.
            if (leftSide) {
                Sprite.mirror = true;
            }
            if (frameA >= 0) {
                emoticons.draw(g, speaker, px, py, frameA, 0);
            }
            if (frameB >= 0) {
                emoticons.draw(g, speaker, px, py, frameB, 0);
            }
            Sprite.mirror = false;
        }

        // The panel is drawn 5 pixels taller than the bubble's text area.
        drawPanel(sprite, g, bubble.originX, bubble.originY, bubble.width,
                bubble.height + 5, corners, false);
        bubble.paint(g);

        // scroll arrows above the bubble (13) and below it (14)
        if (!bubble.atTop
                && sprite.draw(g, 13, bubble.originX + (bubble.width >> 1),
                bubble.originY - 4, 0, 33)
                && GameController.clickReady) {
            // The click is consumed and turned into input 1 (above) or 2 (below) only when the
            // arrow's draw returns true and a click is pending; short-circuiting leaves clickReady
            // untouched otherwise.
            GameController.clickReady = false;
            GameController.pendingInput = 1;
            GameController.markDirty();
        }
        if (!bubble.atBottom
                && sprite.draw(g, 14, bubble.originX + (bubble.width >> 1),
                bubble.originY + bubble.height + 4, 0, 1)
                && GameController.clickReady) {
            GameController.clickReady = false;
            GameController.pendingInput = 2;
            GameController.markDirty();
        }

        if (options == null) {
            GameController.drawButtons(g, 1, 3);
        } else {
            // quiz layout: measure answer rows then stack them at the bottom of the screen
            int rowH0 = GameController.lineSpacing;
            if (options.length > 0) {
                rowH0 = Math.max(rowH0, options[0].height);
            }
            if (options.length > 1) {
                rowH0 = Math.max(rowH0, options[1].height);
            }
            int rowH1 = GameController.lineSpacing;
            if (options.length > 2) {
                rowH1 = Math.max(rowH1, options[2].height);
            }
            if (options.length > 3) {
                rowH1 = Math.max(rowH1, options[3].height);
            }
            // Each row is at least as tall as the line spacing, its two answers and the button art
            // of frame 9.
            rowH0 = Math.max(rowH0, quizSheet.getHeight(9));
            rowH1 = Math.max(rowH1, quizSheet.getHeight(9));

            // The two rows are stacked upward from the screen bottom, and each column takes half
            // the screen width.
            int y = GameController.screenHeight - rowH0 - rowH1;
            int halfW = GameController.screenWidth >> 1;
            int colW = GameController.screenWidth >> 1;

            drawOption(g, 0, 0, y, colW, rowH0);
            drawOption(g, 1, halfW, y, colW, rowH0);
            y += rowH0;
            drawOption(g, 2, 0, y, colW, rowH1);
            drawOption(g, 3, halfW, y, colW, rowH1);

            if (answered) {
                GameController.drawButtons(g, -1, 0);
            }
        }
        if (hasChoices) {
            GameController.drawTopBar(g, true);
        }
    }

    private void drawOption(Graphics g, int which, int x, int y, int w, int h) {
        if (which >= options.length) {
            return;
        }
        MenuItem item = options[which];

        // Style base frame: 0 idle, 3 selected, 9 right and 6 wrong; each style draws from three
        // frames: a left cap, a tiled middle and a right cap.
        int ang = 0;
        if (which == selected) {
            ang = 3;
        }
        if (revealTimer >= 0) {
            // while the answer is being revealed, blink the result colours
            if (revealTimer < 8 || (revealTimer & 4) != 0 && revealTimer < 32) {
                ang = 0;
            } else {
                if (which == selected && correct[which]) {
                    ang = 9;
                }
                if (which == selected && !correct[which]) {
                    ang = 6;
                }
            }
        }

        // anim is shared by all four options, so it advances once per option drawn until frame 0's
        // last frame is reached.
        int frame = anim >> 2;
        Sprite sheet = quizSheet;
        int cy = y + (h >> 1);
        int capW = sheet.getWidth(ang);
        int tailW = sheet.getWidth(ang + 2);
        // The middle fills the width left between the two caps.
        sheet.drawTiled(g, ang + 1, x + capW, cy + sheet.getOffsetY(ang + 1), w - capW
                - tailW, sheet.getHeight(ang + 1), frame);

        sheet.draw(g, ang, x, cy, frame, 0);
        sheet.draw(g, ang + 2, x + w - tailW, cy, frame, 0);

        // Until the entrance animation ends, the label stays hidden and taps are ignored.
        if (frame < quizSheet.getFrameCount(0) - 1) {
            anim++;
        } else {
            item.paint(g, x, y + (h - item.height >> 1), w);

            if (answered || !GameController.clickReady
                    || !Sprite.hitTest(x, y, w, h)
                    || revealTimer >= 0) {
                return;
            }
            // The first tap on an option selects it, and a second tap on the same option starts
            // the reveal.
            if (selected != which) {
                selected = which;
            } else {
                revealTimer = 0;
            }
        }
        // Requests another paint while animating or after a tap, which keeps the animation and
        // blink running.
        GameController.markDirty();
    }

    final void update() {
        if (answered || revealTimer < 0) {
            // ---- interactive phase ----
            if (bubble != null) {
                bubble.update();
            }

            if (options == null) {
                // Plain dialogue: inputs 16 and 64 show the next line, and 32 moves the cursor to
                // the end so advance finds the dialogue finished.
                switch (GameController.inputKeys) {
                    case 16:
                    case 64:
                        advance();
                        return;
                    case 32:
                        index = lines.length;
                        advance();
                        return;
                    default:
                        return;
                }
            }
            // After the reply, any of the three inputs moves to the next question.
            if (answered) {
                switch (GameController.inputKeys) {
                    case 16:
                        // fall through
                    case 32:
                        // fall through
                    case 64:
                        advance();
                        return;
                    default:
                        return;
                }
            }

            Stopwatch pointer = GameController.timer;
            // The timer is checked only when its update returns true. Once the elapsed time
            // reaches 0 the question counts as missed: the timeout reply shows, the streak resets
            // and the round counts with no correct answer.
            if (pointer.update(System.currentTimeMillis())) {
                String tt = GameController.timer.toString();
                GameController.markDirty();
                if (GameController.timer.getElapsedMillis() >= 0) {
                    tt = Utils.localize("qKelsoTime");
                    showReply(tt);
                    streak = 0;
                    rounds++;
                    return;
                }
            }

            switch (GameController.inputKeys) {
                default:
                    return;
                case 64:
                    // During a question, input 64 shows the toMenu message instead of advancing.
                    GameController.showMessage(Utils.localize("toMenu"), 100);
                    return;
            }
        } else {
            // ---- answer-revealed phase: blink timer before the reply shows ----
            GameController.markDirty();
            // Before tick 32 this only requests a repaint; drawOption reads revealTimer to blink.
            if (++revealTimer >= 32) {
                Random rnd = new Random();
                if (correct[selected]) {
                    String lines[] = Utils.localizedLines("qKelsoRight");
                    int i = rnd.nextInt(lines.length);
                    showReply(lines[i]);
                    // The bonus uses the streak before this answer, capped at 5: 100 for a first
                    // correct answer, 130 after three in a row, 150 from five on.
                    int prev = 100 + 10 * Math.min(streak, 5);
                    GameController.scoreText = Utils.formatPadded(
                            GameController.scoreText, prev, 0);
                    correctCount++;
                    streak++;
                } else {
                    String lines[] = Utils.localizedLines("qKelsoWrong");
                    int i = rnd.nextInt(lines.length);
                    showReply(lines[i]);
                    streak = 0;
                }
                // Counted once per question, right or wrong; isFinished ends the quiz at 7.
                rounds++;
            }
        }
    }

    // swap the speaker to the reply payload after the correctness beat
    private void showReply(String t) {
        // The reply's own tag, if it has one, sets the portrait, and a reply without a tag keeps
        // the current speaker; the bubble is always laid out beside the portrait.
        parseFrames(extractTag(t, 0));
        String txt = extractTag(t, 1);
        MenuItem item = new MenuItem(null, 0, GameController.fontNormal,
                txt, 0);
        bubble = new MenuView(new MenuItem[]{
                    item
                });
        bubble.focusIndex = -1;
        bubble.itemSpacing = 0;
        layoutBubble();
        // answered makes update wait for a next-question input and makes paint show the buttons.
        answered = true;
    }

    // minimum panel height so corner art survives under low content bubbles.
    private static int measureHeight(Sprite sprite, int bodyHeight) {
        // E.g. corner frames 10, 12 and 10 tall, insets of 6 and a body of 30 give max(32, 42) =
        // 42.
        int h1 = sprite.getHeight(0) + sprite.getHeight(3) + sprite.getHeight(6);
        int h2 = bodyHeight + (sprite.getPointData(0, 0)[1] << 1);
        return Math.max(h1, h2);
    }

    static void drawPanel(Sprite sprite, Graphics g, int x, int y, int w, int h, int flags,
            boolean right) {
        // Grows the box outward by the insets, undoing the shrink in layoutBubble, so the frame
        // surrounds the text.
        short insets[] = sprite.getPointData(0, 0);
        x -= insets[0];
        y -= insets[1];
        w += insets[0] << 1;
        h += insets[1] << 1;

        int minH = measureHeight(sprite, 0);
        // A panel that is too short grows to minH and stays centred on the requested box; e.g. h
        // 20 and minH 32 move y up by 6.
        if (h < minH) {
            y += h - minH >> 1;
            h = minH;
        }
        GameController.drawFrame(g, x, y, w, h,sprite, 0, false, false);

        if (flags != 0) {
            int row;
            // row is the pointer's y inside the panel: the top corner height when right and bit 16
            // are both set, otherwise low enough that frame 11 ends at the bottom corner.
            if (right && (flags & 16) != 0) {
                row = sprite.getHeight(6);
            } else {
                row = h - sprite.getHeight(6) - sprite.getHeight(11);
            }

            // Bit 8 draws the pointer on the right edge with frame 11 or 12, otherwise it goes on
            // the left with 9 or 10; bit 32 picks the first frame of each pair.
            if ((flags & 8) != 0) {
                if ((flags & 32) != 0) {
                    sprite.draw(g, 11,  x + w,y + row, 0, 16);
                } else {
                    sprite.draw(g, 12, x + w, y + row, 0, 16);
                }
            } else if ((flags & 32) != 0) {
                sprite.draw(g, 9,x, y + row, 0, 16);
            } else {
                sprite.draw(g, 10, x, y + row, 0, 16);
            }
        }
    }

}
