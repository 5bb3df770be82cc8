/**
 * The level backdrop. Art is missing: it is the plain colour of the level group (or of the
 * difficulty in challenge mode) that LevelMap fills behind the stages.
 */
final class Background {

    final int id;

    /**
     * The tile set is not kept; only the id is stored.
     */
    Background(int id, TileSet tileSet) {
        this.id = id;
    }
}
