import javax.microedition.lcdui.Image;

/**
 * A decoded image resource, as ResourceLoader.loadImage returns it.
 */
public final class ImageData {

    public Image image;

    public ImageData(Image image) {
        // The image is held as given; callers read the public field.
        this.image = image;
    }
}
