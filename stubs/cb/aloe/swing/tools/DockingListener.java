// Stand-in for the cb.aloe toolbar docking library, which no registry serves: a small working
// docking pane that keeps named toolbars in rows along its four edges around a content component.
package cb.aloe.swing.tools;

import java.util.EventListener;

public interface DockingListener extends EventListener {

    public void toolBarDocked(DockingEvent evt);

    public void toolBarFloated(DockingEvent evt);

    public void toolBarHidden(DockingEvent evt);
}
