import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical list of text rows with an optional title: the screen menus, popups, text pages and
 * the game's dialogs. Rows are indexed as their definition numbers them, so a row that was never
 * set is a gap that layout, navigation and paint skip. A row set with column 0, or an On/Off row,
 * can be selected; other rows are plain text. Choosing a row, or a softkey command, is reported
 * once by update() as {0, command}.
 */
public class Menu {

    /** Space around the content and between rows. */
    private static final int MARGIN = 4;
    /** Highlight behind the selected row. */
    private static final int HIGHLIGHT = 0xFFD040;

    /** Fonts used when setFonts gave none: title, row, selected row (set by DCCoil). */
    static BitmapFont[] defaultFonts;

    /** Menu type from setType: 2 a plain list (drawn over what is behind), 4 and 5 a popup (a framed box). */
    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    /** Inner width available to the rows after measure. */
    public int contentWidth;
    /** {x, y, w, h} of each row after measure, relative to the menu; w is the row's own width. */
    public int[] itemBounds;
    public boolean hasScrollbar;
    /** Without focus no highlight is drawn. */
    public boolean hasFocus = true;
    /** True while the menu has no title. */
    public boolean hideTitle = true;
    /** Half the title's width plus margin on each side; a popup is at least their sum wide. */
    public int paddingLeft;
    public int paddingRight;
    public int itemCount;
    public int selectedIndex;
    /** Value index of each On/Off row. */
    public int[] toggles;
    /** Height of each On/Off row's value graphic. */
    public int[] optionHeights;
    public Animation[] optionSprites;
    public Animation[] valueSprites;
    public boolean hasTitleSprite;
    public Animation titleSprite;
    /** Per-row font, or null. */
    public BitmapFont[] itemFonts;
    /** Per-row frame delays (ms) of the row's images, or null. */
    public int[][] itemDelays;
    /** Per-row style setting, kept for the callers (rows are drawn centred). */
    public int[] rowStyles;
    /** The menu's softkey commands (left, right); confirm() puts them on the softkeys. -1 = none. */
    public int[] commands = { -1, -1 };

    private String[] texts;
    private Image[][] images;
    private Animation[] sprites;
    private int[] columns;
    private int[] itemCommands;
    private String[][] values;
    private String title;
    private Image titleImage;
    private BitmapFont titleFont;
    private BitmapFont itemFont;
    private BitmapFont selectedFont;
    private String[][] lines;
    private int titleHeight;
    private int contentHeight;
    /** Height of the part that shows: above the softkey band for a menu that reaches it. */
    private int viewHeight;
    private int scroll;
    private int time;
    private int armedRow = -1;
    private int[] result;

    /** Allocates count empty rows. type and align are kept by nothing: rows are centred. */
    public void init(int type, int count, int align) {
        itemCount = count;
        texts = new String[count];
        images = new Image[count][];
        sprites = new Animation[count];
        columns = new int[count];
        itemCommands = new int[count];
        values = new String[count][];
        toggles = new int[count];
        optionHeights = new int[count];
        optionSprites = new Animation[count];
        valueSprites = new Animation[count];
        commands = new int[] { -1, -1 };
        // Four ints per row: x, y, w, h.
        itemBounds = new int[count << 2];
        lines = new String[count][];
        selectedIndex = 0;
    }

    public void setType(int type) {
        kind = type;
    }

    /** A text row; column 0 makes it selectable, command is what choosing it reports. */
    public void setItem(int row, int column, String text, Image[] frames, int command) {
        texts[row] = text != null ? text : "";
        images[row] = frames;
        columns[row] = column;
        itemCommands[row] = command;
    }

    /** The same row with an animation instead of images. */
    public void setItemSprite(int row, int column, String text, Animation sprite, int command) {
        setItem(row, column, text, null, command);
        sprites[row] = sprite;
    }

    /** A selectable row whose value cycles through values (e.g. Off, On); see toggles. */
    public void setOption(int row, String label, Image[] labelImages, String[] valueTexts, Image[] valueImages,
            int command) {
        setItem(row, 0, label, labelImages, command);
        values[row] = valueTexts;
    }

