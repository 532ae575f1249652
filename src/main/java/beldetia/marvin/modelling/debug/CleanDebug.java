/*
 * Hands out sequential string ids and, through MolAppletRecorder, collects molecule file names
 * with an optional selection and label each. It then writes two pieces of HTML: a script and a
 * button onto the given debug printout, and a separate page under DEBUG/ that holds a viewer
 * applet with one cell per recorded file. Both pieces are named after one fresh id. add appends to
 * the three lists together, so index i means the same entry in each, and placeButtonApplet reads
 * them after the adds.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.myList;

/**
 * Mostly empty now, only has a molecule Viewer recorder. 
 */
public class CleanDebug {

    /**
     * Shared by every caller; each getNewStringID call reads it and then increments it, so the ids
     * run "uid_0", "uid_1", and so on within one run.
     */
    private static int ASSIGNEDSTRIDCOUNT=0;

    /**
     * Generates some id.
     */
    public static String getNewStringID() {
        String ret="uid_"+ASSIGNEDSTRIDCOUNT;
        ASSIGNEDSTRIDCOUNT++;
        return ret;
    }

    /**
     * Records molecule file names with their selections and labels, and writes
     * a button that opens them all in a viewer applet page.
     */
    public static class MolAppletRecorder {

	/**
	 * Parallel lists kept index-aligned by add; items counts the entries stored in each.
	 */
	myList mfilenames;
	myList sels;
	myList labels;
	int items=0;

	String btnmsg="";
	String popupmsg="";

    	public MolAppletRecorder(String btnmessage,String popupmessage){
	    mfilenames=new myList(50);
	    sels=new myList(50);
	    labels=new myList(50);
	    if (btnmessage!=null) {
		btnmsg=btnmessage;
	    }
	    if (popupmessage!=null) {
		popupmsg=popupmessage;
	    }
	}
	
    	/**
    	 * A null fname drops the whole entry, so the lists stay aligned; a null selection or label
    	 * is stored as "" instead.
    	 */
    	public void add(String fname,String sel,String label) {
	    if (fname!=null) {
    		mfilenames.add(fname);
		if (sel!=null) {
		    sels.add(sel);
		} else {
		    sels.add("");
		}
		if (label!=null) {
		    labels.add(label);
		} else {
		    labels.add("");
		}
		items++;
	    }
    	}
	
    	/**
	 * For the moment I shall reserve 300x300 pixels for each molecule... what the hell could
	 * it matter if I open a window too big, you can resize that window.
	 */
    	public void placeButtonApplet(debugPrintout out) {
    	    int confCount=items;
	    int rows;
	    // rows is the ceiling of items/3, so 7 items give 2+1=3 rows and 6 items give exactly 2.
	    if (confCount%3==0) {
		rows=confCount/3;
	    } else {
		rows=(confCount/3)+1;
	    }
	    
	    // At most two rows are visible at once and at most three columns are used, so 2 items give
	    // cols=2 and vrows=1.
	    int vrows=2;
	    if (rows<vrows) vrows=rows;
	    int cols=3;
	    if (confCount<3) cols=confCount;
	    String prefix=getNewStringID();
    	    out.print("<script type=\"text/javascript\">\n");
    	    out.print("<!--\n");
    	    out.print("function NewWindow_"+prefix+"( ){\n");
    	    // The window gets 300 px per column plus 50 and 300 px per visible row plus 120; for
    	    // example 3 columns and 2 visible rows give 950x720.
    	    out.print("    MyExample=window.open(\""+prefix+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+((300*cols)+50)+",height="+((300*vrows)+120)+"\");\n");
    	    out.print("}\n");
    	    out.print("// -->\n");
    	    out.print("</script>\n");
    	    out.print("<FORM>");
    	    out.print("<input type=\"button\" value=\""+btnmsg+"\" OnClick=\"NewWindow_"+prefix+"()\")\">");
    	    out.print("</FORM>");
	    
    	    // The page file shares the prefix with the NewWindow_ function above, so each button
    	    // is paired with its own page.
    	    debugPrintHTML ap = new debugPrintHTML("DEBUG/"+prefix+".html");
    	    ap.print("<CENTER>"+popupmsg+"</CENTER><BR>");
    	    // The applet gets 300 px per column plus 22 and 300 px per visible row plus 42, a
    	    // little smaller than the popup window.
    	    ap.print("<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+((cols*300)+22)+" HEIGHT="+((vrows*300)+42)+">\n");
    	    ap.print("<param NAME=\"rows\" VALUE=\""+rows+"\">\n");
    	    ap.print("<param NAME=\"border\" VALUE=\"1\">\n");
    	    ap.print("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
    	    ap.print("<param NAME=\"cols\" VALUE=\""+cols+"\">\n");
    	    ap.print("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");
    	    ap.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
    	    ap.print("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
    	    ap.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
    	    ap.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
    	    ap.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");
	    String fname,desc,sel;
    	    // Cell i is set to "|file|label"; a selection parameter is written only when a
    	    // non-empty selection was recorded.
    	    for (int i=0;i<confCount;i++) {
        		fname=prefix+"_conf"+i+".mol";
			desc=(String) labels.get(i);
			ap.print("<param NAME=\"cell"+i+"\" VALUE=\"|"+((String) mfilenames.get(i))+"|"+desc+"\">\n");
			sel=(String) sels.get(i);
			if (!sel.equals("")) {
			    ap.print("<param NAME=\"selection"+i+"\" VALUE=\""+sel+"\">\n");
			}
    	    }
    	    ap.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
    	    ap.print("</applet></CENTER>\n");
    	    ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
    	    ap.close();	    
    	}

    }

}
