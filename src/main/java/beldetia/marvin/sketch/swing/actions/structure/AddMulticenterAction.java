/*
 * Offers the add-multicenter command. It is enabled while the editor has a selection, and firing
 * it runs the panel's doAddMulticenter.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddMulticenterAction extends AbstractContextAction implements PopupActionProvider {
  public AddMulticenterAction(SketchPanel panel) {
    // This constructor does not compute enablement itself. Enablement changes only when a type 0
    // event arrives.
    super(panel);
  }


  public AddMulticenterAction() {
    super();
  }

  /**
   * Only type 0 events update enablement; events of other types leave it as it was.
   */
  public void stateChanged(SketchChangeEvent e) {
    // selection changed
    if (e.getType() == 0) {
      setEnabled(getEditor().hasSelection());
    }
  }

  public void actionPerformed(ActionEvent e) {
    getPanel().doAddMulticenter();
  }

  public Action createLocalInstance(Context ignored) {
    // Creation of the popup instance is delegated to StructureActionUtil together with the editor.
    return StructureActionUtil.createLocalInstance(this, getEditor());
  }

} //AddMulticenterAction