    /** The title as text or as an image; key is not used. */
    public void setTitle(String text, Image image, int key) {
        title = text;
        titleImage = image;
        hideTitle = text == null && image == null;
    }

    /** Title, row and selected-row fonts; null keeps the current one. */
    public void setFonts(BitmapFont titleF, BitmapFont itemF, BitmapFont selectedF) {
        if (titleF != null) {
            titleFont = titleF;
        }
        if (itemF != null) {
            itemFont = itemF;
        }
        if (selectedF != null) {
            selectedFont = selectedF;
        }
    }

    public void setSelected(int row) {
        selectedIndex = row;
        showSelected();
    }

    /** Lays the rows out for w x h and returns the height used, at most maxH. */
    public int layoutHeight(int w, int maxH) {
        measure(w, maxH, false);
        return height;
    }

    /**
     * Lays the rows out at width w: wraps their text, fills itemBounds, contentWidth and the
     * paddings, and sets height to the content height, at most h (hasScrollbar when cut).
     */
    public void measure(int w, int h, boolean measuring) {
        fonts();
        width = w;
        contentWidth = w - (MARGIN << 1);
        titleHeight = 0;
        paddingLeft = 0;
        paddingRight = 0;
        if (titleImage != null) {
            titleHeight = titleImage.getHeight() + MARGIN;
            // Half the title width, rounded up: a title 61 wide gives 31 + 4 = 35.
            paddingLeft = (titleImage.getWidth() + 1 >> 1) + MARGIN;
        } else if (title != null) {
            String[] t = wrap(title, titleFont, contentWidth);
            titleHeight = t.length * titleFont.getHeight() + MARGIN;
            paddingLeft = (maxWidth(t, titleFont) + 1 >> 1) + MARGIN;
        } else if (hasTitleSprite && titleSprite != null) {
            titleHeight = titleSprite.getHeight() + MARGIN;
        }
        paddingRight = paddingLeft;
        int cy = MARGIN + titleHeight;
        for (int i = 0; i < itemCount; i++) {
            if (texts[i] == null) {
                continue;
            }
            BitmapFont f = fontOf(i);
            lines[i] = wrap(label(i), f, contentWidth);
            int rowH = lines[i].length * f.getHeight();
            if (optionHeights[i] > rowH) {
                rowH = optionHeights[i];
            }
            int rowW = maxWidth(lines[i], f);
            // Centres the row: with w 100 (contentWidth 92) and a row 40 wide, x = 4 + 26 = 30.
            itemBounds[i << 2] = MARGIN + (contentWidth - rowW >> 1);
            itemBounds[(i << 2) + 1] = cy;
            itemBounds[(i << 2) + 2] = rowW;
            // Two pixels taller than the text, so the text is drawn one pixel down with one pixel
            // spare below.
            itemBounds[(i << 2) + 3] = rowH + 2;
            cy += rowH + 2 + MARGIN;
        }
        // Holds the top margin, the title and every row with its trailing margin; scrolling and
        // the scrollbar measure against it.
        contentHeight = cy;
        hasScrollbar = contentHeight > h;
        height = hasScrollbar ? h : contentHeight;
        viewHeight = height;
        showSelected();
    }

    /** Places the menu and lays it out for that size. */
    public void setBounds(int px, int py, int w, int h) {
        // Runs first because it sets contentHeight; height then takes the full h even when the
        // rows need less, and viewHeight is the part that shows.
        measure(w, h, false);
        x = px;
        y = py;
        width = w;
        height = h;
        viewHeight = Math.min(h, Platform.screenHeight() - Platform.softkeyHeight() - py);
        hasScrollbar = contentHeight > viewHeight;
        showSelected();
    }

    /**
     * Makes this the live menu: a selectable row (the first one when the selected row is not),
     * no pending choice, its softkeys shown.
     */
    public void activate() {
        scroll = 0;
        result = null;
        armedRow = -1;
        if (!selectable(selectedIndex)) {
            selectedIndex = 0;
            // Stops at the last row, so a menu with no selectable row ends on that row rather than
            // past the end.
            while (selectedIndex < itemCount - 1 && !selectable(selectedIndex)) {
                selectedIndex++;
            }
        }
        showSelected();
        confirm();
    }

