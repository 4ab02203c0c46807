/*
 * Runs a fixed pool of ten short-lived screen effects. The static set* methods claim a free slot
 * and fill it. render draws every active slot, advances its frame counter and frees the slot once
 * the counter reaches its duration. Slots are shared static state: type 0 marks a free slot, and
 * when the pool is full new requests are dropped silently. Pixel effects started while
 * GameCanvas.painting is set carry flag 256 and are not drawn until detachPixels gives them their
 * own pixel copy. drawRGB and drawSlider are standalone drawing helpers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Effect {

	// --- внутренние поля ---
	private int type;
	/**
	 * Frames elapsed since the slot was claimed. render increments it after drawing and frees the
	 * slot when it reaches duration.
	 */
	private int frame;
	private int duration;
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * Destination point. PIXELSET pulls its particles toward it, and GOTOTARGET moves x and y
	 * toward it.
	 */
	private int targetX;
	private int targetY;
	private Sprite sprite;
	private int spriteId;
	private String text;
	private Image image;
	/**
	 * Particle state in 8.8 fixed point, filled only for PIXELSET.
	 */
	private int[] particles;
	/**
	 * ARGB pixels whose alpha render lowers in place each frame. Until detachPixels runs this is
	 * the caller's own array, so the caller's data fades too.
	 */
	private int[] pixels;
	private int fadeStep;
	/**
	 * Value of GameController.frameCounter at the last render pass, so repeated render calls
	 * within one frame do nothing.
	 */
	private static int lastFrame;

	// Типы эффектов; 0 — слот свободен, флаг 256 — пиксели ещё не скопированы.
	public static final int STAR        	= 1; // кадры спрайта в случайных точках прямоугольника
	public static final int BLOODFIRE   	= 2; // кольцо из 21 кадра вокруг центра прямоугольника
	public static final int PIXELSET   		= 3; // частицы, притягиваемые к цели
	public static final int PIXELBUBBLE 	= 4; // спрайт, картинка и/или текст
	public static final int FADEOUT     	= 5; // гаснущий блок пикселей
	public static final int GOTOTARGET  	= 6; // гаснущий блок пикселей, движущийся к цели
	public static final int STRINGBUBLE		= 9; // текст с волнообразным покачиванием символов

        /**
         * Returns the first slot with type 0, or null when all ten are busy. A slot carrying flag
         * 256 counts as busy.
         */
        private static Effect acquire() {
            final Effect[] pool = Effect.pool;
            for (int i = 0; i < pool.length; i++) {
              if (pool[i].type == 0) {
                return pool[i];
              }
            }
            return null;
        }

        /**
         * Frees every slot at once and drops its sprite, text, particle and pixel references so
         * they can be collected.
         */
        static void resetAll() {
          final Effect[] pool = Effect.pool;
          for (int i = 0; i < pool.length; i++) {
            final Effect ef = pool[i];
            ef.type = 0;
            ef.sprite = null;
            ef.text = null;
            ef.particles = null;
            ef.pixels = null;
          }
        }

	/** Гаснущие пиксели с шагом затухания по умолчанию. */
	static void setPixels(int type, int[] pixels, int x, int y, int width, int height, int targetX, int targetY) {
          setPixels(type, pixels, x, y, width, height, targetX, targetY, DEFAULT_FADE_STEP);
        }

        /** Гаснущие пиксели: fadeStep вычитается из альфа-канала каждый кадр. */
        static void setPixels(int type, int[] pixels, int x, int y, int width, int height, int targetX, int targetY, int fadeStep) {
          final Effect effect = acquire();
          if (effect == null) {
            return;
          }
          effect.type = type;
          effect.frame = 0;
          effect.fadeStep = fadeStep;
          // With the default step 16 this gives 256 / 16 + 1 = 17 frames, enough for alpha 255 to
          // reach 0. fadeStep must be non-zero, or the division throws ArithmeticException.
          effect.duration = 256 / fadeStep + 1;
          effect.x = x;
          effect.y = y;
          effect.width = width;
          effect.height = height;
          effect.targetX = targetX;
          effect.targetY = targetY;
          effect.pixels = pixels;
          // During a paint the flag 256 is added. render's switch matches no case for the flagged
          // type, so nothing is drawn, but the slot still ages until detachPixels clears the flag.
          if (GameCanvas.painting) {
            effect.type = type | 256;
          }
        }

        // вычитается из альфа-канала каждый кадр
        private static final int DEFAULT_FADE_STEP = 16;

        private static final Effect[] pool = new Effect[10];

        static {
          for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effect();
          }
        }


        /**
         * Claims a slot for a sprite, image and/or text at x, y for duration frames. The
         * PIXELBUBBLE case draws each non-null part and uses the effect frame as the sprite frame.
         */
        static void setImage(int id, int x, int y, int width, int height, int duration, Sprite sprite, int animID,
          String text, Image image) {
          final Effect effect = acquire();
          if (effect == null) {
            return;
          }
          effect.type = id;
          effect.frame = 0;
          effect.duration = duration;
          effect.x = x;
          effect.y = y;
          effect.targetX = 0;
          effect.targetY = 0;
          effect.sprite = sprite;
          effect.spriteId = animID;
          effect.text = text;
          effect.image = image;
        }

	/** Эффекты на кадрах общего спрайта эффектов. */
	static void setEffects(int type, int spriteId, int x, int y, int width, int height, int targetX, int targetY, int dur) {
          final Effect effect = acquire();
          if (effect == null) {
            return;
          }
          effect.type = type;
          effect.spriteId = spriteId;
          effect.frame = 0;
          effect.duration = dur;
          effect.x = x;
          effect.y = y;
          effect.width = width;
          effect.height = height;
          effect.targetX = targetX;
          effect.targetY = targetY;
          // Only PIXELSET needs extra setup; the other types draw from the fields alone.
          switch (type) {
            case PIXELSET: {
              // на частицу 6 значений: позиция, скорость, ускорение (x, y)
              final int[] delta = new int[6 * 15];
              int j = 0;
              while (j < delta.length) {
                // The start point is random, between x - 5 and x + width + 10 (and likewise for y)
                // as passed to Utils.randomInRange, stored shifted left by 8.
                delta[j] = Utils.randomInRange(x - 5, x + width + 5 + 5) << 8;
                delta[j + 1] = Utils.randomInRange(y  - 5, y + height + 5 + 5) << 8;
                // Works relative to the target so that velocity and acceleration can come from the
                // offset; the target is added back at the end.
                delta[j] = delta[j] - (targetX << 8);
                delta[j + 1] = delta[j + 1] - (targetY << 8);
                // Initial velocity is offset / 128 px per frame pointing away from the target,
                // plus a random push. For example, a particle 100 px right of the target gets 200
                // raw units, about 0.8 px per frame outward, before the jitter is added.
                delta[j + 2] = delta[j] >> 7;
                delta[j + 3] = delta[j + 1] >> 7;
                delta[j + 2] += Utils.randomInRange(-5, 5) << 8;
                delta[j + 3] += Utils.randomInRange(-5, 5) << 8;
                // Acceleration is offset / 512 px per frame squared pointing back toward the
                // target, minus a sixteenth of the velocity, plus a small random term. Particles
                // therefore fly out first and then curve in. An offset of 100 px gives -50 raw
                // units before the other terms.
                delta[j + 4] = -delta[j] >> 9;
                delta[j + 5] = -delta[j + 1] >> 9;
                delta[j + 4] -= delta[j + 2] >> 4;
                delta[j + 5] -= delta[j + 3] >> 4;
                delta[j + 4] += Utils.randomInRange(-5, 5);
                delta[j + 5] += Utils.randomInRange(-5, 5);
                delta[j] = delta[j] + (targetX << 8);
                delta[j + 1] = delta[j + 1] + (targetY << 8);
                j += 6;
              }
              effect.particles = delta;
              break;
            }
          }
        }

        /** Пиксели эффектов с флагом 256 копируются в собственные массивы, флаг снимается. */
        static void detachPixels() {
          final Effect[] pool = Effect.pool;
          for (int i = 0; i < pool.length; i++) {
            final Effect ef = pool[i];
            if ((ef.type & 256) != 0) {
              // The copy gives the effect its own buffer, so render's in-place fading no longer
              // touches the array the caller passed in.
              final int[] copy = new int[ef.pixels.length];
              System.arraycopy(ef.pixels, 0, copy, 0, copy.length);
              ef.pixels = copy;
              // XOR clears only flag 256 and leaves the effect type, so render starts drawing the
              // effect on the next pass.
              ef.type ^= 256;
              GameController.markDirty();
            }
          }
        }

        /** drawRGB inside the clip: MicroEmulator writes the pixels unclipped and throws outside its screen. */
        static void drawRGB(Graphics g, int[] pixels, int width, int x, int y, int height) {
          // Intersects the image rectangle with the current clip; when they do not overlap,
          // nothing is drawn.
          int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
          int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
          int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
          if (right > left && bottom > top) {
            // The offset skips the clipped rows and columns. For x = -10, y = 0, width 50 and a
            // clip starting at 0, left is 0 and drawing starts at index 10 with scan length 50.
            g.drawRGB(pixels, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
          }
        }

        /** Рисует и продвигает все активные эффекты, не чаще одного раза за кадр. */
        static void render(Graphics g, int dx, int dy) {
          // Each call also advances every effect, so this guard ties effect speed to frames rather
          // than to how often render is called.
          if (lastFrame == GameController.frameCounter) return;
          lastFrame = GameController.frameCounter;
          final Effect[] pool = Effect.pool;
          int i = 0;
          while (i < pool.length) {
            final Effect ef = pool[i];
            if (ef.type != 0) {
              switch (ef.type) {
                // Alpha drops before the first draw, so the first visible frame is already one
                // step faded. The 0xFFFFFF mask keeps the RGB bits.
                case FADEOUT: {
                  final int[] pixels = ef.pixels;
                  int c = ef.fadeStep;
                  int[] pix = pixels;
                  for (int j = pixels.length; j-- > 0; ) {
                    final int col = pix[j];
                    int alpha = (col >>> 24) - c;
                    if (alpha < 0) {
                      alpha = 0;
                    }
                    pix[j] = alpha << 24 | col & 16777215;
                  }
                  drawRGB(g, ef.pixels, ef.width, ef.x, ef.y, ef.height);
                  break;
                }
                case STAR: {
                  final Graphics g1 = g;
                  final Sprite s = GameController.effectSprites;
                  final Effect p = ef;
                  if (ef.frame <= p.duration) {
                    // One sprite per 256 square pixels of the rectangle; for example, 64 by 32
                    // gives 8. A smaller rectangle instead plays the animation once at its centre.
                    final int count = p.width * p.height >> 8;
                    final int frames = s.getFrameCount(p.spriteId);
                    if (count == 0) {
                      if (p.frame < frames) {
                        s.draw(g1, p.spriteId, p.x + (p.width >> 1), p.y + (p.height >> 1), p.frame, 0);
                      }
                    } else {
                      final int remaining = p.duration - p.frame;
                      for (int m = 0; m < count; ++m) {
                        // Instance m starts m frames late and loops. cycle counts completed loops,
                        // so each loop hashes to a new spot. A loop is drawn only while its
                        // remaining frames fit before the duration runs out.
                        final int k = p.frame - m;
                        if (k >= 0) {
                          final int cycle = k / frames;
                          final int f = k % frames;
                          if (frames - f <= remaining) {
                            final int offX = Utils.hashMix((cycle << 7) + m) % p.width;
                            final int offY = Utils.hashMix((cycle << 7) + m + 1) % p.height;
                            s.draw(g1, p.spriteId, p.x + offX, p.y + offY, f, 0);
                          }
                        }
                      }
                    }
                  }
                  break;
                }
                case BLOODFIRE: {
                  final Graphics g1 = g;
                  final Sprite s = GameController.effectSprites;
                  final Effect p = ef;
                  if (ef.frame <= p.duration) {
                    final int cx = p.x + (p.width >> 1);
                    final int cy = p.y + (p.height >> 1);
                    // Sprites sit on a circle around the centre whose radius is half the larger
                    // side. The sine and cosine values are scaled by 65536, hence the shift by 16.
                    final int radius = Math.max(p.width, p.height) >> 1;
                    final int frames = s.getFrameCount(p.spriteId);
                    final int remaining = p.duration - p.frame;
                    int angle = 0;
                    // Sprite m starts m frames after the previous one and sits 18 degrees further
                    // round, so the ring fills in one position per frame.
                    for (int m = 0; m < 21; ++m) {
                      final int k = p.frame - m;
                      if (k >= 0) {
                        final int f = k % frames;
                        if (frames - f <= remaining) {
                          final int cos = Utils.cosDegrees(angle);
                          final int offX = radius * Utils.sinDegrees(angle) >> 16;
                          final int offY = radius * cos >> 16;
                          s.draw(g1, p.spriteId, cx + offX, cy + offY, f, 0);
                        }
                      }
                      angle += 18;
                    }
                  }
                  break;
                }
                // Only this case subtracts the dx, dy camera offset; the other types draw at their
                // stored coordinates.
                case PIXELBUBBLE: {
                  if (ef.sprite != null) {
                    ef.sprite.draw(g, ef.spriteId, ef.x - dx, ef.y - dy, ef.frame, 0);
                  }
                  if (ef.image != null) {
                    g.drawImage(ef.image, ef.x - dx, ef.y - dy, 0);
                  }
                  if (ef.text != null) {
                    GameController.fontNormal.drawString(g, ef.text, ef.x - dx, ef.y - dy, Graphics.HCENTER | Graphics.VCENTER);
                  }
                  break;
                }
                case PIXELSET: {
                  final Graphics g1 = g;
                  final Sprite s = GameController.effectSprites;
                  final Effect p = ef;
                  int c = 0;
                  int j = 0;
                  // For each particle, velocity gains acceleration, then position gains velocity,
                  // all in 8.8 fixed point. The pixel position is the value shifted right by 8.
                  while (j < p.particles.length) {
                    final int[] parts = p.particles;
                    final int[] velXSource = p.particles;
                    final int velXIndex = j + 2;
                    final int velX = velXSource[velXIndex];
                    final int accXIndex = j + 4;
                    final int accX = parts[accXIndex];
                    parts[velXIndex] = velX + accX;
                    final int[] velYTarget = p.particles;
                    final int[] velYSource = p.particles;
                    final int velYIndex = j + 3;
                    final int velY = velYSource[velYIndex];
                    final int accYIndex = j + 5;
                    velYTarget[velYIndex] = velY + parts[accYIndex];
                    final int[] posXTarget = p.particles;
                    final int[] posXSource = p.particles;
                    final int posXIndex = j;
                    final int posX = posXSource[posXIndex];
                    final int stepXIndex = j + 2;
                    posXTarget[posXIndex] = posX + parts[stepXIndex];
                    final int[] posYTarget = p.particles;
                    final int[] posYSource = p.particles;
                    final int posYIndex = j + 1;
                    final int posY = posYSource[posYIndex];
                    final int stepYIndex = j + 3;
                    posYTarget[posYIndex] = posY + parts[stepYIndex];
                    final int px = p.particles[j] >> 8;
                    final int py = p.particles[j + 1] >> 8;
                    // A particle within 40 px of the target on both axes is still drawn this frame
                    // at px, py. Its position is then parked at Integer.MAX_VALUE, so later frames
                    // place it far off-screen.
                    if (Math.abs(px - p.targetX) < 40 && Math.abs(py - p.targetY) < 40) {
                      p.particles[j] = Integer.MAX_VALUE;
                      p.particles[j + 1] = Integer.MAX_VALUE;
                    }
                    // j / 2 is three times the particle index, so the particles show staggered
                    // animation frames.
                    final int f = p.frame + (j >> 1);
                    s.draw(g1, p.spriteId, px, py, f, c++);
                    j += 6;
                  }
                  break;
                }
                // Fades the same way as FADEOUT. The block is drawn at its old position, then
                // moved toward the target with step 10 for the next frame.
                case GOTOTARGET: {
                  final Effect p = ef;
                  final int[] pixels = ef.pixels;
                  int c = ef.fadeStep;
                  int[] pix = pixels;
                  for (int j = pixels.length; j-- > 0; ) {
                    final int col = pix[j];
                    int alpha = (col >>> 24) - c;
                    if (alpha < 0) {
                      alpha = 0;
                    }
                    pix[j] = alpha << 24 | col & 16777215;
                  }
                  drawRGB(g, ef.pixels, ef.width, ef.x, ef.y, ef.height);
                  if (p.type == GOTOTARGET) {
                    p.x = Utils.moveToward(p.x, p.targetX, 10);
                    p.y = Utils.moveToward(p.y, p.targetY, 10);
                  }
                  break;
                }
                case STRINGBUBLE: {
                  final Graphics g1 = g;
                  final Effect p = ef;
                  final int len = p.text.length();
                  int rx = p.x;
                  for (int j = 0; j < len; j++) {
                    final int current = p.frame;
                    // The phase is twice the frame plus the character index, so each character
                    // trails its left neighbour. The lift is cos(|phase - 10| * 5 degrees) * 40
                    // px: 40 px at phase 10, and about 25 px at phase 0.
                    final int phase = p.frame + current + j;
                    final int wave = Utils.cosDegrees(Math.abs(phase - 10) * 5);
                    final int yo = wave * 40 >> 16;
                    final int ry = p.y - yo;
                    // Each character is drawn alone and rx advances by what drawStringAligned
                    // returns, so the characters keep their spacing while they bob separately.
                    rx += GameController.fontScore.drawStringAligned(g1, p.text, j, 1, rx, ry, 0);
                  }
                  break;
                }
              }
              // Flagged slots also reach here, so they are marked dirty and age without being
              // drawn. At duration the slot is freed and its references are dropped.
              if (ef.type != 0) {
                GameController.markDirty();
                if (++ef.frame >= ef.duration) {
                  ef.type = 0;
                  ef.sprite = null;
                  ef.text = null;
                  ef.particles = null;
                  ef.pixels = null;
                }
              }
            }
            ++i;
          }
        }

        /** Полоса из кадров 5 (левый край), 6 (растягиваемая середина) и 7 (правый край). */
        static void drawSlider(Graphics g, int x, int y, int width, int progress, int reserved) {
          int t;
          // progress is doubled and capped at 15 steps, so progress 8 or more fills the whole
          // width. Progress 5 gives 10 steps, a bar two thirds of width.
          final int steps = (t = progress * 2) > 15 ? 15 : t;
          final int drawW   = steps * width / 15;

          final Sprite s  = GameController.effectSprites;
          final int    wL = s.getWidth(5);
          final int    wR = s.getWidth(7);
          int          wC = drawW - wL - wR;
          final int    hs = s.getHeight(6);
          final int    oy = -hs >> 1;
          int actualWL;
          int actualWR;
          // When the bar is narrower than both caps together, each cap gets half the width and the
          // middle is skipped. The clips below cut the caps to those widths.
          if (drawW < wL + wR) {
            actualWL = drawW >> 1;
            actualWR = drawW >> 1;
            wC = 0;
          } else {
            actualWL = wL;
            actualWR = wR;
          }

          g.setClip(x, y + oy, actualWL, hs);
          GameController.effectSprites.draw(g, 5, x, y + oy, 0, 0);

          // The middle tiles are drawn under a full-screen clip. The clip is also left full-screen
          // at the end, which replaces whatever clip the caller had set.
          g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
          GameController.effectSprites.drawTiled(g, 6, x + actualWL, y + oy, wC, hs, 0);

          g.setClip(x + actualWL + wC, y + oy, actualWR, hs);
          // The right cap is anchored by its right edge at the bar's end, so its clip shows the
          // cap's outer part.
          GameController.effectSprites.draw(g, 7, x + actualWL + wC + actualWR, y + oy, 0, Graphics.RIGHT);
          g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        }
}
