/*
 * Shows a molecule in a 3D MSpaceEasy scene inside a JDialog and keeps it in step with a
 * SketchPanel. getMSpaceDialog builds a fresh MSpaceEasy and dialog, attaches the scene canvas,
 * builds the property listener pcl and registers a popup menu of view options. setSketchPanel
 * attaches pcl to the sketch; on each "mol" change pcl clears the scene and adds a clone of the
 * sketch's molecule. callback lets string-named calls reach the title, sketch panel and dialog,
 * and sends all other non-"get" names on to mspace. Disposing the dialog detaches pcl and drops
 * the sketch panel.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Class to visualise molecules with MarvinSpaceEasy
 */
public class MSpaceViewer implements CallbackIface {
    /**
     * Applied to the dialog only when getMSpaceDialog runs, so later changes do not retitle an
     * open dialog.
     */
    String title = "MarvinSpace Viewer";
    /**
     * MSpace dialog.
     */
    JDialog dialog = null;
    /**
     * SketchPanel instance.
     */
    SketchPanel sketchPanel = null;
    /**
     * Propertychange listener.
     */
    PropertyChangeListener pcl = null;
    /**
     * Read by pcl on every molecule change to choose between addMolecule and
     * addMoleculeWithoutChange; the "Auto Clean3D" checkbox keeps it in step with its own state.
     */
    private boolean autoClean = true;
    /**
     * MarvinSpaceEasy instance.
     */
    MSpaceEasy mspace;
    /**
     * call mspace.install?
     */
    boolean install;
    /**
     * codebase URL
     */
    URL codebase;
    /**
     * verbose?
     */
    boolean verbose = false;

    /**
     * Constructor.
     *
     * @param install call mspace.install?
     * @param codebase codebase URL
     */
    public MSpaceViewer(final boolean install, final URL codebase) {
        this.install = install;
        this.codebase = codebase;
    }

    /**
     * Constructor.
     *
     * @param install call mspace.install?
     * @param codebase codebase URL
     * @param verbose verbose?
     */
    public MSpaceViewer(final boolean install, final URL codebase, final boolean verbose) {
        this.install = install;
        this.codebase = codebase;
        this.verbose = verbose;
    }

    /**
     * Dispatches by name prefix: "getTitle" returns title, "setTitle" stores its argument and
     * returns null, and a name such as "resetAll" goes to mspace. A "get" name that get does not
     * know sets b to true, so it is neither answered nor forwarded and the result is null.
     */
    public Object callback(final String method, final Object arg) {
        boolean b = false;

        if (method.startsWith("get")) {
            Object o = get(method, arg);
            if (o != null) {
                return o;
            }
            b = true;
        } else if (method.startsWith("set")) {
            b = set(method, arg);
        }
        if (!b) {
            // mspace is assigned only in getMSpaceDialog, so forwarding needs that call to have
            // happened first.
            mspace.callback(method, arg);
        }
        return null;
    }

    /**
     * Returns title.
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title.
     * @param title title
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Registers whatever pcl holds at call time; pcl is built in getMSpaceDialog, so calling this
     * afterwards attaches the listener that redraws the scene.
     */
    public void setSketchPanel(final SketchPanel sp) {
        sketchPanel = sp;
        sketchPanel.addPropertyChangeListener(pcl);
    }

    /**
     * Exceptions from building the dialog are returned as the value, so a callback caller receives
     * either the JDialog or the Exception object and must check its type.
     */
    private Object get(final String method, final Object arg) {
        if (method.equals("getMSpaceDialog")) {
            try {
                return getMSpaceDialog(arg);
            } catch (Exception e) {
                return e;
            }
        } else if (method.equals("getTitle")) {
            return getTitle();
        }
        return null;
    }

    /**
     * Returns true only for the two names handled here, which keeps them from also reaching
     * mspace; the argument is cast, so a wrong type throws ClassCastException.
     */
    private boolean set(final String method, final Object arg) {
        if (method.equals("setTitle")) {
            setTitle((String)arg);
            return true;
        } else if (method.equals("setSketchPanel")) {
            setSketchPanel((SketchPanel)arg);
            return true;
        }
        return false;
    }

