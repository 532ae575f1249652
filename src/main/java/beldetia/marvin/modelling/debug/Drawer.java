/*
 * Builds an XML drawing as text in a buffer, opened in the constructor and closed once by close.
 * Each public add method appends one shape, such as a polyline, an arrow, a rectangle or a
 * labelled rectangle, built from 3-element coordinate arrays. Every shape takes its id from one
 * running counter. toString and placeApplet close the document first; placeApplet then stores the
 * text through Printouts and places a viewer button for it.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/**
 * See other public static class "Printouts"!!!
 */
public class Drawer {
    private StringBuffer out = new StringBuffer(1000);
    private boolean closed=false;
    /**
     * Starts at 1 and is shared by all shapes; polylines and rectangles use "o"+id, while text
     * boxes use the bare number.
     */
    private int id;
 
    public Drawer() {
	out.append("<?xml version=\"1.0\" ?><cml><MDocument>\n");
	id=1;
    }

    public void addLine(double[] c1, double[] c2) {
	out.append("    <MPolyline id=\"o"+(id++)+"\">\n");
	appendMPoint(c1);
	appendMPoint(c2);
	out.append("    </MPolyline>\n");

    }

    /**
     * A point is drawn as a zero-length polyline that repeats the same coordinate twice.
     */
    public void addPoint(double[] c) {
	out.append("    <MPolyline id=\"o"+(id++)+"\">\n");
	appendMPoint(c);
	appendMPoint(c);
	out.append("    </MPolyline>\n");
    }

    /**
     * Draws three lines through c, one along each of x, y and z, each 2*hl long; addSmallCross
     * passes 0.2, so each arm is 0.4 long.
     */
    private void addCross(double[] c,double hl) {
	for (int i=0;i<3;i++) {
	    double[] c1=U.clone(c);
	    double[] c2=U.clone(c);
	    c1[i]+=hl;
	    c2[i]-=hl;
	    addLine(c1,c2);
	}
    }

    public void addSmallCross(double[] c) {
	addCross(c,0.2);
    }

    private void appendMPoint(double[] c) {
	out.append("        <MPoint x=\""+c[0]+"\" y=\""+c[1]+"\" z=\""+c[2]+"\" />\n");
    }

    /**
     * Emits four corners in the order (i,j)=(-1,-1),(1,-1),(1,1),(-1,1), moving along index1 by
     * (i+shr)*hl and along index2 by -(j+shd)*hl. With hl=0.1 and no shift, the first corner is at
     * x-0.1, y+0.1.
     */
    private void appendSurroundingRectanglePoints(double[] c,double hl,double shr,double shd,int index1,int index2) {
	for (int i=-1,j=-1;;) {
	    double[] c2=U.clone(c);
	    c2[index1]+=(i+shr)*hl;
	    c2[index2]-=(j+shd)*hl;
	    appendMPoint(c2);
	    if ((i==-1) && (j==-1)) {
		i=1; j=-1; continue;
	    }
	    if ((i==1) && (j==-1)) {
		i=1; j=1; continue;
	    }
	    if ((i==1) && (j==1)) {
		i=-1; j=1; continue;
	    }
	    return;
	}
    }

    public void addPointSmallr(double[] c) {
	out.append("    <MRectangle id=\"o"+(id++)+"\">\n");
	appendSurroundingRectanglePoints(c,0.1,0.0,0.0,0,1);
	out.append("    </MRectangle>\n");
    }

    /**
     * With hl=1 and both shifts 1, the corner offsets become 0 or 2, so the text box spans a 2x2
     * area to the lower right of c in the x-y plane.
     */
    private void addText(String s,double[] c,int index1,int index2) {
	out.append("    <MTextBox id=\""+(id++)+"\" toption=\"NOROT\" fontScale=\"10.0\">\n");
	out.append("        <Field name=\"text\">"+s+"</Field>\n");
	appendSurroundingRectanglePoints(c,1.0,1.0,1.0,index1,index2);
	out.append("    </MTextBox>\n");
    }

    /**
     * This rectangle lies in the x-z plane (axes 0 and 2) with half-size 0.2, while any label is
     * placed in the x-y plane.
     */
    public void addPointMedr(double[] c,String l) {
	out.append("    <MRectangle id=\"o"+(id++)+"\">\n");
	appendSurroundingRectanglePoints(c,0.2,0.0,0.0,0,2);
	out.append("    </MRectangle>\n");
	if (l!=null) addText(l,c,0,1);
    }

    public void addPointBigR(double[] c,String l) {
	out.append("    <MRectangle id=\"o"+(id++)+"\">\n");
	appendSurroundingRectanglePoints(c,0.4,0.0,0.0,0,2);
	out.append("    </MRectangle>\n");
	if (l!=null) addText(l,c,0,1);
    }

    /**
     * Draws an arrow from start to start+scale*v.
     */
    public void addVector(double scale,double[] v,double[] start,String l) {
	addArrow(start,V.plus(start, V.dot(scale, v)),l);
    }

    public void addArrow(double[] pfrom, double[] pto,String l) {
	out.append("    <MPolyline id=\"o"+(id++)+"\" headLength=\"0.8\" headWidth=\"0.5\">\n");
	appendMPoint(pfrom);
	appendMPoint(pto);
	out.append("    </MPolyline>\n");
	if (l!=null) addText(l,pto,0,1);
    }

    /**
     * The closed flag makes repeated calls append the closing tags only once.
     */
    private void close() {
	if (closed) return;
	out.append("</MDocument></cml>\n");
	closed=true;
    }

    public void placeApplet(debugPrintout debug,String btnlab) {
	close();
	String n=Printouts.storeStructure(toString(),null,".mrv");
	Printouts.placeApplet(new String[]{n},"msg",null,null,null,1,btnlab,debug);
    }

    @Override
    public String toString() {
	if (!closed) close();
	return out.toString(); 
	
    }

}
