/*
 * Prints verbose messages to standard error, indented two spaces per nesting level, and mirrors
 * them into an optional html debug output. incDetail opens a child printer one level deeper,
 * registers it through CleanArgs.setVP, keeps it in child and returns it. When the parent prints
 * again, any open child is closed first, and a child that is closed itself reports back through
 * arriveBack. Any print or close on a closed printer throws UnsupportedOperationException.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

/**
 * this printer prints verbose to a System.err, adds levels to output with
 * indentation but also adds levels to the html file.
 * levels can be closed with some close call
 */

public class StdErrVerbosePrinter implements VerbosePrinter {
    
    private int level=0;
    private boolean closed=false;
    //the printer opened one level deeper by incDetail
    private StdErrVerbosePrinter child=null;
    //parent wants to know when this printer is closed
    private StdErrVerbosePrinter parent=null;

    private debugPrintout debug=null;

    private String indents=null;
    private String id=null;
    
    /**
     * indents holds two spaces per level, so level 3 gives six spaces and level 0 gives an empty
     * string.
     */
    private void setLevel(int l) {
	level=l;
	if(l==0) {
	    indents="";
	    return;
	}
	StringBuffer ib=new StringBuffer(2*l+2);
	for(int i=0;i<l;i++) {
	    ib.append(' ');ib.append(' ');
	}
	indents=ib.toString();
    }

    /**
     * Only incDetail uses this constructor; the parent link lets close report back.
     */
    private StdErrVerbosePrinter(int level, StdErrVerbosePrinter parent, debugPrintout debug) {
	setLevel(level);
	this.debug=debug;
	this.id=Tracer.getNewID();
	this.parent=parent;
    }

    public StdErrVerbosePrinter() {
	setLevel(0);
	id=Tracer.getNewID();
    }

    private void printIndents() {
	System.err.print(indents);
    }

    public StdErrVerbosePrinter(beldetia.marvin.modelling.debug.debugPrintout debug) {
	setLevel(0);
	this.debug=debug;
	id=Tracer.getNewID();
    }

    public void setDebugPrinter(debugPrintout debug) {
	this.debug=debug;
    }
    
    /**
     * Called from a child's close: it echoes the child's closing message at this printer's indent
     * with "<<<" on standard error only, then drops child so the next print does not close it
     * again.
     */
    private void arriveBack(String s, String detail) {
	if(closed) throw new UnsupportedOperationException("ArriveBack() on closed verbose printer");
	//no HTML.
	if(s!=null) {
	    printIndents();
	    System.err.print("<<<");
	    System.err.print(s);
	    if(detail!=null) System.err.print(detail);
	    System.err.println();
	}
	child=null;
    }

    private void prePrintCheck() {
	// A still-open child is closed before this printer writes, so output at a shallower level ends
	// the deeper ones.
	if(closed) throw new UnsupportedOperationException("Printing attempt on closed verbose printer ID="+id);
	if(child!=null) {
	    child.closeFromParent();
	    child=null;
	}
    }
    
    public void print(String s) {
	prePrintCheck();
	if(debug!=null) debug.println(s,true,id);
	printIndents();
	System.err.println(s);
    }

    public void print(String s, String detail) {
	prePrintCheck();
	if(debug!=null) debug.println(s,true,(detail==null)?(id):(detail+"<BR>"+id));
	printIndents();
	System.err.println(s+" "+detail);
    }

    public VerbosePrinter incDetail(String s) {
	return incDetail(s,false);
    }

    public VerbosePrinter incDetail(String s, boolean nodebug) {
	prePrintCheck();
	printIndents();
	System.err.println(">>>"+s);
	if(debug!=null && !nodebug) {
	    debug.incLevel(s);
	}
	// With nodebug the child gets no html printer, which matches the skipped incLevel, so neither
	// it nor its descendants write html.
	child=new StdErrVerbosePrinter(level+1,this,nodebug?null:debug);
	CleanArgs.setVP(child);
	child.print("Opened by "+id);
	return child;
    }

    public void close(String s, String detail) {
	// Printing "(close)" also closes any open child, and it throws if this printer is already
	// closed.
	print("(close)");
	if(s!=null) {
	    printIndents();
	    System.err.print("<<<");
	    System.err.print(s);
	    if(detail!=null) System.err.print(" "+detail);
	    System.err.println();
	    if(debug!=null) {
		debug.println(s,true,detail);
		debug.decLevel(s);
	    }
	} else {
	    if(debug!=null) {
		debug.decLevel();
	    }
	}
	closed=true;
	child=null;
	if(parent!=null) {
	    parent.arriveBack(s,detail);
	}
    }

    public void close(String s) {
	close(s,null);
    }

    public void close() {
	close(null,null);
    }

    public boolean isClosed() {
	return closed;
    }

    //done in order to be able to close the parent from the child
    public StdErrVerbosePrinter getParent() {
	return parent;
    }

    /**
     * closes this printer when its parent prints again
     */
    private void closeFromParent() {
	prePrintCheck();
	print("Close from parent");
	if(debug!=null) {
	    debug.decLevel();
	}
	child=null;
	closed=true;
    }
}
