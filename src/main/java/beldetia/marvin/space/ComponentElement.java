/*
 * Refers to one atomic element, identified by type and index, inside a GraphicComponent, and
 * optionally to one part of that component. Coordinates and description come from the component
 * unless a local value has been set, while visibility is always asked of the component. Color is
 * stored only locally and is null until set.
 */
package beldetia.marvin.space;

import java.awt.Color;

public class ComponentElement
{
	private GraphicComponent component;
	/**
	 * -1 marks an element that is not a component part; isComponentPart treats any non-negative
	 * id, including 0, as a part.
	 */
	int componentPartId = -1;
	int atomicElementType;
	int atomicElementIndex;
	String description = null;
	float[] coordinates = null;
	Color color = null;
	
	/**
	 * Constructor.
	 * 
	 * @param	component			Graphic component
	 * @param	atomicElementType	Atomic element type
	 * @param	atomicElementIndex	Atomic element index
	 */
	public ComponentElement(GraphicComponent component, int atomicElementType, int atomicElementIndex)
	{
		this.component = component;
		this.atomicElementType = atomicElementType;
		this.atomicElementIndex = atomicElementIndex;
	}
	
	public ComponentElement(GraphicComponent component, int atomicElementType, Integer atomicElementIndexObject)
	{
		this.component = component;
		this.atomicElementType = atomicElementType;
		// Unboxing a null Integer throws NullPointerException.
		atomicElementIndex= atomicElementIndexObject.intValue();
	}
	
	/**
	 * Another constructor.
	 * 
	 * @param	component			Graphic component
	 * @param	componentPartId			ComponentPartId
	 * @param	atomicElementType	Atomic element type
	 * @param	atomicElementIndex	Atomic element index
	 */
	public ComponentElement(GraphicComponent component, int componentPartId, int atomicElementType, int atomicElementIndex)
	{
		this.component = component;
		this.componentPartId = componentPartId;
		this.atomicElementType = atomicElementType;
		this.atomicElementIndex = atomicElementIndex;
	}
	
	public ComponentElement(GraphicComponent component, int componentPartId,int atomicElementType, Integer atomicElementIndexObject)
	{
		this.component = component;
		this.componentPartId = componentPartId;
		this.atomicElementType = atomicElementType;
		atomicElementIndex= atomicElementIndexObject.intValue();
	}
	
	/**
	 * Copies given ComponentElement
	 * 
	 * @param	element		ComponenElement
	 */
	public ComponentElement(ComponentElement element)
	{
		// Only the identity is copied; coordinates, description and color start null, so the copy
		// asks the component again.
		component = element.component;
		componentPartId = element.componentPartId;
		atomicElementType = element.atomicElementType;
		atomicElementIndex = element.atomicElementIndex;
	}
	
	public boolean isComponentPart()
	{
		return componentPartId >= 0;
	}
	
	public int getComponentPartId()
	{
		return componentPartId;
	}
	
	
	public int getElementType()
	{
		return atomicElementType;
	}
	
	public int getElementIndex()
	{
		return atomicElementIndex;
	}
	
	public void getCoordinates(float[] c)
	{
		// A local override takes priority; c must hold at least three floats and is filled in
		// place.
		if(coordinates != null)
		{
			c[0] = coordinates[0];
			c[1] = coordinates[1];
			c[2] = coordinates[2];
			return;
		}
		component.getCoordinates(this, c);
	}
	
	public void setCoordinates(float[] c)
	{
		if(coordinates == null)
			coordinates= new float[3];
		coordinates[0]=c[0];
		coordinates[1]=c[1];
		coordinates[2]=c[2];
	}
	
	public String getDescription()
	{
		if(description != null)
			return description;
		// With no local description the component supplies one; passing null to setDescription
		// restores that delegation.
		return component.getDescription(this);
	}
	
	public void setDescription(String d)
	{
		description= d;
	}

	public boolean isVisible()
	{
		return component.isVisible(this);
	}
	
	public GraphicComponent getComponent()
	{
		return component;
	}
	
	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		color = c;
	}
	
	public String toString()
	{
		// Dereferences the component and its id, so it needs a component with a non-null id.
		return "GraphicComponent index: "+component.getId().getComponentIndex()+" componentPartId: "+componentPartId+" atomicElementType: "+atomicElementType+" atomicElementIndex: "+atomicElementIndex;
	}
}
