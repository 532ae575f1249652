/*
 * Describes a pair of facing brackets drawn on the four corner points of a rectangle, in one of
 * four styles picked by an integer constant. paint draws the left bracket along points 0 to 3 and
 * the right one along points 1 to 2, handing each segment to paintLeftOrRight, which builds the
 * shape for the current style. The style is also exposed as the string attribute "type", and
 * serialization writes it after the rectangle's own state. transform calls reverse under mirroring
 * transforms.
 */
package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
  MBracket objects describe simple left-or-right brackets. 
 */
public class MBracket extends MRectangle
{
	private static final long serialVersionUID = -5775562691065011181L;
	/** Round brackets */
    public static final int T_ROUND=0;
    /** Square brackets */
    public static final int T_SQUARE=1;
    /** Curly brackets */
    public static final int T_BRACES=2;
    /** Angular A< > B brackets */
    public static final int T_CHEVRONS=3;

    /**
     * One of the T_ constants; setType stores any int, but paint draws nothing and getAttribute
     * throws for values outside 0 to 3.
     */
    private int bracketType=T_ROUND;

    // ------------  CONSTRUCTORS -----------------

    public MBracket() {
	this(new MPoint(0,0,0),new MPoint(0,0,0),null);
    }

    public MBracket(MPoint p1,MPoint p2) {
	this(p1,p2,null);
    }

    public MBracket(MPoint p1,MPoint p2,Color c) {
	super(p1,p2,c,null);
    }

    protected MBracket(MBracket r) {
	super(r);
	this.bracketType=r.bracketType;
    }

	/**
	  Returns always false.
	  */
	public boolean hasBackground() { return false;}
    
    /**
     * Copies from this object into l, not the other way round.
     */
    public void copyProperties(MBracket l) {
	super.copyProperties(l);
	l.bracketType=bracketType;
    }

    /**
     * Returns the type of the bracket
     * @see #setType
     */
    public int getType() { return bracketType;}
    /**
     * Sets the type of the bracket
     * @param t the type
     * @see #getType
     */
    public void setType(int t) {bracketType=t;}
	
    // --------- OVERRIDDEN METHODS ----------------
    public Object clone() {
	return new MBracket(this);
    }

    public void paint(Graphics2D g,CTransform3D t,int f,
               Color bgc,Color selc,Color textc) {
	// bit 1 of the flags enables antialiasing
	if((f & 1)!=0) GraphicsUtil.setAntialias(g,true);
	Color lc = isSelected()?selc:getLineColor();
	// When not selected and without a line color of its own, the bracket is drawn in bgc.
	if(lc==null) lc=bgc;
	g.setColor(lc);
	// Thickness is in molecule units, so it is scaled to screen; abs keeps the width positive
	// under a mirroring scale.
	double strokew = getThickness()*Math.abs(t.getScale());
	// The flag flips with the sign of the 2D determinant, so under a reflection the two brackets
	// still face each other.
	boolean mirr = t.determinant2D()>=0;
	DPoint3 p1=new DPoint3(0,0,0),p2=new DPoint3(0,0,0);
	// Paint the left bracket between points 0 and 3
	getPoint(0).getLocation(p1,t);
	getPoint(3).getLocation(p2,t);
	paintLeftOrRight(g,p1,p2,strokew,mirr);
	// Paint the right bracket between points 1 and 2
	getPoint(1).getLocation(p1,t);
	getPoint(2).getLocation(p2,t);
	paintLeftOrRight(g,p1,p2,strokew,!mirr);
	if((f & 1)!=0) GraphicsUtil.setAntialias(g,false);
    }