    /**
     * Each call replaces mspace, dialog and pcl with new instances. The dialog must exist before
     * its content pane can take the canvas, and the popup must come after mspace exists because it
     * is handed to mspace at the end. parent must be a Component or the cast throws.
     */
    public JDialog getMSpaceDialog(final Object parent) throws Exception {
        mspace = new MSpaceEasy(install, verbose, codebase);

        createDialog((Component)parent);
        dialog.setTitle(title);
        mspace.addCanvas(dialog.getContentPane());
        mspace.setSize(800,600);
        createListener();
        createMSpacePopupMenu();
        mspace.refresh();
        dialog.pack();
        return dialog;
    }

    private void createListener() {
        // The listener reads the mspace, sketchPanel and autoClean fields when an event arrives
        // rather than when it is built, so later changes to them are seen.
        pcl = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                // Matches the property name case-insensitively, so "mol" and "MOL" both trigger;
                // other property changes are ignored.
                if (evt.getPropertyName().equalsIgnoreCase("mol")) {
                    // Runs the scene rebuild later on the Swing event thread instead of inside the
                    // sketch's notification.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Clears the scene first so each change shows only the current sketch
                            // molecule, not an accumulation.
                            mspace.getGraphicScene().removeAllComponents();
                            try {
                                if (autoClean) {
                                    // Passes the result of cloneMolecule() rather than the
                                    // sketch's own molecule object.
                                    mspace.addMolecule(sketchPanel.getMol().
                                                       cloneMolecule());
                                } else {
                                    mspace.addMoleculeWithoutChange(sketchPanel.getMol().
                                                                    cloneMolecule(),
                                                                    false);
                                }
                            } catch (Throwable e) {
                                // Any Throwable, including errors, goes to the MSpaceEasy event
                                // handler so one bad molecule does not stop later updates; refresh
                                // below still runs.
                                mspace.getEventHandler().handleMyErrors(e, "Error passing molecule");
                            }
                            mspace.refresh();
                        }
                    });
                }
            }
        };
    }
    /**
     * Builds a popup of view options (best fit, draw type with a hydrogens toggle, quality, Auto
     * Clean3D) and registers it with mspace. Every handler acts on the current mspace field when
     * clicked.
     */
    private void createMSpacePopupMenu() {
        JPopupMenu popup = new JPopupMenu();
        popup.setLightWeightPopupEnabled(false);
        JMenuItem bestFit = new JMenuItem("Best fit");
        // The action command, not the label, is what reaches mspace.callback, so the "Best fit"
        // item sends "resetAll".
        bestFit.setActionCommand("resetAll");
        JMenuItem about = new JMenuItem("About MarvinSpace Light");
        popup.add(bestFit);
        bestFit.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                mspace.callback(e.getActionCommand(), null);
            }
        });
        // molecule
        GuiFactory guiFactory = new GuiFactory();
        JMenu mol = new JMenu("Draw Type");
        mol.getPopupMenu().setLightWeightPopupEnabled(false);
        String[] ldt = {"Wire", "Ball", "Stick", "Ball and Wire",
                        "Ball and Stick", "Spacefill"};
        ArrayList ligandDrawTypes = new ArrayList();
        ActionListener drawTypeActionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // The clicked item's action command becomes the value of the "Ligand.DrawType"
                // scene event, followed by a redraw.
                mspace.getGraphicScene().processEvent("Ligand.DrawType", evt.getActionCommand());
                mspace.refresh();
            }
        };
        // ligandDrawTypes receives the radio items; the item at index 4 is selected next, and the
        // fifth label in ldt is "Ball and Stick".
        JMenu dligandMenu = guiFactory.getRadioButtonMenu("Draw Type", ldt, ligandDrawTypes, drawTypeActionListener);
        ((JRadioButtonMenuItem)ligandDrawTypes.get(4)).setSelected(true);
        JCheckBoxMenuItem addHys = new JCheckBoxMenuItem("Hydrogens", false);
        addHys.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // String concatenation turns the checkbox state into "true" or "false" for the
                // scene event; unlike the other handlers this one does not call refresh.
                mspace.getGraphicScene()
                        .processEvent("Ligand.Hydrogens",
                                      "" + ((JCheckBoxMenuItem)evt.getSource())
                                      .getState());
            }
        });
        dligandMenu.add(addHys);
        popup.add(dligandMenu);

        JMenu qualityMenu = new JMenu("Quality");
        qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem highMenuItem = new JRadioButtonMenuItem("High");
        highMenuItem.setActionCommand("High");
        JRadioButtonMenuItem mediumMenuItem = new JRadioButtonMenuItem(
                "Medium");
        mediumMenuItem.setSelected(true);
        mediumMenuItem.setActionCommand("Medium");
        JRadioButtonMenuItem lowMenuItem = new JRadioButtonMenuItem("Low");
        lowMenuItem.setActionCommand("Low");
        // The ButtonGroup keeps exactly one of High, Medium and Low selected; Medium starts
        // selected, but no quality event is sent until the user picks an item.
        ButtonGroup qualitybg = new ButtonGroup();
        qualitybg.add(highMenuItem);
        qualitybg.add(mediumMenuItem);
        qualitybg.add(lowMenuItem);
        qualityMenu.add(highMenuItem);
        qualityMenu.add(mediumMenuItem);
        qualityMenu.add(lowMenuItem);
        ActionListener qualityActionListener = new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                mspace.getGraphicScene().processEvent("Quality", evt.getActionCommand());
                mspace.refresh();
            }
        };
        highMenuItem.addActionListener(qualityActionListener);
        mediumMenuItem.addActionListener(qualityActionListener);
        lowMenuItem.addActionListener(qualityActionListener);
        popup.add(qualityMenu);

        JCheckBoxMenuItem autoCB = new JCheckBoxMenuItem("Auto Clean3D",
                autoClean);
        autoCB.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // Only changes how the next molecule change is added; the molecule already in the
                // scene is not rebuilt.
                autoClean = ((JCheckBoxMenuItem)evt.getSource()).getState();
            }
        });
        popup.addSeparator();
        popup.add(autoCB);
        // mspace receives the popup through its "addPopupMenu" callback command.
        mspace.callback("addPopupMenu", popup);
    }

    /**
     * Owns the new dialog by the nearest enclosing Dialog of parent, otherwise the nearest Frame,
     * otherwise no owner. All three variants override dispose in the same way: clear the scene,
     * detach pcl from the sketch panel and drop the panel, so closing the viewer stops sketch
     * changes from reaching the disposed scene.
     */
    private JDialog createDialog(final Component parent) {
        Dialog pd = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class,
                parent);
        if (pd != null) {
            dialog = new JDialog(pd) {
                @Override
                public void dispose() {
                    mspace.getGraphicScene().removeAllComponents();
                    if (sketchPanel != null) {
                        sketchPanel.removePropertyChangeListener(pcl);
                        sketchPanel = null;
                    }
                    super.dispose();
                }
            };
        } else {
            Frame pw = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
            if (pw != null) {
                dialog = new JDialog(pw) {
                    @Override
                    public void dispose() {
                        mspace.getGraphicScene().removeAllComponents();
                        if (sketchPanel != null) {
                            sketchPanel.removePropertyChangeListener(pcl);
                            sketchPanel = null;
                        }
                        super.dispose();
                    }
                };
            } else {
                dialog = new JDialog() {
                    @Override
                    public void dispose() {
                        mspace.getGraphicScene().removeAllComponents();
                        if (sketchPanel != null) {
                            sketchPanel.removePropertyChangeListener(pcl);
                            sketchPanel = null;
                        }
                        super.dispose();
                    }
                };
            }
        }
        return dialog;
    }
}
