/*
 * Converts objects to and from a line-based text form using reflection. toString writes each
 * declared field of a guarded object as a ">F name" line followed by an itemToString block, which
 * is the class name and then its content between "{" and "}" lines, or the single word "null". The
 * fromString overloads reverse this: getStringBlock cuts one brace-delimited block out of a shared
 * newline tokenizer, arrayFromString and fromString(String, String) rebuild values from it, and
 * fromString(GuardedObject, String) writes them back into the fields of an existing object.
 * Molecule and BitSet values get their own text forms; other classes are rebuilt through a
 * constructor taking one String.
 */
package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.GuardedObject;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A helper class for conversin string to objects and vice versa.
 */

public abstract class StringConversionUtility {
    
    public static final String ENCAPSULATOR = "MoleculeEncapsulator"; 
    
    /**
     * GuardedObject.getObject runs the guard's check first, so a refused check throws before any
     * output is built. A field whose value cannot be read prints a stack trace and leaves only its
     * ">F" line in the output.
     */
    public static String toString(GuardedObject go) {
        Object o = go.getObject();
        StringBuffer output = new StringBuffer();
        Class c = o.getClass();
        String[] fieldNames = new String[c.getDeclaredFields().length];
        for (int i=0;i<fieldNames.length;i++) {
            Field f = c.getDeclaredFields()[i];
            // The synthetic outer-instance reference gets no entry at all, so it is never
            // restored.
            if (f.getName().equals("this$0")) continue;
            fieldNames[i] = f.getName();
            output.append(">F "+fieldNames[i]+"\n");
            try {
                f.setAccessible(true);
                if (!f.isAccessible()) { 
                    System.err.println(c.getName()+"."+fieldNames[i]+" is not accessible.");
                    continue;
                }
                // Field values go through itemToString, so arrays, molecules and bit sets held in
                // fields use the same block format that fromString(GuardedObject, String) reads
                // back.
                Object po = f.get(o);
                output.append(StringConversionUtility.itemToString(po)+"\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output.toString();
    }
    
    /**
     * Arrays print their JVM class name, for example "[I" for int[], followed by a block.
     * Primitive elements share one line, each preceded by a space, so int[]{1,2} becomes "[I\n{\n
     * 1 2\n}\n". Object elements are written recursively as one nested block or "null" each.
     */
    public static String itemToString(Object o) {
        if (o == null) return "null";
        StringBuffer output = new StringBuffer();
        Class c = o.getClass();
        if (c.isArray()) {
            output.append(c.getName());
            output.append("\n{\n");
            int length = Array.getLength(o);
            Class itemType = c.getComponentType();
            if (itemType.isPrimitive()) {
                for (int i=0;i<length;i++) {
                    output.append(" "+Array.get(o,i).toString());
                }
                output.append("\n");
            } else {
                for (int i=0;i<length;i++) {
                    output.append(StringConversionUtility.itemToString(Array.get(o,i)));
                    // A null element produces "null" with no trailing newline, so the newline is
                    // added here to keep one token per line.
                    if (Array.get(o,i) == null) output.append("\n");
                }
            }
            output.append("}\n");
        } else {
            String className = c.getName();
            output.append(className);
            output.append("\n{\n");
            // Molecules are written through MoleculeWithExtraProperties and bit sets as a string
            // of 0 and 1 digits; every other class relies on its own toString, which fromString
            // later hands to a String constructor.
            if (className.equals(beldetia.struc.Molecule.class.getName())) {
                output.append(new MoleculeWithExtraProperties((Molecule)o).toString());
                output.append("\n");
            }
            else if (className.equals(java.util.BitSet.class.getName())) {
                output.append(StringConversionUtility.bitSetToString((BitSet)o));
                output.append("\n");
            }
            else {
                output.append(o.toString());
                output.append("\n");
            }
            output.append("}\n");
        }
        return output.toString();
    }
    
    /**
     * Returns the inner lines of the next block joined by newlines and leaves the tokenizer just
     * after the closing brace, so callers can continue with the next entry. Nested braces are
     * tracked by depth and kept: tokens "{","a","{","b","}","}" give "a\n{\nb\n}". If the first
     * token is not "{", that token and every remaining non-empty token are returned instead,
     * consuming the rest of the input.
     */
    public static String getStringBlock(StringTokenizer st) {
        int iDepth = 0;
        StringBuffer objectString = new StringBuffer();
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (iDepth == 0) {
                if (!line.equals("{")) {
                    objectString.append(line);
                    while (st.hasMoreTokens()) {
                        line = st.nextToken();
                        if (line.length() != 0) objectString.append("\n"+line);
                    }
                    return objectString.toString();
                }
            }
            if (line.length() == 0) continue;
            // The closing brace lowers the depth before the append check and the opening brace
            // raises it after, so only the outermost pair is left out.
            if (line.equals("}")) iDepth--;
            if (iDepth > 0) {
                if (objectString.length() == 0) objectString.append(line);
                else objectString.append("\n"+line);
            }
            if(line.equals("{")) iDepth++;
            if (iDepth == 0) {
                break;
            } 
        }
        return objectString.toString();
    }
    
    /**
     * For primitive component types s is the single line of space-separated values; each token is
     * converted with the String constructor of the boxed type of the new array's first element,
     * for example Integer for int[].
     */
    private static Object arrayFromString(Class arrayClass, String s) {
        Class componentType = arrayClass.getComponentType();
        Object o = null;
        if (componentType.isPrimitive()) {
            StringTokenizer st = null;
            // The leading space written by itemToString is dropped; a string of length 0 or 1
            // yields an empty array.
            if (s.length() > 1) st = new StringTokenizer(s.substring(1)," \n");
            else st = new StringTokenizer("", " \n");
            int length = st.countTokens();
            o = Array.newInstance(componentType, length);
            if (length > 0) {
                try {
                    Class parserType = Array.get(o,0).getClass();
                    Constructor co = parserType.getConstructor(new Class[] {String.class});
                    for (int i=0;i<length;i++) {
                        Array.set(o,i,co.newInstance(new Object[]{st.nextToken()}));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Object elements are read as a class-name line plus their block. "null" entries keep
            // their position, while an element whose class cannot be loaded is skipped after its
            // block is consumed, so the result can be shorter than the written array.
            StringTokenizer st = new StringTokenizer(s,"\n");
            Vector v = new Vector();
            Class c = null;
            while (st.hasMoreTokens()) {
                String className = st.nextToken();
                if (className.equals("null")) {
                    v.addElement(null);
                    continue;
                }
                c = null;
                try {
                    c = Class.forName(className);
                }catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                String data = StringConversionUtility.getStringBlock(st);
                if (c == null) continue;
                Object oItem = null;
                if (c.isArray()) {
                    oItem = StringConversionUtility.arrayFromString(c, data);
                } else {
                    oItem = StringConversionUtility.fromString(className, data);
                }
                v.addElement(oItem);
            }
            o = Array.newInstance(componentType, v.size());
            for (int i=0;i<v.size();i++) {
                Array.set(o,i, v.elementAt(i));
            }
        }
        return o;
    }
    
    /**
     * The object must already exist; its class decides how s is applied. For each entry the ">F
     * name" line, the class line and, unless the class is "null", the following block are
     * consumed, and the field is set by reflection, to null when the class or the data is "null".
     */
    public static Object fromString(GuardedObject go, String s) {
        Object o = go.getObject();
        Class c = o.getClass();
        if (c.isArray()) {
            return arrayFromString(c, s);
        }
        StringTokenizer st = new StringTokenizer(s,"\n");
        while (st.hasMoreTokens()) {
            String fieldName = StringConversionUtility.getFieldNameFromString(st.nextToken());
            String className = st.nextToken();
            Object oField = null;
            if (!className.equals("null")) {
                String data = StringConversionUtility.getStringBlock(st);
                if (!data.equals("null")) {
                    try {
                        Class fClass = Class.forName(className);
                        if (fClass.isArray()) {
                            oField = StringConversionUtility.arrayFromString(fClass, data);
                        } 
                        else if (className.equals(beldetia.struc.Molecule.class.getName())) {
                            Molecule m = new MoleculeWithExtraProperties(data);
                            oField =  m;
                        } 
                        else if (className.equals(java.util.BitSet.class.getName())) {
                            oField = StringConversionUtility.bitSetFromString(data);
                        } 
                        else {
                            Class[] parameterTypes = new Class[] {String.class};
                            Constructor co = fClass.getConstructor(parameterTypes);
                            if (co != null) {
                                Object[] initargs = new Object[]{data};
                                oField = co.newInstance(initargs);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println("Data:\n"+data);
                            continue;
                    }
                }
            }
            Field f = null;
            try {
                f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                if (f.isAccessible()) f.set(o, oField);
            } catch (Exception e) {}
        }
        return o;
    }
    
    /**
     * Rebuilds one value written by itemToString: the first line is the class name and the
     * following block its content.
     */
    public static Object fromString(String s) {
        StringTokenizer st = new StringTokenizer(s,"\n");
        String className = st.nextToken();
        String data = StringConversionUtility.getStringBlock(st);
        return StringConversionUtility.fromString(className, data);
    }
    
    /**
     * s is content already taken out of its braces. Molecule and BitSet are built straight from s;
     * otherwise s goes through getStringBlock again, which returns it with empty lines dropped
     * when it does not begin with a "{" line, and then to arrayFromString or a declared one-String
     * constructor. Any failure prints the trace and returns null.
     */
    public static Object fromString(String className, String s) {
        if (className.equals("null")) return null;
        
        if (className.equals(beldetia.struc.Molecule.class.getName())) return new MoleculeWithExtraProperties(s);
        else {
            if (className.equals(java.util.BitSet.class.getName())) return StringConversionUtility.bitSetFromString(s);
        }

        StringTokenizer st = new StringTokenizer(s,"\n");
        Object o = null;
        String data = StringConversionUtility.getStringBlock(st);
        try {
            Class c = Class.forName(className);
            if (c.isArray()) {
                o = StringConversionUtility.arrayFromString(c, data);
            } else {
                Class[] parameterTypes = new Class[] {String.class};
                Constructor co = c.getDeclaredConstructor(parameterTypes);
                if (co != null) {
                    Object[] initargs = new Object[]{data};
                    o = co.newInstance(initargs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
    
    /**
     * Returns the text after ">F ", or null when the line lacks that prefix.
     */
    private static String getFieldNameFromString(String fieldNameString) {
       //fieldname will be a String in format ">F fieldname"
       if (fieldNameString.indexOf(">F ") == 0) return (fieldNameString.substring(3));
       else return null;
     }
    
    /**
     * BitSet.length() is one past the highest set bit, so trailing clear bits are not written:
     * bits {0, 2} give "101" and an empty set gives "".
     */
    public static String bitSetToString(BitSet b) {
        String res = new String();
        for (int i=0;i<b.length();i++) {
            if (b.get(i)) res += "1";
            else res += "0";
        }
        return res;
    }
    
    /**
     * Character i sets bit i only when it is '1', so "101" restores bits 0 and 2.
     */
    public static BitSet bitSetFromString(String data) {
        BitSet b = new BitSet(data.length());
        for (int i=0;i<data.length();i++) {
            if (data.substring(i, i+1).equals("1")) b.set(i);
        }
        return b;
    }

}
