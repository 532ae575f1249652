package beldetia.marvin.space;

import java.awt.Color;

/**
 * Interface for storing in an object manager 
 * Free Surface Tool spaces.
 * 
 */
public interface UsableObject {

	/**
	 * Identifies this object in the object manager.
	 */
	public UOID getId();
	
	/**
	 * Tells whether getGraphicComponent returns a component that can be rendered.
	 */
	public boolean isGraphicComponent();
	
	public String getName();
	
	public void setName(String name);
		
	public Color getColor();
	
	public void setColor(Color col);
		
	public boolean isVisible();
		
	public void setVisible(boolean b);
		
	public boolean isSelected();
	
	public void select();
	
	public void unSelect();
	
	/**
	 * Implementations may reject a subject or parameter by throwing. The subjects they accept are
	 * defined by each implementation.
	 */
	public void setDrawProperty(String subject, String parameter) throws Exception;
	
	/**
	 * Returns 'in-memory' (jMarvin-interpreted) representation of this 
	 * (surface , useralign, labels etc.) graphic component.
	 * @return 'in-memory' (jMarvin-interpreted) representation of this 
	 * (surface , useralign, labels etc.) graphic component
	 */
	public GraphicComponent getGraphicComponent();
	
	/**
	 * Returns a string description of the graphic object.
	 * @return a string description of the graphic object
	 */
	public String toString();
}
