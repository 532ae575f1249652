package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Creates the dialog editing a model, so models can open dialogs without knowing their views.
 */
public interface DialogProvider {

    AbstractDialog create(Window window, Object model);
}
