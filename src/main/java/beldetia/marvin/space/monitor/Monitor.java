/*
 * Abstract base for overlays that watch a fixed number of selected scene elements. selectItem
 * fills slots in order until maximumItemCount is reached, and saves each element's coordinates in
 * a GeomCalc vector handle. When a watched component moves, the matching saved vectors are
 * replaced and the change is passed on. Visibility follows the watched items, and removing the
 * monitor frees the handles.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

public abstract class Monitor extends GraphicComponent {
  protected ComponentElement[] selectedItems;
  /**
   * Runs parallel to selectedItems and holds GeomCalc vector handles, with 0 marking an empty
   * slot; clear and onRemoveGraphicComponent both rely on that marker.
   */
  protected int[] selectedItemCoordinates;
  protected int selectionPointer = 0;
  protected Control control = null;
  
  protected int mode = 0x1c00;

  /**
   * maximumItemCount runs here, inside the superclass constructor, before subclass instance fields
   * are initialized, so an override must not depend on them; PositionMonitor returns a static
   * constant.
   */
  protected Monitor() {
    selectedItems = new ComponentElement[maximumItemCount()];
    selectedItemCoordinates = new int[maximumItemCount()];
    clear();
    modifiesOrigin = false;
  }

  public void onRemoveGraphicComponent() {
    super.onRemoveGraphicComponent();
    for (int i = 0; i < selectedItemCoordinates.length; i++) {
      // Slots fill from index 0 with no gaps, so the first 0 handle marks the end of the used
      // part.
      if (selectedItemCoordinates[i] == 0)
        return;
      GeomCalc.deleteVector(selectedItemCoordinates[i]);
    }
  }
  public abstract int maximumItemCount();
  public ComponentElement[] getSelectedElements() {
    return selectedItems;
  }
  public void selectItem(ComponentElement item) {
    // Once every slot is taken, further selections are ignored without any signal.
    if (selectionPointer == selectedItems.length)
      return;
    selectedItems[selectionPointer] = item;
    float[] c = new float[3];
    // The saved vector is a copy taken at selection time; it only changes when a coordinate-change
    // notification arrives for the element's component.
    item.getCoordinates(c);
    selectedItemCoordinates[selectionPointer] = GeomCalc.newVector(c);
    selectionPointer++;
  }
  public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
    super.receiveNotificationOnCoordinateChange(gc);
    for (int i = 0; i < maximumItemCount(); i++)
      if (selectedItems[i].getComponent() == gc) {
        float[] c = new float[3];
        selectedItems[i].getCoordinates(c);
        // The old vector is deleted before a fresh one replaces its handle.
        GeomCalc.deleteVector(selectedItemCoordinates[i]);
        selectedItemCoordinates[i] = GeomCalc.newVector(c);
      }

    // Listeners of this monitor are told after its own saved vectors have been refreshed.
    notifyCoordinateChange();
  }
  public void receiveNotificationOnVisibility(GraphicComponent gc) {
    setVisible(true);
  }
  public void receiveNotificationOnInvisibility(GraphicComponent gc) {
    setVisible(false);
  }
  public boolean isFull() {
    return selectionPointer == selectedItems.length;
  }
  public boolean hasControl() {
    return control != null;
  }
  public void clear() {
    // Resets slots and selectionPointer.
    selectionPointer = 0;
    for (int i = 0; i < maximumItemCount(); i++) {
      selectedItems[i] = null;
      selectedItemCoordinates[i] = 0;
    }
  }
  public boolean isVisible() {
    // The monitor counts as visible only when its own flag is set and no selected item is hidden.
    return visible && !hasInvisibleItem();
  }
  public boolean hasInvisibleItem() {
    for (int i = 0; i < maximumItemCount(); i++) {
      if (!selectedItems[i].isVisible())
        return true;
    }
    return false;
  }
  public boolean refersTo(GraphicComponent component) {
    for (int i = 0; i < maximumItemCount(); i++)
      if (selectedItems[i].getComponent() == component)
        return true;

    return false;
  }
  public void unSelect() {
    super.unSelect();
    pickedItem = null;
  }
  public double pickedIndicator() {
    // A fixed marker for a hit; PositionMonitor.locateObject returns it on a successful pick and
    // -1 on a miss.
    return -2;
  }
  public boolean hasTransparentPart() {
    return true;
  }
}
