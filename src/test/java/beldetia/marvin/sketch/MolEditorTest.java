package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MolEditorTest {

    /** Recorded object edits (records 15, 17, 18 and 19) replay in order from the stream. */
    @Test
    public void readReplaysRecordedObjectEdits() throws Exception {
        CallbackIface canvas = (method, arg) -> null;
        MolEditor ed = new MolEditor(new MolPainter(new MolPainterCommon()), canvas);
        MTextBox t = new MTextBox();
        ed.getDocument().addObject(t);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ed.setOutput(out);
        ed.edit(MolEditor.SET_OBJECT_BASE_FONT_STYLE, t, Font.BOLD);
        ed.edit(MolEditor.SET_OBJECT_COLOR, t, Color.RED);
        ed.edit(MolEditor.SET_OBJECT_FONT_SCALE, t, 3.0);
        ed.edit(MolEditor.SET_OBJECT_BASE_FONT_FAMILY, t, "Serif");

        MolEditor replay = new MolEditor(new MolPainter(new MolPainterCommon()), canvas);
        MTextBox r = new MTextBox();
        replay.getDocument().addObject(r);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        for (int i = 0; i < 4; i++) {
            replay.read(in);
        }
        assertEquals(0, in.available());
        assertEquals(Font.BOLD, r.getBaseFontStyle());
        assertEquals(Color.RED, r.getColor());
        assertEquals(3.0, r.getFontScale(), 0);
        assertEquals("Serif", r.getBaseFontFamily());
    }
}
