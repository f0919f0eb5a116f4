/*
 * Draws and animates a two-speaker dialog that slides in, types its lines a few characters at a
 * time and slides out. reset loads the portraits and clears the state. updateOpening moves the two
 * panels by stepping swayIndexA and swayIndexB through their step tables. drawOpening draws both
 * panels and, once the left slide-in is done, types into the shared typedText for the side chosen
 * by selectedSide. The static flags, visible among them, which GameScene reads, are shared by
 * every instance. isAllTextShown reports when paging has ended.
 */
package jalvoro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DialogScreen {
    /**
     * Per-frame slide distances for the left panel; the three steps add up to 116 pixels.
     */
    int[] swayStepsA = new int[]{39, 39, 38};
    /**
     * Slide steps for the right panel, which add up to 128 pixels; they are subtracted, so this
     * panel moves left, and only after swayActive is set.
     */
    int[] swayStepsB = new int[]{39, 39, 50};
    static boolean visible;
    static boolean drawEnabled;
    static boolean moving;
    static boolean returning;
    static boolean openingDone;
    int pageIndex;
    int dialogIndex;
    Image leftImage;
    Image rightImage;
    int swayIndexA;
    int swayOffsetA;
    int swayIndexB;
    int swayOffsetB;
    int blinkPhase;
    int textOffsetY = 0;
    /**
     * Marks where the next typing burst resumes in the current line; it goes back to 0 when the
     * line finishes.
     */
    int charIndexA;
    int charIndexB;
    /**
     * Holds the text typed so far for whichever side is speaking; reset empties it.
     */
    String typedText;
    boolean lineDoneA;
    boolean lineDoneB;
    /**
     * A burst types only while this is true, and each burst ends by clearing it.
     */
    boolean typingA;
    boolean typingB;
    String[][] dialogText = new String[][]{{"\u725b\u9b54\u738b\uff0c\u8fd8\u6211\u5e08\u5085\uff0c"
            + "\u9976\u4f60\u5c0f\u547d\uff0c\u5426\u5219\u6211\u5c31"
            + "\u8e0f\u5e73\u4f60\u7684\u706b\u7130\u5c71\u3002",
            "\u7b49\u7740\u77a7\uff0c\u6211\u8ba9\u4f60\u8fd9\u5996"
            + "\u602a\u89c1\u8bc6\u4e00\u4e0b\u6211\u9f50\u5929"
            + "\u5927\u5723\u7684\u672c\u9886"},
            {"\u6cfc\u7334\uff0c\u4f11\u5f97\u7316\u72c2\uff0c"
            + "\u6709\u672c\u4e8b\u5c31\u6765\u6551\u4f60\u5e08\u5085\uff01",
            "\u597d\u554a\uff0c\u653e\u9a6c\u8fc7\u6765\u5427\uff0c\u6211"
            + "\u7b49\u4f60\u54c8\uff0c\u54c8\uff0c\u54c8..."}
    };
    /**
     * 0 lets the left side type, 1 the right side, which also needs swayDone.
     */
    int selectedSide;
    public boolean swayActive;
    public boolean swayDone;

    // Portraits are loaded on reset and released once the dialog has slid out.
    private void loadImages() {
        // A failed load is ignored, and any portrait not yet assigned keeps its old value, which
        // is null after releaseImages.
        try {
            leftImage = Image.createImage("/p25.png");
            rightImage = Image.createImage("/p26.png");
        } catch (Exception error) {
        }
    }

    private void releaseImages() {
        leftImage = null;
        rightImage = null;
        // Asks the VM to reclaim the portrait images now that both references are gone.
        System.gc();
    }

    public DialogScreen() {
    }

    public void reset() {
        loadImages();
        swayIndexA = 0;
        swayOffsetA = 0;
        swayIndexB = 0;
        swayOffsetB = 0;
        visible = true;
        drawEnabled = true;
        moving = false;
        returning = false;
        openingDone = false;
        selectedSide = 0;
        blinkPhase = 0;
        pageIndex = 0;
        dialogIndex = 0;
        charIndexA = 0;
        charIndexB = 0;
        typingB = true;
        typingA = true;
        lineDoneA = false;
        lineDoneB = false;
        swayActive = false;
        swayDone = false;
        typedText = "";
    }

    /**
     * With height 1, as drawOpening passes, the panel from the top is: a dark row at y, an olive
     * row, light rows y+2 to y+34, two olive rows, and a dark row at y+37. The light fill paints
     * over the first olive band's second row, so the draw order matters. offset shifts the whole
     * panel sideways.
     */
    private void drawPanelFrame(Graphics g, int x, int y, int width, int height, int offset) {
        g.setColor(0x161616);
        g.fillRect(x + offset, y, width, height);
        g.fillRect(x + offset, y + 37, width, height);
        g.setColor(0x69612a);
        g.fillRect(x + offset, y + 1, width, height + 1);
        g.fillRect(x + offset, y + 35, width, height + 1);
        g.setColor(0xe0e0c0);
        g.fillRect(x + offset, y + 2, width, height + 32);
    }

    public void drawLeftSpeaker(Graphics g, int baseX, int baseY, int width, int height,
                               int clipLeftX, int clipRightX, int offsetLeft, int offsetRight) {
        // The clip is reset to the full 128x128 screen first, because the previous draw leaves a
        // narrow clip behind.
        g.setClip(0, 0, 128, 128);
        drawPanelFrame(g, baseX, baseY + 8, width, height, swayOffsetA);
        g.setClip(clipLeftX + swayOffsetA, baseY + 8, 15, 38);
        // Anchor 20 is Graphics.TOP|LEFT. Each portrait clip moves with swayOffsetA, so the images
        // slide with the panel.
        g.drawImage(leftImage, clipLeftX + swayOffsetA - offsetLeft, baseY + 8, 20);
        g.setClip(clipRightX + swayOffsetA, baseY - 22 + 8, 48, 57);
        g.drawImage(rightImage, clipRightX + swayOffsetA - offsetRight, baseY - 22 + 8, 20);
        if (!returning && openingDone && selectedSide == 0) {
            if (typingA) {
                // Types at most seven more characters of the current line per call.
                char[] characters = dialogText[0][pageIndex].toCharArray();
                for (int idx = charIndexA; idx < dialogText[0][pageIndex].length(); ++idx) {
                    typedText = new StringBuffer().append(typedText).append(characters[idx]).toString();
                    if (idx >= dialogText[0][pageIndex].length() - 1) {
                        typingA = false;
                        lineDoneA = true;
                        charIndexA = 0;
                        break;
                    } else if (idx == 6 + charIndexA) {
                        charIndexA = idx + 1;
                        typingA = false;
                        break;
                    }
                }
            }
            // The text is drawn on every frame, including frames with no typing, so finished text
            // stays on screen.
            Res.drawWrappedText(48, 32, 61, 33, 3, 32 + textOffsetY, 0, typedText, g);
            drawBlink(g, 107, 56);
        }
    }

    public void drawRightSpeaker(Graphics g, int baseX, int baseY, int width, int height,
                                int clipLeftX, int clipRightX, int offsetLeft, int offsetRight) {
        g.setClip(0, 0, 128, 128);
        drawPanelFrame(g, baseX, baseY - 2, width, height, swayOffsetB);
        g.setClip(clipLeftX + swayOffsetB, baseY - 2, 20, 52);
        g.drawImage(leftImage, clipLeftX + swayOffsetB - offsetLeft, baseY - 2, 20);
        g.setClip(clipRightX + swayOffsetB, baseY - 22 - 2, 80, 81);
        g.drawImage(rightImage, clipRightX + swayOffsetB - offsetRight, baseY - 22 - 2, 20);
        // The right side also waits for its own slide-in to finish (swayDone) before it types.
        if (!returning && openingDone && selectedSide == 1 && swayDone) {
            if (typingB) {
                // Types at most seven more characters of the current line per call.
                char[] characters = dialogText[1][dialogIndex].toCharArray();
                for (int idx = charIndexB; idx < dialogText[0][dialogIndex].length(); ++idx) {
                    typedText = new StringBuffer().append(typedText).append(characters[idx]).toString();
                    if (idx >= dialogText[1][dialogIndex].length() - 1) {
                        typingB = false;
                        lineDoneB = true;
                        charIndexB = 0;
                        break;
                    } else if (idx == 6 + charIndexB) {
                        charIndexB = idx + 1;
                        typingB = false;
                        break;
                    }
                }
            }
            Res.drawWrappedText(18, 89, 53, 33, 3, 89 + textOffsetY, 0, typedText, g);
            drawBlink(g, 16, 117);
        }
    }

    /**
     * Both speakers start off the 128-pixel screen. After the slides, the left panel sits at x -12
     * (-128 + 116) and the right panel at x 16 (144 - 128).
     */
    public void drawOpening(Graphics g, int f) {
        if (visible) {
            drawLeftSpeaker(g, -128, 22, 123, 1, -6, -117, 0, 0);
            drawRightSpeaker(g, 144, 90, 125, 1, 131, 201, 15, 48);
        }
    }

    public boolean isAllTextShown() {
        // With two left lines, pageIndex must reach 2, and the right side must also have finished
        // a line.
        return pageIndex > dialogText[0].length - 1 && lineDoneB;
    }

    public void updateOpening() {
        if (visible) {
            // The right panel slides one step per frame for three frames, and its index is left at
            // 2 for the slide-out.
            if (swayActive && !swayDone) {
                swayOffsetB -= swayStepsB[swayIndexB];
                ++swayIndexB;
                if (swayIndexB > 2) {
                    --swayIndexB;
                    swayDone = true;
                }
            }
            // The left panel slides in on frames where moving is false. After three steps
            // swayIndexA stays at 2 and openingDone is set, which allows typing.
            if (!openingDone) {
                if (!moving) {
                    swayOffsetA += swayStepsA[swayIndexA];
                    ++swayIndexA;
                    if (swayIndexA > 2) {
                        --swayIndexA;
                        openingDone = true;
                    }
                }
            } else if (returning) {
                swayOffsetA -= swayStepsA[swayIndexA];
                --swayIndexA;
                swayOffsetB += swayStepsB[swayIndexB];
                --swayIndexB;
                if (swayIndexA < 0) {
                    ++swayIndexA;
                    ++swayIndexB;
                    visible = false;
                    releaseImages();
                }
            }
        }
    }

    private void drawBlink(Graphics g, int x, int y) {
        // blinkPhase alternates between 0 and 1, so the arrow moves down one pixel on every other
        // draw.
        blinkPhase = (blinkPhase + 1) % 2;
        g.setClip(x, y + blinkPhase, 7, 5);
        g.drawImage(Res.getImage(Res.imgNextArrow), x, y + blinkPhase, 20);
    }
}
