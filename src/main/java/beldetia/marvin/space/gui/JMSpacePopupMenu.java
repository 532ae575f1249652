/*
 * Builds the right-click menu for a GraphicScene: three direct view items, then Show, Hide, Fade
 * and Delete submenus, with every item tagged by an action command string. One shared
 * ActionListener compares that string and calls the matching method on the scene or on its event
 * handler. Best fit, Zoom to pocket and the residue selection run inside the listener. The show,
 * hide, fade and delete commands are queued with SwingUtilities.invokeLater. The scene passed to
 * the constructor is captured by the listener and used for every command.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.monitor.Label;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Popup menu for right click on the scene
 */

public class JMSpacePopupMenu extends JPopupMenu{

  public JMSpacePopupMenu(final GraphicScene graphicScene){
    super();

    // A heavyweight popup can be drawn above heavyweight AWT components in the same window, where
    // a lightweight one would be hidden beneath them; each submenu's own popup gets the same
    // setting below.
    this.setLightWeightPopupEnabled(false);

    JMenuItem resetView = new JMenuItem("Best fit");
    // The listener matches these command strings exactly, so a string changed here but not in the
    // listener leaves the item doing nothing.
    resetView.setActionCommand("ResetView");

    JMenuItem zoomPocket = new JMenuItem("Zoom to pocket");
    zoomPocket.setActionCommand("ZoomPocket");

    final JMenuItem extendSelection = new JMenuItem(
        "Extend selection to residues");
    extendSelection.setActionCommand("ExtendSelection");

    final JMenu hide = new JMenu("Hide");
    hide.getPopupMenu().setLightWeightPopupEnabled(false);
    final JMenuItem hideSelected = new JMenuItem("Selected");
    hideSelected.setActionCommand("HideSelected");
    final JMenuItem hideUnselected = new JMenuItem("Unselected");
    hideUnselected.setActionCommand("HideUnselected");
    final JMenuItem hideAllM = new JMenuItem("All Monitors");
    hideAllM.setActionCommand("HideAllMonitors");
    final JMenuItem hideAllL = new JMenuItem("All Labels");
    hideAllL.setActionCommand("HideAllLabels");

    final JMenu fade = new JMenu("Fade");
    fade.getPopupMenu().setLightWeightPopupEnabled(false);
    final JMenuItem fadeSelected = new JMenuItem("Selected");
    fadeSelected.setActionCommand("FadeSelected");
    final JMenuItem fadeUnselected = new JMenuItem("Unselected");
    fadeUnselected.setActionCommand("FadeUnselected");

    final JMenu delete = new JMenu("Delete");
    delete.getPopupMenu().setLightWeightPopupEnabled(false);
    final JMenuItem deleteSelected = new JMenuItem("Selected Components");
    deleteSelected.setActionCommand("DeleteSelected");
    final JMenuItem deleteUnselected = new JMenuItem("Unselected Components");
    deleteUnselected.setActionCommand("DeleteUnselected");
    final JMenuItem deleteUnselectedM = new JMenuItem("Unselected Monitors");
    deleteUnselectedM.setActionCommand("DeleteUnselectedMonitors");
    final JMenuItem deleteL = new JMenuItem("All Labels");
    deleteL.setActionCommand("DeleteLabels");

    JMenu show = new JMenu("Show");
    show.getPopupMenu().setLightWeightPopupEnabled(false);
    JMenuItem showAllC = new JMenuItem("All Components");
    showAllC.setActionCommand("ShowAllComponents");
    JMenuItem showAllM = new JMenuItem("All Monitors");
    showAllM.setActionCommand("ShowAllMonitors");
    JMenuItem showAllL = new JMenuItem("All Labels");
    showAllL.setActionCommand("ShowAllLabels");
    JMenuItem showFaded = new JMenuItem("Faded");
    showFaded.setActionCommand("ShowFaded");

    // Items appear in the order they are added, with a separator after the three view items; each
    // submenu is filled after it is placed in the menu.
    this.add(resetView);
    this.add(zoomPocket);
    this.add(extendSelection);
    this.addSeparator();
    this.add(show);
    show.add(showAllC);
    show.add(showAllM);
    show.add(showAllL);
    show.add(showFaded);
    this.add(hide);
    hide.add(hideSelected);
    hide.add(hideUnselected);
    hide.add(hideAllM);
    hide.add(hideAllL);
    this.add(fade);
    fade.add(fadeSelected);
    fade.add(fadeUnselected);
    this.add(delete);
    delete.add(deleteSelected);
    delete.add(deleteUnselected);
    delete.add(deleteUnselectedM);
    delete.add(deleteL);

    // A command string that matches no branch falls through the chain and does nothing.
    ActionListener al = new ActionListener(){
      public void actionPerformed(ActionEvent evt){
        if(evt.getActionCommand().equals("ResetView"))
          graphicScene.getEventHandler().resetView();
        else if(evt.getActionCommand().equals("ZoomPocket"))
          graphicScene.getEventHandler().zoomToPocket();
        else if(evt.getActionCommand().equals("ExtendSelection")){
          // With no active cell the command is silently ignored.
          GraphicCell cell = graphicScene.getActiveCell();
          if(cell != null){
            // Walks every component of the active cell but only descends into
            // MacroMoleculeComponent instances, and within those only PolymerVisualizer
            // visualizers extend their selection; any other visualizer is left untouched.
            Iterator ci = cell.getComponentIterator();
            while(ci.hasNext()){
              GraphicComponent gc = (GraphicComponent)ci.next();
              if(gc instanceof MacroMoleculeComponent){
                Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
                while(mvi.hasNext()){
                  // The iterators are raw, so each element is cast; an element that is not a
                  // MoleculeVisualizer would raise a ClassCastException here.
                  MacroMoleculeComponent.MoleculeVisualizer mv = (MacroMoleculeComponent.MoleculeVisualizer)mvi.next();
                  if(mv instanceof PolymerVisualizer)
                    ((PolymerVisualizer)mv).extendSelectionToResidues();
                }
              }
            }
          }
        }
        else if(evt.getActionCommand().equals("ShowAllComponents")){
          // invokeLater queues the scene change behind the current event, so the click finishes
          // being handled before the scene changes; every show, hide, fade and delete branch below
          // follows this pattern.
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.showAllComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("ShowAllMonitors")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.showAllMonitors();
            }
          });
        }
        else if(evt.getActionCommand().equals("ShowAllLabels")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              // The label items use the class-taking overloads with Label.class, here and in the
              // hide-labels and delete-labels branches, rather than the monitor methods used by
              // the monitor items.
              graphicScene.showAllComponents(Label.class);
            }
          });
        }
        else if(evt.getActionCommand().equals("ShowFaded")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.showFaded();
            }
          });
        }
        else if(evt.getActionCommand().equals("HideAllMonitors")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.hideAllMonitors();
            }
          });
        }
        else if(evt.getActionCommand().equals("HideAllLabels")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.hideAllComponents(Label.class);
            }
          });
        }
        else if(evt.getActionCommand().equals("HideSelected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.hideSelectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("HideUnselected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.hideUnselectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("FadeSelected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.fadeSelectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("FadeUnselected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.fadeUnselectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("DeleteSelected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              // Delete removes components from the scene through removeSelectedComponents, unlike
              // the hide branches, which call the hide methods.
              graphicScene.removeSelectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("DeleteUnselected")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.removeUnselectedComponents();
            }
          });
        }
        else if(evt.getActionCommand().equals("DeleteUnselectedMonitors")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              // Only monitors are passed to this call, unlike Delete Unselected Components, which
              // calls removeUnselectedComponents.
              graphicScene.removeUnselectedMonitors();
            }
          });
        }
        else if(evt.getActionCommand().equals("DeleteLabels")){
          SwingUtilities.invokeLater(new Runnable(){
            public void run(){
              graphicScene.removeAllComponents(Label.class);
            }
          });
        }
      }
    };

    // Only the leaf items get the listener; the submenu headers need none. A new item also has to
    // be registered here, or it is shown but has no effect.
    resetView.addActionListener(al);
    zoomPocket.addActionListener(al);
    extendSelection.addActionListener(al);
    showAllC.addActionListener(al);
    showAllM.addActionListener(al);
    showAllL.addActionListener(al);
    showFaded.addActionListener(al);
    hideAllM.addActionListener(al);
    hideAllL.addActionListener(al);
    hideSelected.addActionListener(al);
    hideUnselected.addActionListener(al);
    fadeSelected.addActionListener(al);
    fadeUnselected.addActionListener(al);
    deleteSelected.addActionListener(al);
    deleteUnselected.addActionListener(al);
    deleteUnselectedM.addActionListener(al);
    deleteL.addActionListener(al);
  }
}