    private void paintLeftOrRight(Graphics2D g,DPoint3 p1,DPoint3 p2,
		    double strokew,boolean right) {
	// Swapping the ends reverses the perpendicular (y12, -x12) used below, so the right bracket
	// bulges the opposite way to the left one.
	if(right) {DPoint3 q=p1;p1=p2;p2=q;} // exchange p1,p2 if right bracket
	int type=bracketType;
	double x12=p2.x-p1.x;double y12=p2.y-p1.y;
	double r12=Math.sqrt(x12*x12+y12*y12);
	Stroke oldstroke=g.getStroke();
	if(type==T_ROUND) {
	    Stroke stroke=new BasicStroke((float)strokew,
					BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER);
	    g.setStroke(stroke);
	    // q is about 0.1036, so for a segment 10 units long both ends shift about 1.04 units along
	    // the perpendicular before the arc is drawn.
	    double q=(Math.sqrt(2.0)-1)/4;
	    double dx=q*y12,dy=-q*x12;
	    p1.x+=dx;p1.y+=dy;p2.x+=dx;p2.y+=dy;
	    drawArc(g,p1,p2,-90);

	} else if(type==T_SQUARE) {
	    Stroke stroke=new BasicStroke((float)strokew,
					BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER);
	    g.setStroke(stroke);
	    // |__ shape
	    GraphicsUtil.drawLine(g,p1.x,p1.y,p2.x,p2.y);
	    // End ticks are a tenth of the segment length, for example 1 unit for a 10-unit bracket.
	    double dx=0.1*y12,dy=-0.1*x12;
	    GraphicsUtil.drawLine(g,p1.x,p1.y,p1.x+dx,p1.y+dy);
	    GraphicsUtil.drawLine(g,p2.x,p2.y,p2.x+dx,p2.y+dy);
	} else if(type==T_BRACES) {
	    Stroke stroke=new BasicStroke((float)strokew,
					BasicStroke.CAP_SQUARE,
					BasicStroke.JOIN_MITER);
	    g.setStroke(stroke);
	    double q=(Math.sqrt(2.0)-1)/4;
	    double dx=q*y12,dy=-q*x12;
	    DPoint3 p0=new DPoint3((p1.x+p2.x)/2,(p1.y+p2.y)/2,
				   (p1.z+p2.z)/2);
	    // The middle tip moves against the perpendicular while both ends move with it, which gives
	    // the brace its point; four arcs then join each end, its quarter point and the tip.
	    p0.x-=dx;p0.y-=dy;
	    p1.x+=dx;p1.y+=dy;p2.x+=dx;p2.y+=dy;
	    DPoint3 q1=new DPoint3((p0.x+p1.x)/2,(p0.y+p1.y)/2,
				   (p0.z+p1.z)/2),
		    q2=new DPoint3((p0.x+p2.x)/2,(p0.y+p2.y)/2,
				   (p0.z+p2.z)/2);
	    drawArc(g,p0,q1,-75);
	    drawArc(g,p0,q2,75);
	    drawArc(g,q1,p1,75);
	    drawArc(g,q2,p2,-75);
	} else if(type==T_CHEVRONS) {
	    Stroke stroke=new BasicStroke((float)strokew,
					BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER);
	    g.setStroke(stroke);
	    // | < |
	    double dx = .1*y12,dy=-.1*x12;
	    // The apex sits 0.1 of the length behind the midpoint and the arms end 0.1 ahead of it, so
	    // a 10-unit chevron is 2 units deep.
	    double x=(p1.x+p2.x)/2-dx,y=(p1.y+p2.y)/2-dy;
	    GraphicsUtil.drawLine(g,x,y,p1.x+dx,p1.y+dy);
	    GraphicsUtil.drawLine(g,x,y,p2.x+dx,p2.y+dy);
	}
	// Only the stroke is restored here; the color set in paint stays on g.
	g.setStroke(oldstroke);
    }

  /**
   Transforms the coordinates of the object by the specified
   transformation matrix. If after the transformation the
   determinant yields negative, the object is horizontally
   reversed.
   @param t the transformation matrix.
   @param opts transformation options.
   @param trot the optional rotation matrix.
    */
 public void transform(CTransform3D t,int opts,CTransform3D trot)
 {
     super.transform(t,opts,trot);
     // A negative 3D or 2D determinant each means a reflection, and either one triggers reverse.
     if(t.determinant()<0 || t.determinant2D()<0) reverse();
 }

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
	l.add("type");
    }

    public String getAttribute(String s) {
        // The key is matched ignoring case, but setAttribute accepts the values only in the exact
        // upper-case form returned here.
        if(s.equalsIgnoreCase("type")) {
	    int t=bracketType;
	    if(t==T_ROUND)  return "ROUND";
	    if(t==T_SQUARE) return "SQUARE";
	    if(t==T_BRACES) return "BRACES";
	    if(t==T_CHEVRONS) return "CHEVRONS";
	    throw new RuntimeException("invalid bracket type value "+t);
        }
        return super.getAttribute(s);
    }

    public void setAttribute(String s, String v) {
        if(s.equalsIgnoreCase("type")) {
	    int t;
	    if (v.equals("ROUND"))        t=T_ROUND;
	    else if (v.equals("SQUARE"))  t=T_SQUARE;
	    else if (v.equals("BRACES"))  t=T_BRACES;
	    else if (v.equals("CHEVRONS")) t=T_CHEVRONS;
	    else throw new IllegalArgumentException("unknown bracket type "+v);
            bracketType=t;
        } else super.setAttribute(s,v);
    }

	//---- SERIALIZATION --------------------------------------------
	
	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		// This method writes only the field declared in MBracket, as a version byte followed by
		// the type as a short.
		oos.writeByte(0); // version
		oos.writeShort((short)bracketType);
	}

	private void readObject(ObjectInputStream ois)
				throws ClassNotFoundException,IOException 
	{
		int version = ois.readByte();
		// A stream written in a newer format is rejected with an IOException instead of being
		// misread.
		if(version>0) 
			throw new IOException("Cannot deserialize bracket object "+
					"with future version ("+version+")");
		bracketType = ois.readShort();
	}
}
