package beldetia.marvin.space;

/**
 * An event on the queue of MSpaceEventHandler: an id and a value, the range it acts on
 * (scene, cell or component, see GraphicScene.SCENE_RANGE...) and, for AWT events, the
 * original event, or for component events, the component.
 */
public class Event {
    private final String eventID;
    private final String eventValue;
    private final int eventRange;
    private Object event;
    private Object component;

    public Event(String eventID, String eventValue) {
        this(eventID, eventValue, GraphicScene.SCENE_RANGE);
    }

    public Event(String eventID, String eventValue, int eventRange) {
        this.eventID = eventID;
        this.eventValue = eventValue;
        this.eventRange = eventRange;
    }

    /**
     * An AWT event becomes a scene event that carries the original; any other object makes a
     * component event.
     */
    public Event(Object o, String eventID, String eventValue) {
        this(eventID, eventValue,
                o instanceof java.awt.AWTEvent ? GraphicScene.SCENE_RANGE : GraphicScene.COMPONENT_RANGE);
        if (o instanceof java.awt.AWTEvent) {
            event = o;
        } else {
            component = o;
        }
    }

    public String getEventID() {
        return eventID;
    }

    public String getEventValue() {
        return eventValue;
    }

    public int getEventRange() {
        return eventRange;
    }

    public String getRangeAsString() {
        switch (eventRange) {
            case GraphicScene.SCENE_RANGE:
                return "Scene";
            case GraphicScene.CELL_RANGE:
                return "Cell";
            default:
                return "Component";
        }
    }

    public Object getEvent() {
        return event;
    }

    public Object getComponent() {
        return component;
    }
}
