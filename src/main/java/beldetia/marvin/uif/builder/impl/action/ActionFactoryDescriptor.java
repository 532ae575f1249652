/*
 * Describes a factory class that produces several actions at once, together with the category id
 * and shared flag that belong to the actions it yields; ActionSet calls createInstance during
 * install.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.module.ActionFactory;

import java.io.Serializable;

public class ActionFactoryDescriptor implements Serializable {

    private Class clazz;

    private String categoryID;

    private boolean shared;


    public Class getFactoryClass() {
        return clazz;
    }

    public void setFactoryClass(Class clazz) {
        this.clazz = clazz;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean global) {
        this.shared = global;
    }


    /**
     * Builds a new factory through the no-argument constructor on every call; with no class set it
     * throws NullPointerException, and a class that is not an ActionFactory fails the cast.
     */
    public ActionFactory createInstance() throws InstantiationException, IllegalAccessException {
        if (clazz != null) {
            return (ActionFactory)clazz.newInstance();
        }
        throw new NullPointerException();
    }

}