    /** Puts the menu's commands on the softkeys. */
    public void confirm() {
        Platform.refreshScreen();
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] >= 0) {
                Platform.setCommand(commands[i], 0);
            }
        }
    }

    /** Advances the row animations; returns {0, command} once after a choice, else null. */
    public int[] update(int dt) {
        time += dt;
        for (int i = 0; i < itemCount; i++) {
            if (sprites[i] != null) {
                sprites[i].update(dt);
            }
        }
        // Taken and cleared, so a choice is reported by one update only.
        int[] chosen = result;
        result = null;
        return chosen;
    }

    /** kind 0 press (2/8 move, 4/6 change a value, 5 choose), 1 release, 3 softkey command. */
    public void keyEvent(int key, int kind) {
        if (kind == 3) {
            // The select softkey chooses the selected row; any other softkey is reported as its
            // own command.
            if (key == AppCanvas.SK_SELECT) {
                choose();
            } else {
                result = new int[] { 0, key };
            }
            return;
        }
        if (kind != 0) {
            return;
        }
        // These are the character codes of the digits 2, 8, 4 and 6, and of 5 to choose.
        switch (Platform.toNumKey(key)) {
            case 50:
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
            case 54:
                // Left and right both step the value forward, and the change is reported like a
                // choice.
                if (selectable(selectedIndex) && values[selectedIndex] != null) {
                    choose();
                }
                break;
            case 53:
                choose();
                break;
            default:
                break;
        }
    }

    /**
     * A press selects the row under it and the release on the same row chooses it. On a page
     * without choices a tap scrolls it (upper or lower half) or, when it all shows, confirms it.
     */
    public void pointerEvent(int px, int py, int type) {
        int row = rowAt(px, py);
        if (type == 0) {
            armedRow = -1;
            if (row >= 0 && selectable(row)) {
                selectedIndex = row;
                armedRow = row;
            } else if (!anySelectable()) {
                if (!hasScrollbar) {
                    // itemCount is an out-of-range row that marks a tap on the whole page; its
                    // release confirms wherever it lands.
                    armedRow = itemCount;
                } else if (py >= y && py < y + viewHeight) {
                    // Scrolls half a view up or down, depending on which half was tapped.
                    scrollBy(py < y + (viewHeight >> 1) ? -(viewHeight >> 1) : viewHeight >> 1);
                }
            }
        } else if (type == 1) {
            // A release chooses only on the row that was pressed; a drag to another row cancels.
            if (armedRow == itemCount || armedRow >= 0 && row == armedRow) {
                choose();
            }
            armedRow = -1;
        }
    }

    public void paint(Graphics g) {
        draw(g, x, y);
    }

    /** Paints the menu moved by (dx, dy). */
    public void paintAt(Graphics g, int dx, int dy) {
        draw(g, x + dx, y + dy);
    }

    public void dispose() {
        texts = null;
        images = null;
        sprites = null;
        values = null;
        lines = null;
        optionSprites = null;
        valueSprites = null;
        titleSprite = null;
        titleImage = null;
        itemCount = 0;
    }

    private void draw(Graphics g, int ox, int oy) {
        if (texts == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The caller's clip is saved above and restored at the end, so the menu never narrows it
        // for later drawing.
        g.clipRect(ox, oy, width, height);
        if (kind == 4 || kind == 5) {
            // A popup is a white box with a frame.
            g.setColor(0xFFFFFF);
            g.fillRect(ox, oy, width, height);
            g.setColor(0x808080);
            g.drawRect(ox, oy, width - 1, height - 1);
        }
        if (titleImage != null) {
            g.drawImage(titleImage, ox + (width >> 1), oy + MARGIN, Graphics.HCENTER | Graphics.TOP);
        } else if (title != null) {
            String[] t = wrap(title, titleFont, contentWidth);
            for (int i = 0; i < t.length; i++) {
                titleFont.drawString(g, t[i], ox + (width >> 1), oy + MARGIN + i * titleFont.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);
            }
        } else if (hasTitleSprite && titleSprite != null) {
            titleSprite.drawAt(g, ox + (width >> 1), oy + MARGIN + (titleSprite.getHeight() >> 1));
        }
        int top = oy + MARGIN + titleHeight;
        // Rows draw only between the title and the bottom of the visible part, so scrolled rows
        // never cover the title.
        g.clipRect(ox, top, width, oy + viewHeight - top);
        for (int i = 0; i < itemCount; i++) {
            if (texts[i] == null || lines[i] == null) {
                continue;
            }
            int ry = oy + itemBounds[(i << 2) + 1] - scroll;
            int rh = itemBounds[(i << 2) + 3];
            if (ry + rh < top || ry > oy + viewHeight) {
                continue;
            }
            boolean selected = hasFocus && i == selectedIndex && selectable(i);
            if (selected) {
                g.setColor(HIGHLIGHT);
                g.fillRect(ox + MARGIN, ry, contentWidth, rh);
            }
            BitmapFont f = fontOf(i);
            // Only rows in the shared row font switch to the selected font; a per-row font is
            // kept.
            if (selected && f == itemFont) {
                f = selectedFont;
            }
            int left = ox + MARGIN;
            if (images[i] != null && images[i].length > 0) {
                g.drawImage(images[i][frame(i)], left, ry, Graphics.LEFT | Graphics.TOP);
            } else if (sprites[i] != null) {
                sprites[i].drawAt(g, left + (sprites[i].getWidth() >> 1), ry + (rh >> 1));
            }
            for (int j = 0; j < lines[i].length; j++) {
                f.drawString(g, lines[i][j], ox + (width >> 1), ry + 1 + j * f.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (hasScrollbar) {
            int viewH = oy + viewHeight - top;
            // Bar height is the visible share of the rows: a view of 100 over rows 200 high gives
            // a bar 50 high.
            int barH = viewH * viewH / (contentHeight - MARGIN - titleHeight);
            // maxScroll is never below 1, so this division cannot be by zero.
            int barY = top + (viewH - barH) * scroll / maxScroll();
            g.setColor(0x808080);
            g.fillRect(ox + width - 3, barY, 3, barH);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The row's text, with its value for an On/Off row. */
    private String label(int row) {
        if (values[row] == null || values[row].length == 0) {
            return texts[row];
        }
        // The modulo keeps an index that is out of range after the values change inside the list.
        int v = toggles[row] % values[row].length;
        return new StringBuffer().append(texts[row]).append(": ").append(values[row][v]).toString();
    }

    private void choose() {
        int row = selectedIndex;
        if (selectable(row)) {
            if (values[row] != null && values[row].length > 0) {
                // Cycles forward and wraps, then rewraps the row because its text width changes.
                toggles[row] = (toggles[row] + 1) % values[row].length;
                lines[row] = wrap(label(row), fontOf(row), contentWidth);
            }
            result = new int[] { 0, itemCommands[row] };
        } else {
            // A page without choices reports the left command, or 0 when there is none.
            result = new int[] { 0, commands[0] >= 0 ? commands[0] : 0 };
        }
    }

    private boolean selectable(int row) {
        return row >= 0 && row < itemCount && texts != null && texts[row] != null && columns[row] == 0;
    }

    private boolean anySelectable() {
        for (int i = 0; i < itemCount; i++) {
            if (selectable(i)) {
                return true;
            }
        }
        return false;
    }

    /** Moves the selection to the next selectable row, wrapping; a page without one scrolls. */
    private void move(int dir) {
        // Checked first because the loop below only ends on a selectable row; without one it would
        // never end.
        if (!anySelectable()) {
            scrollBy(dir * fontOf(0).getHeight() * 2);
            return;
        }
        int row = selectedIndex;
        // Wraps at both ends; when the selected row is the only selectable one, the selection
        // comes back to it.
        do {
            row += dir;
            if (row < 0) {
                row = itemCount - 1;
            } else if (row >= itemCount) {
                row = 0;
            }
        } while (!selectable(row));
        selectedIndex = row;
        showSelected();
    }

    private int maxScroll() {
        int m = contentHeight - viewHeight;
        // At least 1 because draw divides by it.
        return m > 0 ? m : 1;
    }

    private void scrollBy(int d) {
        scroll += d;
        if (scroll > contentHeight - viewHeight) {
            scroll = contentHeight - viewHeight;
        }
        // Clamped to zero after the upper clamp, so rows shorter than the view give scroll 0, not
        // a negative value.
        if (scroll < 0) {
            scroll = 0;
        }
    }

    /** Scrolls just enough to show the selected row. */
    private void showSelected() {
        if (!hasScrollbar || !selectable(selectedIndex)) {
            return;
        }
        // Row positions include the top margin and the title, and scroll counts from the first
        // row, so both are taken off.
        int top = itemBounds[(selectedIndex << 2) + 1] - MARGIN - titleHeight;
        int bottom = itemBounds[(selectedIndex << 2) + 1] + itemBounds[(selectedIndex << 2) + 3] + MARGIN;
        if (top < scroll) {
            scroll = top;
        } else if (bottom > scroll + viewHeight) {
            scroll = bottom - viewHeight;
        }
        // Clamps the new scroll into range.
        scrollBy(0);
    }

    private int rowAt(int px, int py) {
        if (px < x || px >= x + width || py < y + MARGIN + titleHeight || py >= y + viewHeight) {
            return -1;
        }
        // Turns the screen y into a content y, so scrolled rows are hit where they are drawn.
        int cy = py - y + scroll;
        for (int i = 0; i < itemCount; i++) {
            if (texts[i] != null && cy >= itemBounds[(i << 2) + 1]
                    && cy < itemBounds[(i << 2) + 1] + itemBounds[(i << 2) + 3] + MARGIN) {
                return i;
            }
        }
        return -1;
    }

    /** Frame of a row's image animation, by its delays (one frame when none). */
    private int frame(int row) {
        // Without delays the row shows its first image only.
        int[] delays = itemDelays != null ? itemDelays[row] : null;
        if (delays == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < delays.length; i++) {
            total += delays[i];
        }
        // Loops the animation: with delays {100, 200}, time 250 gives t 250, and the walk below
        // lands on frame 1 with 150 left.
        int t = total > 0 ? time % total : 0;
        int i = 0;
        // The last frame takes any remaining time, so the index never passes the end of delays.
        while (i < delays.length - 1 && t >= delays[i]) {
            t -= delays[i];
            i++;
        }
        // Guards against there being fewer images than delays.
        return i % images[row].length;
    }

    private BitmapFont fontOf(int row) {
        if (itemFonts != null && row < itemFonts.length && itemFonts[row] != null) {
            return itemFonts[row];
        }
        return itemFont;
    }

    /** Fills the font slots that setFonts left empty. */
    private void fonts() {
        if (itemFont == null) {
            // defaultFonts must be set before a menu without its own fonts is measured.
            itemFont = defaultFonts[1];
        }
        if (titleFont == null) {
            titleFont = defaultFonts[0];
        }
        if (selectedFont == null) {
            selectedFont = defaultFonts[2];
        }
    }

    private static int maxWidth(String[] text, BitmapFont f) {
        int w = 0;
        for (int i = 0; i < text.length; i++) {
            w = Math.max(w, f.stringWidth(text[i]));
        }
        return w;
    }

    /** Breaks text into lines no wider than w, at spaces and at '\n'. */
    static String[] wrap(String text, BitmapFont f, int w) {
        Vector out = new Vector();
        int start = 0;
        int n = text.length();
        // Each newline starts a new paragraph; a text ending in '\n' gives a final empty line, and
        // an empty text gives one empty line.
        while (start <= n) {
            int nl = text.indexOf('\n', start);
            String para = nl < 0 ? text.substring(start) : text.substring(start, nl);
            StringBuffer line = new StringBuffer();
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                // Each word keeps its trailing space so that i advances past it; the space is
                // trimmed before measuring.
                String word = sp < 0 ? para.substring(i) : para.substring(i, sp + 1);
                // A line is broken only when it already has a word, so a single word wider than w
                // stays whole on its own line.
                if (line.length() > 0
                        && f.stringWidth(new StringBuffer().append(line.toString()).append(word.trim()).toString()) > w) {
                    out.addElement(line.toString().trim());
                    line.setLength(0);
                }
                line.append(word);
                i += word.length();
            }
            out.addElement(line.toString().trim());
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
