package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
* places structure pictures and viewer popups on the html debug doc
*/
public class Printouts {

    /**
    * place a molecule on the html doc
    */
    public static void placeJpeg(Molecule m) {
	placeJpeg(m,null);
    }

    //an alias of placeJpegs if no description necessary
    public static void placeJpeg(Molecule m, String sel) {
	String[] sel2=null;
	if(sel!=null) {
	    sel2=new String[1];
	    sel2[0]=sel;
	}
	placeJpegs(m,sel2);
    }

    //an alias of placeJpegs if only 1 pic is to facilitate placement
    public static void placeJpeg(Molecule m, String sel,String desc) {
	String[] sel2=null,desc2=null;
	if(sel!=null) {
	    sel2=new String[1];
	    sel2[0]=sel;
	}
	if(desc!=null) {
	    desc2=new String[1];
	    desc2[0]=desc;
	}
	placeJpegs(m,sel2,desc2);
    }

    public static void placeJpegs(Molecule m, String[] sel) {
	placeJpegs(m,sel,null);
    }

    public static void placeJpegs(CallbackIface m, String[] sel, String[] desc) {
	// Only acts when the tracer exists and visualisation level 3 is on, so the callback that
	// builds the molecule is never run otherwise.
	if(CleanArgs.cltracer!=null && CleanArgs.cltracer.getVisualisationStateWithNotification(3)) {
	    // The callback result is cast to Molecule; a callback returning any other type fails here
	    // with a ClassCastException.
	    placeJpegs((Molecule)m.callback(null,null),sel,desc);
	    return;
	}
    }

    /**
    * this method places a table of jpegs on the html doc, three per row.
    * heavyweight on page size
    */
    public static void placeJpegs(Molecule m, String[] sel, String[] desc) {
	if(CleanArgs.cltracer!=null && CleanArgs.cltracer.getVisualisationStateWithNotification(3)) {
	    debugPrintout debug=CleanArgs.getDebug();
	    try {
		byte[] d;
		FileOutputStream fos;
		String fname;
		// With no selection one picture is drawn, so a null sel still gives a single-cell table.
		int cells=1;
		if(sel!=null) {
		    cells=sel.length;
		}
		//for table stat
		debug.Tstart();
		for(int cellCount=0;cellCount<cells;cellCount++) {
		    // Opens a new table row before cells 0, 3, 6 and so on, giving three pictures per row.
		    if(cellCount%3==0) { debug.Trow(); }
		    //create jpeg
		    fname=Tracer.getNewID()+".jpeg";
		    //provide selection
		    for(int i=0;i<m.getAtomCount();i++) {
			MolAtom a=m.getAtom(i);
			a.setSelected(false);
		    }
		    if(sel!=null && sel[cellCount]!=null) {
			String[] sels=TextUtils.split(sel[cellCount]);
			for(int i=0;i<sels.length;i++) {
			    // Each selection entry is a 0-based atom index; a non-numeric or out-of-range
			    // entry throws and ends the whole table through the catch below.
			    MolAtom a=m.getAtom(Integer.parseInt(sels[i]));
			    a.setSelected(true);
			}
		    }
		    d=m.toBinFormat("jpeg:w300,h300");
		    fos= new FileOutputStream("DEBUG/struc/"+fname);
		    fos.write(d);
		    fos.close();
		    //place 
		    String tstring="<IMG src=\"../struc/"+fname+"\" width=300 height=300 border=1>";
		    // desc may be shorter than sel; cells beyond its length get no caption.
		    if(desc!=null && desc.length>cellCount) tstring=tstring+"<BR>"+desc[cellCount];
		    debug.Tprint(tstring);
		}
		debug.Tstop();
	    } catch(Exception e) {
		debug.println("Exception: "+e.getMessage());
		debug.print("<PRE>");
		e.printStackTrace(debug.getPrintWriter());
		debug.print("</PRE>");
	    }
	    return;
	}
    }

    public static Molecule narrowMol(Molecule orig, int[] sels) {
	return narrowMol(orig,sels,null);
    }

