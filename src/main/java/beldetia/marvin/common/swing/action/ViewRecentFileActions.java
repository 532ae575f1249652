package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

import javax.swing.Action;

/**
 * The "recent files" menu actions of the viewer: like the sketcher's, but
 * from the viewer's recent file list.
 */
public class ViewRecentFileActions extends RecentFileActions {

    public ViewRecentFileActions(MolPanel panel) {
        super(panel);
    }

    @Override
    public Action[] getActions() {
        if (delegates == null) {
            delegates = new Delegate[panel.getUserSettings().getViewRecentFileListSize()];
            for (int i = 0; i < delegates.length; i++) {
                delegates[i] = new Delegate(panel, i + 1);
            }
        }
        List files = panel.getUserSettings().getViewRecentFileList();
        Action[] result = new Action[Math.min(files.size(), delegates.length)];
        for (int i = 0; i < result.length; i++) {
            delegates[i].setFileName(files.get(i).toString());
            result[i] = delegates[i];
        }
        return result;
    }
}
