package beldetia.marvin.uif.action;

/**
 * An action with a selected state ("Selected" value), shown as a check box or radio item in
 * menus and as a toggle button on toolbars.
 */
public interface StateAction extends ExtendedAction {

    /**
     * @return true for a radio (one of many) item, false for a check box item
     */
    boolean isRadio();
}
