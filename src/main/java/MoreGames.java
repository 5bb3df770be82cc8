import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The "more games" pages: one page per link, an error page for a link that would not open and a
 * "nolink" page for an entry without a target. GameScene runs them on screens 23 and 24.
 */
public final class MoreGames {

    /** The links, one per page ("nolink" for an entry without a target). */
    static String[] links;
    static Menu[] pages;
    static Menu errorPage;
    static Menu noLinkPage;
    static Image leftArrow;
    static Image rightArrow;
    /** Page wanted: 0 and above a link page, -1 the error page, -2 the nolink page. */
    static int wantedIndex;
    /** Page shown. */
    static int shownIndex;
    /** Link page to return to from the nolink page. */
    static int lastIndex;
    static Menu activePage;
    static String currentLink;
    /** The page command that opens the link. */
    static int confirmCommand;
    /** Arrow bounce time (ms). */
    static int timer;
    static int pageCount;
    /** Resource 65545 by column: per entry, [1] the title string id and [3] the text string id. */
    static int[][] layout;

    private MoreGames() {
    }

    /**
     * Builds the pages for the links that are not null or "none". Entry i takes its title from titles[i] and
     * its text from texts[i] (string ids), or the general ones when the table has no entry;
     * images and frames are not used (there is no art). Link pages carry the commands confirm
     * (open) and back, the error and nolink pages back.
     */
    static void setup(int[] titles, int[] texts, int[] images, int[] frames, String[] all, int confirm, int back) {
        int count = 0;
        for (int i = 0; i < all.length; i++) {
            if (isLink(all[i])) {
                count++;
            }
        }
        links = new String[count];
        leftArrow = arrow();
        rightArrow = arrow();
        // Arrows are only shown when there is more than one page, so a single page gets the full
        // screen width. With an 8 px arrow, side is 13 and each link page is 26 px narrower than
        // the screen.
        int side = count > 1 ? rightArrow.getWidth() + 5 : 0;
        pages = new Menu[count];
        int n = 0;
        // The table index is i, the position in all, not n: a dropped entry still uses up its
        // title and text slots, so titles and texts stay aligned with all.
        for (int i = 0; i < all.length; i++) {
            if (!isLink(all[i])) {
                continue;
            }
            links[n] = all[i];
            // A table shorter than all, or an id of 0 or below, falls back to the general string.
            int title = i < titles.length && titles[i] > 0 ? titles[i] : AppCanvas.S_MORE;
            int text = i < texts.length && texts[i] > 0 ? texts[i] : AppCanvas.S_MORE_TEXT;
            pages[n] = page(Platform.getString(title), Platform.getString(text), confirm, back, side);
            n++;
        }
        // The error and nolink pages only have the back command: -1 leaves the second softkey
        // empty, and side 0 gives them the full width.
        errorPage = page(Platform.getString(AppCanvas.S_MORE), Platform.getString(AppCanvas.S_MORE_ERROR), back, -1, 0);
        noLinkPage = page(Platform.getString(AppCanvas.S_MORE), Platform.getString(AppCanvas.S_MORE_NOLINK), back, -1,
                0);
        pageCount = count;
        confirmCommand = confirm;
        wantedIndex = 0;
        shownIndex = 0;
        lastIndex = 0;
        timer = 0;
        // With no active page, the first page is chosen on the next run.
        activePage = null;
    }

    /** Entries that make no page: null (dropped) and "none" (no links at all). */
    private static boolean isLink(String link) {
        return link != null && !link.equals("none");
    }

    /** A text page between the arrows (side pixels each side) with up to two softkey commands. */
    private static Menu page(String title, String text, int first, int second, int side) {
        Menu page = new Menu();
        page.init(1, 1, 3);
        page.setType(AppCanvas.T_LIST);
        page.setTitle(title, null, 0);
        page.setItem(0, 1, text, null, 0);
        page.commands[0] = first;
        page.commands[1] = second;
        // Both arrows take side pixels, hence side doubled.
        page.setBounds(0, 0, Platform.screenWidth() - (side << 1), Platform.screenHeight());
        return page;
    }

    /** A plain grey placeholder arrow. */
    private static Image arrow() {
        Image image = Image.createImage(8, 16);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 8, 16);
        return image;
    }
}
