package beldetia.marvin.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class UserSettingsTest {

    /** The sketcher and the viewer run side by side: the viewer's save rewrites the settings file
     *  without the sketcher's recent files, and the sketcher still opens the next file. */
    @Test
    public void recentFilesOfTwoProgramsSharingTheSettingsFile() throws Exception {
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("settings").toFile();
        System.setProperty("user.home", dir.getPath());
        try {
            UserSettings sketch = new UserSettings();
            sketch.tryToLoad();
            UserSettings view = new UserSettings();
            view.tryToLoad();
            File a = new File(dir, "a.mol");
            File b = new File(dir, "b.mol");
            sketch.addToSketchRecentFileList(a);
            view.addToViewRecentFileList(b);
            sketch.addToSketchRecentFileList(b);
            assertEquals(Arrays.asList(b.getAbsolutePath(), a.getAbsolutePath()), sketch.getSketchRecentFileList());
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