    /**
    * create an extract of a molecule, optionally translating a subst to H
    */
    public static Molecule narrowMol(Molecule orig, int[] sels, int[] substToH) {
	Molecule ret=new Molecule();
	// A null selection means keep all atoms, returned as a full clone.
	if(sels==null) {
	    orig.clonecopy(ret);
	    return ret;
	}

	// selInv maps an original atom index to its position in the extract, or -1 if the atom is not
	// kept; new atoms are added in sels order, so these positions match.
	int[] selInv=U.genInverse(sels,orig.getAtomCount());
	int[] substInv=null;
	if(substToH!=null) {
	  substInv=U.genInverse(substToH,orig.getAtomCount());
	}

	for(int i=0;i<sels.length;i++) {
	    int atndx=sels[i];
	    // Atoms listed in substToH become hydrogen (atomic number 1); others keep their element.
	    int atno=(substInv!=null && substInv[atndx]!=-1)?1:orig.getAtom(atndx).getAtno();
	    MolAtom na=new MolAtom(atno);
	    na.setXYZ(orig.getAtom(atndx).getX(),orig.getAtom(atndx).getY(),orig.getAtom(atndx).getZ());
	    ret.add(na);
	}
	for(int i=0;i<orig.getBondCount();i++) {
	    MolBond b=orig.getBond(i);
	    int ba1=orig.indexOf(b.getAtom1());
	    int ba2=orig.indexOf(b.getAtom2());
	    // Only bonds whose both ends are kept are copied, so bonds crossing the selection edge are
	    // dropped.
	    if(selInv[ba1]==-1 || selInv[ba2]==-1) continue;
	    int na1=selInv[ba1];
	    int na2=selInv[ba2];
	    MolBond nb=new MolBond(ret.getAtom(na1),ret.getAtom(na2),b.getFlags());
	    ret.add(nb);
	}
	return ret;
    }

    public static void place3DApplet(String btnlabel,Molecule m,int[] selAtoms,double[][][] coordinates) {
	place3DApplet(btnlabel,m,selAtoms,null,coordinates,null);
    }

    //forward
    public static void place3DApplet(String btnlabel,Molecule m,double[][][] coordinates) {
	place3DApplet(btnlabel,m,null,null,coordinates,null);
    }

    public static void place3DApplet(String btnlabel,Molecule m,int[] selAtoms,int[] selects,double[][][] coordinates) {
	//forward
	place3DApplet(btnlabel,m,selAtoms,selects,null,coordinates,null);
    }

    public static void place3DApplet(String btnlabel,Molecule m, int[] selAtoms, double[][][] coordinates, int[] substH) {
	place3DApplet(btnlabel,m,selAtoms,null,coordinates,substH);
    }

    public static void place3DApplet(String btnlabel,Molecule m, int[] selAtoms,int[] selects, double[][][] coordinates, int[] substH) {
	//forward
	place3DApplet(btnlabel,m,selAtoms,selects,null,coordinates,substH);
    }

    public static void place3DApplet(String btnlabel,Molecule m) {
	place3DApplet(btnlabel,m,(double[][][])null);
    }

