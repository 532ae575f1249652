package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * an html printer class to debug html-type debug printouts
 * lets us collect debug outputs in html and have them in a printout file again
 */

public class debugPrintHTML {
    PrintWriter outS;
    int state=0;

    public debugPrintHTML(String filename) {
	try {
	    // If the file cannot be opened, output goes to stderr instead, so callers can always print
	    // without checking.
	    FileWriter f=new FileWriter(filename);
	    // Autoflush on, so lines reach the file even if the document is never closed.
	    outS=new PrintWriter(f,true);
        } catch (Exception e) {
            outS=new PrintWriter(System.err);
            outS.println("ERROR! exception: "+e.getMessage());
        }
	outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
	outS.println("<BODY>");
	outS.flush();
	state=1;
    }

    /**
     * print a line without a V hint
     */
    public void println(String s) {
	println(s,false,null);
    }

    public void println(String s, boolean putV) {
	println(s,putV,null);
    }

    /**
     * print a whole line with or without a V hint
     * @param detail can be a textual detail on the object we see
     */
    public void println(String s, boolean putV, String detail) {
        String imgsrc;
	// With stack traces shown, each line gets a small icon that opens a popup with elapsed time,
	// detail and the call stack; otherwise only a plain V: marker is printed.
	if(CleanArgs.getTracer().isShowStackStraces()) {
	    if(putV) {
		if(detail==null) {
		    imgsrc="img/stackTraceV.gif";
		} else {
		    imgsrc="img/stackTraceVD.gif";
		}
	    } else {
		imgsrc="img/stackTrace.gif";
	    }
	    String titles="dT= "+CleanArgs.getFormattedElapsedTime();
	    String hheads="d.document.write('dT="+(CleanArgs.getFormattedElapsedTime())+"<HR>');";
	    if(detail!=null) {
		titles=detail+"\n "+titles;
		// s and detail are written into a JavaScript string inside an html attribute; quotes or
		// line breaks in them would break that script.
		hheads="d.document.write('<B>"+jsAttr(s)+"</B><HR><B><PRE>"+jsAttr(detail)+"</PRE></B><HR>');"+hheads;
	    }
	    outS.print("<img src=\""+imgsrc+"\" width=\"8\" height=\"8\" border=\"1\" title=\""+attr(titles)+"\" "+
		   "onclick=\"d=window.open('','haho','fullscreen=no, width=800, height=600');"+
		   hheads+
		   "d.document.write('"+(debugPrintout.getHTMLStackTrace())+"');"+
		   "d.document.close();"+
		   "\">&nbsp;");
	} else {
	    //NB this style is bold, put attention to the fact we have a string
	    if(putV) outS.print("<TT><B>V:</B></TT> ");
	}
	outS.print(s);
	// Without stack traces the detail is shown inline, since there is no popup to hold it.
	if(!CleanArgs.getTracer().isShowStackStraces() && detail!=null) outS.print("<PRE>"+detail+"</PRE>");
	if(CleanArgs.getTracer().isShowStackStraces()) {
	    outS.println("<BR>");
	} else {
	    outS.println("<BR>");
	}
    }

    public void printHR() {
	outS.println("<HR>");
    }

    /** text for a double-quoted html attribute */
    private static String attr(String t) {
	return String.valueOf(t).replace("&","&amp;").replace("\"","&quot;");
    }

    /** text for a single-quoted JavaScript string inside a double-quoted html attribute */
    private static String jsAttr(String t) {
	return attr(String.valueOf(t).replace("\\","\\\\").replace("'","\\'").replace("\r","\\r").replace("\n","\\n"));
    }

    public void print(String s) {
	outS.print(s);
    }

    public void printLink(String url,String s) {
	outS.println("<A HREF=\""+url+"\">"+s+"</A><BR>");
    }
    
    public void printLink(String url, String targ, String s) {
	outS.println("<A HREF=\""+url+"\" target =\""+targ+"\">"+s+"</A><BR>");
    }

    public void close() {
	// state is 1 after construction and 0 after closing, so a second close writes nothing more.
	if(state>=1) {
	    outS.println("</BODY></HTML>");
	    outS.println("<!-- file generation closed -->");
	    outS.flush();
	    outS.close();
	    state=0;
	}
    }

}
