package beldetia.marvin.sketch;

/**
 * The default selection mode of the sketcher: a drag selects the atoms,
 * bonds and objects in a rectangle; clicks select single items as in every
 * selection mode.
 */
public class RectangleSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;

    public RectangleSelectSM(MolEditor e) {
        super(e);
    }

    public RectangleSelectSM(RectangleSelectSM so) {
        super(so);
    }

    protected void beginSelection() {
        getSelectUtil().beginRectangleSelection();
    }

    protected boolean isSelecting() {
        return getSelectUtil().selRect != null;
    }

    public Object clone() {
        return new RectangleSelectSM(this);
    }
}