    /**
    * a version of placeApplet that stores the structure itself, one file per coordinate set
    *
    * @param selAtoms atoms of the mol to keep, can be null for all
    * @param selects atoms to be highlighted with the first colour
    * @param selects2 atoms to be highlighted with the second colour
    * @param coordinates sets of coordinates to apply to the kept atoms, can be null
    * @param substH atoms which are going to be substituted (changed to) H in the new mol
    */
    public static void place3DApplet(String btnlabel,Molecule m,int[] selAtoms,int[] selects, int[] selects2, double[][][] coordinates, int[] substH) {
	if(CleanArgs.cltracer==null) return;
	//if visible
	if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
	//collect fields to be placed
	debugPrintout debug=CleanArgs.cltracer.getDebug();
	if(debug==null) return;

	//create & store mol
	Molecule nm=narrowMol(m,selAtoms,substH);
	nm.setDim(3);

	String[] mnames,sels,sels2;
	// Without coordinate sets one structure is still stored, using the molecule's own coordinates.
	int count=(coordinates==null)?1:coordinates.length;
	mnames=new String[count];
	sels=null; sels2=null;

	//sel & sel2 - even if coord size can be zero
	if(selects!=null) {
	    sels=new String[count];
	    // Highlight indices refer to the original molecule and are mapped to extract positions,
	    // since the viewer sees only the narrowed atoms.
	    String s=U.sel(U.genInverse(selAtoms,selects));
	    for(int i=0;i<count;i++) {
		sels[i]=s;
	    }
	}

	if(selects2!=null) {
	    sels2=new String[count];
	    String s=U.sel(U.genInverse(selAtoms,selects2));
	    for(int i=0;i<count;i++) {
		sels2[i]=s;
	    }
	}

	//prep mols
	for(int i=0;i<count;i++) {
	    //set coords
	    if(coordinates!=null) {
		// Coordinate set j is applied to extract atom j, so each set must list atoms in selAtoms
		// order and have no more entries than the extract has atoms.
		for(int j=0;j<coordinates[i].length;j++) {
		    MolAtom a=nm.getAtom(j);
		    a.setXYZ(coordinates[i][j][0],coordinates[i][j][1],coordinates[i][j][2]);
		}
	    }
	    // The same molecule object is reused for every set; each is written out right after its
	    // coordinates are set, before the next set overwrites them.
	    mnames[i]=storeStructure(nm.toFormat("sdf"),null,".sdf");
	}

	placeApplet(mnames,null,null,sels,sels2,count,btnlabel,debug);
    }

    public static String storeStructure(String structure, String prefix, String suffix) {
	StringBuffer ret=new StringBuffer(50);
	if(prefix!=null) ret.append(prefix);
	ret.append(Tracer.getNewID());
	if(suffix!=null) ret.append(suffix);

	try {
	    PrintStream ps=new PrintStream(new FileOutputStream("DEBUG/struc/"+ret.toString()));
	    ps.print(structure);
	    ps.flush();
	    ps.close();
	} catch (Exception e) { System.err.println("Exception"); e.printStackTrace(); }

	return ret.toString();
    }

    /**
    * transfer callback to single method, see placeApplets for details
    */
    public static void placeApplet(CallbackIface mfcb, String msg, String[] desc, String[] sel,int fields,String btnlabel) {
	if(CleanArgs.cltracer==null) return;
	//if visible
	if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
	//collect fields to be placed
	debugPrintout debug=CleanArgs.cltracer.getDebug();
	if(debug==null) return;

	//mfcb as fields..	    
	String mfname=(String)mfcb.callback(null,null);
	
	placeApplet(new String[]{mfname},msg,desc,sel,fields,btnlabel,debug);
    }


    public static void placeApplets(CallbackIface mfcb, String msg, String[] desc, String[] sel,int fields,String btnlabel) {
	if(CleanArgs.cltracer==null) return;
	//if visible
	if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
	//collect fields to be placed
	debugPrintout debug=CleanArgs.cltracer.getDebug();
	if(debug==null) return;

	//mfcb as fields..
	String[] mfnames=(String[])mfcb.callback(null,null);
	
	placeApplet(mfnames,msg,desc,sel,fields,btnlabel,debug);
    }

