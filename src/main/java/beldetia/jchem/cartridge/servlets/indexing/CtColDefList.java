/*
 * Builds an ordered list of column definitions, each a name, type and expression, from
 * semicolon-separated strings. A name is either given in the string and checked against existing
 * columns and earlier given names, or generated as the first free "chemtermN". The result is read
 * back through toArray, or as one "!!!"-joined string.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class CtColDefList
{
    /**
     * Names already present. Explicit names are looked up exactly as given, while generated
     * candidates are looked up in uppercase.
     */
    private Set existingCtCols;
    /**
     * Only explicitly named entries go in here; generated names are found by scanning l instead.
     */
    private Set newlyDefinedColNames = new HashSet();
    
    private ArrayList l = new ArrayList();
    
    public CtColDefList()
    {
        existingCtCols = new HashSet();
    }
    
    /**
     * Keeps the caller's set itself, so later changes to that set affect these checks.
     */
    public CtColDefList(Set existingCtCols)
    {
        this.existingCtCols = existingCtCols;
    }
    
    public void addDefListStrings(String[] defListStrings, boolean hasColName)
    {
        if(defListStrings == null || defListStrings.length == 0)
            return;
        String colName = null;
        String colType = null;
        String expression = null;
        for(int j = 0; j < defListStrings.length; j++)
        {
            String ctDefString = defListStrings[j];
            if(hasColName)
            {
                // With names, the form is "name;type;expression", split on every ';'. A missing
                // part throws NoSuchElementException, and anything after a third ';' is dropped.
                StringTokenizer tzer = new StringTokenizer(ctDefString, ";");
                colName = tzer.nextToken();
                colType = tzer.nextToken();
                expression = tzer.nextToken();
                if(existingCtCols.contains(colName))
                    throw new IllegalArgumentException("CT Column name already exists: " + colName);
                if(newlyDefinedColNames.contains(colName))
                    throw new IllegalArgumentException("Duplicate CT column name specification: " + colName);
                else
                    newlyDefinedColNames.add(colName);
                l.add(new CtColDef(colName, colType, expression));
            }
            else
            {
                // Without names, the form is "type;expression", split at the first ';' only, so
                // the expression may itself contain ';'. A string with no ';' makes substring
                // throw. Example: "NUMBER;x;y" gives type NUMBER and expression "x;y".
                int end = ctDefString.indexOf(';');
                colType = ctDefString.substring(0, end);
                expression = ctDefString.substring(end + 1);
                colName = generateNextColName();
                l.add(new CtColDef(colName, colType, expression));
            }
        }
    }

    /**
     * Returns the first "chemtermN" name that is neither an existing column
     * nor already defined in this list.
     */
    private String generateNextColName()
    {
        // Example: if the existing set holds CHEMTERM1 and l already has chemterm2, the loop
        // returns chemterm3. It gives up with a RuntimeException once the counter passes 10000.
        int sanityLimit = 10000;
        int i = 1;
        String colname = "chemterm" + i;
        while(colnameExists(colname))
        {
            colname = "chemterm" + ++i;
            if(i > sanityLimit)
                throw new RuntimeException("Could not generate column name after "
                        + sanityLimit + " iterations already having: " + toString());
        }
        
        return colname;
    }

    private boolean colnameExists(String colname)
    {
        if(existingCtCols.contains(colname.toUpperCase()))
            return true;
        for(Iterator iter = l.iterator(); iter.hasNext();)
        {
            CtColDef ctColDef = (CtColDef) iter.next();
            if(ctColDef.colName.equalsIgnoreCase(colname))
                return true;
        }
        
        return false;
    }

    @Override
    public String toString()
    {
        // Each entry is written as "name;type;expression" and entries are joined by "!!!"; an
        // empty list gives an empty string.
        StringBuffer b = new StringBuffer();
        for(Iterator iterator = l.iterator(); iterator.hasNext();)
        {
            CtColDef ctColDef = (CtColDef) iterator.next();
            if(b.length() > 0)
                b.append("!!!");
            b.append(ctColDef.toString());
        }
        
        return b.toString();
    }
    
    public static class CtColDef
    {
        private String colName;
        private String colType;
        private String expression;
        
        public CtColDef(String colName, String colType, String expression)
        {
            this.colName = colName;
            this.colType = colType;
            this.expression = expression;
        }
        
        @Override
        public String toString()
        {
            return colName + ";" + colType + ";" + expression;
        }

        public String getColName()
        {
            return colName;
        }

        public String getColType()
        {
            return colType;
        }

        public String getExpression()
        {
            return expression;
        }
         
    }
    
    public CtColDef[] toArray()
    {
        CtColDef[] a = new CtColDef[l.size()];
        l.toArray(a);
        return a;
    }
}
