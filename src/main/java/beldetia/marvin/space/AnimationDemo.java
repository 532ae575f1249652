package beldetia.marvin.space;

import java.io.InputStream;

/**
 * The event log of the built-in animation demo (animationdemo.log beside this class).
 */
public class AnimationDemo {

    public InputStream getInputStream() {
        return AnimationDemo.class.getResourceAsStream("animationdemo.log");
    }
}