    /**
    * place a popup window button from a set of structures; the popup shows the structures in a viewer
    *
    * @param fields number of cells in the viewer
    * @param sel optional selection of atoms for those fields (sel[x] string describes cell x), they will be coloured green in mol
    */
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel,int fields,String btnlabel,debugPrintout debug) {
	placeApplet(mfnames,msg,desc,sel,null,fields,btnlabel,debug);
    }

    /**
    * writes the popup html with the viewer applet; highlight 1 is green, highlight 2 is light green
    */
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel, String[] sel2, int fields, String btnlabel, debugPrintout debug) {
	String prefix=Tracer.getNewID(), hfname=prefix+".html";
	
	// Example: 7 fields give ceil(7/3)=3 rows and 3 columns, but only 2 rows are visible at once,
	// the rest is scrolled.
	int rows=(int)Math.ceil(((double)fields)/3.0);
	int vrows=(rows>2)?2:rows;
	int cols=(fields<3)?fields:3;
	
	debugPrintHTML ap=new debugPrintHTML("DEBUG/popup/"+hfname);
	//print top/intro
	ap.print("<CENTER>"+((msg==null)?"":msg)+"</CENTER><BR>\n");
	// Each cell is 300 px; the extra 22 and 42 px leave room for the viewer border and controls.
	int w=cols*300+22;
	int h=vrows*300+42;

	ap.print("<!-- fields="+fields+" rows="+rows+" cols="+cols+" vrows="+vrows+"-->\n");
	ap.print("<CENTER>");
	
	ap.print("<script LANGUAGE=\"JavaScript1.1\" SRC=\"marvin/marvin.js\"></script>");
	ap.print("<script LANGUAGE=\"JavaScript1.1\">");
	ap.print("mview_name = \"MView\";");
	ap.print("mview_begin(\"marvin\", "+w+", "+h+"); ");
	ap.print("mview_param(\"preload\",\"SmilesExport,MolExport,Clean2D,Clean3D,Parity\");");

	ap.print("mview_param(\"rows\",\""+rows+"\")\n");
	ap.print("mview_param(\"border\",\"1\")\n");
	ap.print("mview_param(\"molbg\",\"#000000\")\n");
	ap.print("mview_param(\"cols\",\""+cols+"\")\n");
	ap.print("mview_param(\"visibleRows\",\""+vrows+"\")\n");
	ap.print("mview_param(\"implicitH\",\"off\")\n");
	ap.print("mview_param(\"navmode\",\"rot3d\")\n");
	ap.print("mview_param(\"atomNumbersVisible\",\"true\")\n");
	ap.print("mview_param(\"atomSize\",\"0.2\")\n");
	ap.print("mview_param(\"layout\",\":2:1:M:1:0:1:1:L:0:0\")\n");
	ap.print("mview_param(\"param\",\":M:300:300:L:10\")\n");
	ap.print("mview_param(\"colorScheme\",\"mono\")\n");
	ap.print("mview_param(\"rendering\",\"wireframe\")\n");
ap.print("mview_param(\"editable\",2)\n");
	
	
	if(sel!=null) {
	    ap.print("mview_param(\"atomSetColor1\",\"#00FF00\")\n");
	}
	if(sel2!=null) {
	    ap.print("mview_param(\"atomSetColor2\",\"#A0FFA0\")\n");
	}
	

	for (int i=0;i<fields;i++) {
	    String descs="";
	    if(desc!=null && i<desc.length) descs=desc[i];

	    // If fewer files than fields are given, the last file fills the remaining cells, so one
	    // structure can be shown in many cells; mfnames must hold at least one entry.
	    String mfname=(mfnames.length>i)?mfnames[i]:mfnames[mfnames.length-1];
	    ap.print("mview_param(\"cell"+i+"\",\"|../struc/"+mfname+"|"+descs+"\")\n");
	    if(sel!=null && i<sel.length && sel[i]!=null ) ap.print("mview_param(\"atomSet"+i+".1\",\""+sel[i]+"\")\n");
	    if(sel2!=null && i<sel2.length && sel2[i]!=null ) ap.print("mview_param(\"atomSet"+i+".2\",\""+sel2[i]+"\")\n");
	}
	ap.print("mview_end();");
	ap.print("</script>");
	ap.print("</CENTER>");

	String links="Structures: ";
	for(int i=0;i<mfnames.length;i++) {
	    if(mfnames[i]!=null) links=links+"<A HREF=\"../struc/"+mfnames[i]+"\">["+i+"]</a> ";
	}
	links=links+"<BR>";
	ap.print(links);
	ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
	ap.close();

	// The popup window gets a fresh ID as its name, so every button opens its own window instead
	// of reusing one.
	String htmlcontent="<FORM><input type=\"button\" value=\""+btnlabel+"\" OnClick=window.open(\"../popup/"+prefix+".html\",\""+
		Tracer.getNewID()+
		"\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+
			(300*cols+50)+",height="+(300*vrows+160)+"\")>"+
		"</FORM>";
	
	// With a tracer the button goes through its visualisation channel at level 2; only without one
	// is it printed straight into the debug doc.
	if(CleanArgs.cltracer!=null) {
	    CleanArgs.cltracer.placeVisualisationContent(2, htmlcontent);
	} else {
	    debug.print(htmlcontent);
	}
    } 
   
}
