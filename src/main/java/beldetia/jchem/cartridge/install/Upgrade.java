/*
 * Reads the install script jchem_cart.sql_ from the working directory as a series of PL/SQL
 * commands, each ended by a '/' line or a few special terminators, and writes upgrade.sql, a
 * SQL*Plus script that brings an existing installation up to date. main calls readPlSqlCommand
 * repeatedly and keeps only commands whose CREATE header named a known object type.
 * processCommandList then emits upgrade steps in a fixed order through addUpgradeCommand and
 * addUpgradeCommands. Every step is written through the shared static sqlScriptWriter, so main
 * must open it before processing and close it afterwards. Creates and drops are wrapped in
 * anonymous blocks that first query the data dictionary, and the type jc_idxtype_im is altered
 * element by element instead of being recreated.
 */
package beldetia.jchem.cartridge.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Parses the cartridge's install SQL script (jchem_cart.sql_),
 * and based on that creates a script (upgrade.sql) that can be used for upgrade.
 */
public class Upgrade {

    /**
     * Count of input lines read across all calls to readPlSqlCommand; used only to put a line
     * number into unexpectedLine's error message.
     */
    private static int lineno;
    /**
     * Destination of every emitted command; it is null until main opens upgrade.sql, so no
     * addUpgradeCommand call may run before that.
     */
    private static BufferedWriter sqlScriptWriter;

    /**
     * One statement from the install script: its raw lines plus header facts parsed from a CREATE
     * line, which later drive selection by name or type, existence checks and user_errors checks.
     */
    private static class PlSqlCommand {

        /**
         * Object kinds accepted after CREATE [OR REPLACE]; any other word in that position makes
         * initCreateCommand throw.
         */
        public static final String[] objTypes = {
                "procedure", "function", "type", "package", "operator",
                "indextype", "sequence"
        };
        private StringBuffer text;
        private String commandType;
        private boolean orReplace;
        private String objType;
        private boolean isBody;
        private String objName;

        /**
         * normLine is the trimmed, lower-cased first line. A line starting with neither 'create '
         * nor 'declare ' leaves every header field null, and objType also stays null for DECLARE,
         * which is how main later discards such commands.
         */
        public PlSqlCommand(String normLine) throws Exception {
            text = new StringBuffer();

            if (normLine.startsWith("create ")) {
                commandType = "create";
                initCreateCommand(normLine);
            } else if (normLine.startsWith("declare ")) {
                commandType = "Anonymous procedure";
            }
        }

        /**
         * Walks the header tokens in order. Example: 'create or replace package body jc_pkg as'
         * gives orReplace=true, objType=package, isBody=true, objName=jc_pkg; 'create function
         * jc_f(x number)' gives objName=jc_f because the name is cut at the first '('. A header
         * that ends before the name makes StringTokenizer throw NoSuchElementException.
         */
        private void initCreateCommand(String normLine) throws Exception {
            StringTokenizer stringTokenizer = new StringTokenizer(normLine);
            String nextToken = stringTokenizer.nextToken();
            if (!nextToken.equals("create")) {
                throw new Exception("In line '" + normLine + "', expected 'create' got " + nextToken);
            }
            nextToken = stringTokenizer.nextToken();
            if (nextToken.equals("or")) {
                nextToken = stringTokenizer.nextToken();
                if (!nextToken.equals("replace")) {
                    throw new Exception("Expected 'replace', got " + nextToken + " in line '" + normLine + "'");
                }
                orReplace = true;
                nextToken = stringTokenizer.nextToken();
            }

            // Exact token match against lower-case words; because normLine was lower-cased,
            // objName ends up lower-case too, which the lookups by name rely on.
            for (int ix = 0; ix < objTypes.length; ix++) {
                if (nextToken.equals(objTypes[ix])) {
                    objType = objTypes[ix];
                }
            }
            if (objType == null) {
                throw new Exception("Unexpected object type '" + nextToken + "' in line '" + normLine + "'");
            }
            nextToken = stringTokenizer.nextToken();
            if (nextToken.equals("body")) {
                isBody = true;
                nextToken = stringTokenizer.nextToken();
            }

            int openParPos = nextToken.indexOf('(');
            if (openParPos > -1) {
                objName = nextToken.substring(0, openParPos);
            } else {
                objName = nextToken;
            }
        }

        public void addText(String txt) {
            text.append(txt);
        }

        /**
         * Lines are stored with '\n' endings, so getText returns the statement as a multi-line
         * block.
         */
        public void addLine(String txt) {
            text.append(txt).append("\n");
        }

        public String toString() {
            return text.toString();
        }

        public synchronized boolean isBody() {
            return isBody;
        }

        public synchronized String getObjName() {
            return objName;
        }

        public synchronized String getObjType() {
            return objType;
        }

        public synchronized boolean isOrReplace() {
            return orReplace;
        }

        /**
         * Return the text aggregated into this PlSqlCommand.
         */
        public synchronized String getText() {
            return text.toString();
        }

        public synchronized String getCommandType() {
            return commandType;
        }

        public String describe() {
            return "commandType="
                    + commandType
                    + ", orReplace="
                    + orReplace
                    + ", objType="
                    + objType
                    + ", isBody="
                    + isBody
                    + ", objName="
                    + objName
                    ;
        }

        /**
         * Return the SQL command to check if the object already exists
         *
         * The return string contains the command in single quotes.
         * The command is for SELECT COUNT(*) FROM USER_OBJECTS ...
         */
        public String createCheckIfObjExistsCmd() {
            // Builds a quoted SQL string literal whose inner quotes are doubled, ready to follow
            // EXECUTE IMMEDIATE. Example: objType sequence and objName jc_seq yield 'select
            // count(*) from user_objects where object_type = ''SEQUENCE''and object_name =
            // ''JC_SEQ'''. Upper-casing is needed because the dictionary stores unquoted names in
            // upper case.
            return "'select count(*) from user_objects "
                    + "where object_type = "
                    + "''"
                    + getObjType().toUpperCase()
                    + "'"
                    + "'"
                    + "and object_name = "
                    + "''"
                    + getObjName().toUpperCase()
                    + "'"
                    + "'"
                    + "'"
                    ;
        }

        /**
         * Create a PL/SQL statement that can be used to selfcheck from user_errors
         *
         * The generated statement is a PL/SQL statement and must be ended with
         * an extra '/'.
         * Also, it contains single quotes, so if it is to be passed to EXECUTE
         * IMMEDIATE, single quotes should be escaped.
         */
        private String createCheckUserErrorsViewCommand() {
            // Quotes are already doubled because this select is embedded in a string literal
            // below. For a body the type is suffixed, so a type body is looked up as ''TYPE
            // BODY''.
            String selectCmd = "select text, line, position from user_errors "
                    + "where name = " + "''" + getObjName().toUpperCase() + "''"
                    + " and type = " + "''" + getObjType().toUpperCase() + (isBody() ? " BODY" : "") + "''";
            // The block opens a cursor on user_errors and raises -20102 on the first row found,
            // carrying its line, position and text; with no rows the loop exits at once and the
            // block succeeds. Together with the script's 'whenever sqlerror exit 1' header, a
            // compilation error therefore stops the run.
            String[] cmd = {
                "declare",
                "type userr_cur is ref cursor;",
                "userr_cv userr_cur;",
                "text varchar2(4000);",
                "line integer;",
                "position integer;",
                "begin",
                "open userr_cv for " + "'" + selectCmd.trim() + "'" + ";",
                "loop",
                "fetch userr_cv into text, line, position;",
                "exit when userr_cv%notfound;",
                "raise_application_error(-20102,",
                "'Error with object " + getObjName().toUpperCase()
                    + ": line='" + " || to_char(line) || "
                    + "', position='" + " || to_char(position) || "
                    + "', text='" + " || text",
                ");",
                "end loop;",
                "end;"
            };
            // The joined text ends with 'end;\n', so addUpgradeCommand can write the terminating
            // '/' straight after it.
            StringBuffer singleLine = new StringBuffer();
            for (int ix = 0; ix < cmd.length; ix++) {
                singleLine.append(cmd[ix]).append("\n");
            }
            return singleLine.toString();
        }

    }

    /**
     * Class TypeElement represents the members of a type declaration.
     */
    private static class TypeElement {
        // Either "attribute" or "function"
        String kind;
        /**
         * Attribute name taken from the first token of the lower-cased line; it is not set for
         * function elements.
         */
        String name;
        /**
         * Element text as it will follow 'alter type jc_idxtype_im add' or 'drop'.
         */
        StringBuffer declaration;

        public TypeElement() {
            super();
            declaration = new StringBuffer();
        }

        public void addLine(String txt) {
            // We assume that it does not contain the newline at the end.
            declaration.append(txt).append("\n");
        }

        /**
         * Removes the last comma and everything after it, but only when that comma lies within the
         * last three characters. Example: 'a number,' (length 9, comma at 8) becomes 'a number';
         * 'f(a, b)' has its comma at 3, which is below 7-3 = 4, so it is kept. With no comma and
         * fewer than three characters, substring throws StringIndexOutOfBoundsException.
         */
        public void stripLastComma() {
            // The trailing comma of the declaration has to be removed
            int lastCommaPos = declaration.lastIndexOf(",");
            // A comma further back than the end of the declaration is left alone
            if (lastCommaPos < declaration.length()-3) {
                return;
            }
            String newDecl = declaration.substring(0, lastCommaPos);
            declaration = new StringBuffer(newDecl);
        }
    }

    private static class OperatorDeclaration {
        String[] bindings;
    }

    /**
     * Splits the text of a CREATE TYPE specification into its attribute and method elements, in
     * script order.
     */
    private static class TypeDeclaration {
        TypeElement[] elements;

        /**
         * Lines before the first one starting with '(' are skipped. After that, a line starting
         * 'static' or 'member' opens a function element that collects following lines until the
         * next function or ');', and any other non-comment line while no function is open is a
         * one-line attribute. Example: '(', 'id number,', 'member function f return number,', ');'
         * gives attribute id and one function.
         */
        public TypeDeclaration(String text) throws Exception {
            ArrayList elementList = new ArrayList();
            TypeElement currentElement = null;
            // Split the text into array
            StringReader reader = new StringReader(text);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            boolean elemDeclStarted = false;
            while (line != null) {
                String normLine = line.trim().toLowerCase();
                if (!elemDeclStarted) {
                    if (normLine.startsWith("(")) {
                        elemDeclStarted = true;
                    }
                    line = bufferedReader.readLine();
                    continue;
                }
                // elements declaration has started, maybe ended now?
                if (normLine.startsWith(");")) {
                    // elements are ending
                    elementList.add(currentElement);
                } else if (normLine.startsWith("static") || normLine.startsWith("member")) {
                    // New function starting...
                    if (currentElement != null) {
                        // The finished function's trailing comma, which separates it from the next
                        // element, is removed before it is stored.
                        currentElement.stripLastComma();
                        elementList.add(currentElement);
                    }
                    currentElement = new TypeElement();
                    currentElement.kind = "function";
                    currentElement.addLine(line);
                } else if (normLine.length() == 0 || normLine.startsWith("--") || normLine.equals("rem") || normLine.startsWith("rem ")) {
                    // nothing to do
                } else {
                    if (currentElement == null) {
                        // start a new element
                        // By default, it is an attribute declaration
                        currentElement = new TypeElement();
                        currentElement.kind = "attribute";
                    }
                    if (currentElement.kind.equals("attribute")) {
                        StringTokenizer stringTokenizer = new StringTokenizer(normLine);
                        // Get the name of the attribute.
                        currentElement.name = stringTokenizer.nextToken();
                        // Now set the declaration
                        // NOTE: full line may contain trailing comments,
                        // so use the original line for declaration, not normLine...
                        currentElement.declaration = new StringBuffer(line);
                        // The trailing comma of the attribute has to be removed
                        try {
                            currentElement.stripLastComma();
                        } catch (StringIndexOutOfBoundsException sib) {
                            // Turns the substring failure from stripLastComma into a message
                            // naming the offending line.
                            throw new Exception("No trailing comma for line '" + line + "'");
                        }
                        // An attribute is a single line element, so it is complete now
                        elementList.add(currentElement);
                        // Reset so the next line starts a fresh element instead of extending this
                        // attribute.
                        currentElement = null;
                    } else {
                        // just add the line to the current element
                        currentElement.addLine(line);
                    }
                }
                line = bufferedReader.readLine();
            }
            // Elements keep their script order, which trimTypeDecl and rebuildTypeDecl depend on
            // to keep the first element fixed.
            elements = (TypeElement[])elementList.toArray(new TypeElement[elementList.size()]);
        }

        public String describe() {
            StringBuffer buffer = new StringBuffer();
            for (int i=0; i < elements.length; i++) {
                TypeElement typeElement = elements[i];
                if (buffer.length() > 0) {
                    buffer.append("\n");
                }
                buffer.append("kind=" + typeElement.kind + ", declaration=" + typeElement.declaration.toString());
            }
            return buffer.toString();
        }

    }


    /**
     * Collects the operator bindings listed in a CREATE INDEXTYPE text.
     */
    private static class IndextypeDeclaration {
        String[] operators;

        public IndextypeDeclaration(String text) throws Exception {
            ArrayList operList = new ArrayList();
            // Split the text into array
            StringReader reader = new StringReader(text);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line = bufferedReader.readLine();
            while (line != null) {
                String normLine = line.trim().toLowerCase();
                // Only lines starting with 'jc_' are taken as bindings, and each is cut just after
                // its last ')', so 'jc_contains(varchar2, varchar2),' becomes
                // 'jc_contains(varchar2, varchar2)'.
                if (normLine.startsWith("jc_")) {
                    // This is an operator
                    int lastCommaPos = normLine.lastIndexOf(")");
                    operList.add(normLine.substring(0, lastCommaPos+1));
                }
                line = bufferedReader.readLine();
            }
            operators = (String[])operList.toArray(new String[operList.size()]);
        }

    }


    /**
     * Always throws; the message carries the running lineno so the bad input line can be located.
     */
    private static void unexpectedLine(String line, String extraMessage) throws Exception {
        String errmsg = "Do not know what to do with line#" + lineno + " '" + line;
        if (extraMessage != null) {
            errmsg += ", (" + extraMessage + ")";
        }
        throw new Exception(errmsg);
    }

    private static void unexpectedLine(String line) throws Exception {
        unexpectedLine(line, null);
    }

    private static PlSqlCommand readPlSqlCommand(BufferedReader bufferedReader) throws Exception {
        String line = bufferedReader.readLine();
        PlSqlCommand plSqlCommand = null;

        while (line != null) {
            lineno++;
            String normLine = line.trim().toLowerCase();
            if (normLine.length() == 0 || normLine.startsWith("--")
                || normLine.equals("rem") || normLine.startsWith("rem ")
                || normLine.startsWith("show errors")
                || normLine.startsWith("set serveroutput on;")
                || normLine.indexOf("dbms_java.set_output") > -1) {
                // Ignore a comment or an empty line
            } else if (normLine.startsWith("create ")) {
                // Create a new PL/SQL command and read following lines
                if (plSqlCommand == null) {
                    // The CREATE line is both parsed for the header and kept as the first line of
                    // the text.
                    plSqlCommand = new PlSqlCommand(normLine);
                    plSqlCommand.addLine(line);
                } else {
                    // A second CREATE before a terminator is only reported; its line is dropped
                    // and reading continues with the current command.
                    System.err.println("Unexpected CREATE found in '" + line + "'");
                }
            } else if (normLine.equals("declare")) {
                if (plSqlCommand == null) {
                    // The DECLARE line is not stored, and the resulting command has no objType, so
                    // main discards it.
                    plSqlCommand = new PlSqlCommand(normLine);
                } else {
                    System.err.println("Unexpected DECLARE found in '" + line + "'");
                }
            } else if (normLine.equals("exit;")) {
                if (plSqlCommand != null) {
                    plSqlCommand.addLine(line);
                }
            } else if (normLine.startsWith("/") && !normLine.startsWith("/*")) {
                // The '/' line is not stored because addUpgradeCommand writes its own terminator.
                break;
            } else if (normLine.startsWith("using")) {
                // 'using jc_idxtype_im' lines are appended to whatever command is open without
                // ending it.
                if (normLine.startsWith("using jc_idxtype_im")) {
                    // This can be added to the current command,
                    // no matter what that is...
                    if (plSqlCommand == null) {
                        unexpectedLine(line, "(No current PL/SQL command)");
                    } else {
                        plSqlCommand.addLine(line);
                    }
                // Some lines will begin with "using ", terminated with ";"
                // but here we only want to consider the operator declaration
                } else if (plSqlCommand != null && plSqlCommand.getObjType().equals("operator")) {
                    // A new line belonging to the current operator declaration
                    plSqlCommand.addLine(line);
                    // Operators end at the ';' of their last binding rather than at a '/' line, so
                    // reading stops here.
                    if (normLine.endsWith(";")) {
                        break;
                    }
                } else {
                    String xmsg = null;
                    if (plSqlCommand == null) {
                        xmsg += " No current PL/SQL command";
                    } else {
                        xmsg += "Current PL/SQL command is: " + plSqlCommand.describe()
                             + "; "
                             + plSqlCommand;
                    }
                    unexpectedLine(line, xmsg);
                }
            } else if (normLine.startsWith("with local range partition;")) {
                //for indextypes we need to finish the create command
                plSqlCommand.addLine(line);
                // Indextype statements end with this clause, which is kept in the text.
                break;
            } else if (normLine.startsWith("whenever")) {
                // Nothing to be done here...
            } else {
                // Any other text line continues the current command; with none open,
                // unexpectedLine throws before the append.
                if (plSqlCommand == null) {
                    unexpectedLine(line);
                }
                // Maybe the line belongs to the current command
                // If it is not the case, the SQL script will
                // stop with error on run.
                plSqlCommand.addLine(line);
            }
            line = bufferedReader.readLine();
        }
        return plSqlCommand;
    }

    /**
     * Returns, in script order, the commands whose lower-case objName equals objName and whose
     * body flag matches; the array is empty when none match.
     */
    private static PlSqlCommand[] getCommandsByObjName(ArrayList cmdList, String objName, boolean body) {
        ArrayList subset = new ArrayList();
        Iterator iter = cmdList.iterator();
        while (iter.hasNext()) {
            PlSqlCommand plSqlCommand = (PlSqlCommand) iter.next();
            if (plSqlCommand.getObjName().equals(objName)) {
                if (plSqlCommand.isBody() == body) {
                    subset.add(plSqlCommand);
                }
            }
        }
        return (PlSqlCommand[]) subset.toArray(new PlSqlCommand[subset.size()]);
    }

    /**
     * Same selection as getCommandsByObjName but keyed on objType, e.g. 'package' with body=true
     * yields every package body.
     */
    private static PlSqlCommand[] getCommandsByObjType(ArrayList cmdList, String objType, boolean body) {
        ArrayList subset = new ArrayList();
        Iterator iter = cmdList.iterator();
        while (iter.hasNext()) {
            PlSqlCommand plSqlCommand = (PlSqlCommand) iter.next();
            if (plSqlCommand.getObjType().equals(objType)) {
                if (plSqlCommand.isBody() == body) {
                    subset.add(plSqlCommand);
                }
            }
        }
        return (PlSqlCommand[]) subset.toArray(new PlSqlCommand[subset.size()]);
    }

    /**
     * Emits an anonymous block that counts the object in user_objects and runs the stored CREATE
     * only when the count is 0, so an existing sequence or type is left untouched. The CREATE text
     * is trimmed and quote-escaped so it fits inside the EXECUTE IMMEDIATE literal.
     */
    private static void createMissingObject(PlSqlCommand createTypeCommand) throws Exception {
        String objExistsCheckCmd = createTypeCommand.createCheckIfObjExistsCmd();
        String[] cmd = {
            "declare",
            "num number;",
            "begin",
            "execute immediate " + objExistsCheckCmd + " into num;",
            "if (num = 0) then",
            "execute immediate " + "'" + escapeQuotes(createTypeCommand.getText().trim()) + "'" + ";",
            "end if;",
            "end;"
        };
        StringBuffer singleLine = new StringBuffer();
        for (int ix = 0; ix < cmd.length; ix++) {
            singleLine.append(cmd[ix]).append("\n");
        }
        addUpgradeCommand(singleLine.toString());
    }

    /**
     * Doubles every single quote, e.g. it's becomes it''s, so the text can sit inside a PL/SQL
     * string literal.
     */
    private static String escapeQuotes(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            buffer.append(c);
            if (c == "'".charAt(0)) {
                buffer.append("'");
            }
        }
        return buffer.toString();
    }

    private static void createMissingObjects(PlSqlCommand[] cmdArray) throws Exception {
        for (int i=0; i < cmdArray.length; i++) {
            PlSqlCommand command = cmdArray[i];
            createMissingObject(command);
        }
    }

    /**
     * Emits a block that drops the object only when user_objects lists it, so an absent object
     * does not stop the script. With force, ' force' is appended, e.g. 'drop type t force'.
     */
    private static void dropObject(PlSqlCommand plSqlCommand, boolean force) throws Exception {
        String dropCommand = "drop " + plSqlCommand.getObjType() + " "
                            + plSqlCommand.getObjName();
        if (force) {
            dropCommand += " force";
        }
        String objExistsCheckCmd = plSqlCommand.createCheckIfObjExistsCmd();
        String[] cmd = {
            "declare",
            "num number;",
            "begin",
            "execute immediate " + objExistsCheckCmd + " into num;",
            "if (num > 0) then",
            "execute immediate " + "'" + dropCommand.trim() + "'" + ";",
            "end if;",
            "end;"
        };
        StringBuffer singleLine = new StringBuffer();
        for (int ix = 0; ix < cmd.length; ix++) {
            singleLine.append(cmd[ix]).append("\n");
        }
        addUpgradeCommand(singleLine.toString());
    }

    private static void dropObjects(PlSqlCommand[] operators, boolean force) throws Exception {
        for (int i=0; i < operators.length; i++) {
            PlSqlCommand command = operators[i];
            dropObject(command, force);
        }
    }

    /**
     * Emits ALTER PACKAGE ... COMPILE for each package specification, then COMPILE BODY for each
     * package body, after all package texts have been written.
     */
    private static void compilePackages(ArrayList cmdList) throws Exception {
        PlSqlCommand[] declArray = getCommandsByObjType(cmdList, "package", false);
        for (int i=0; i < declArray.length; i++) {
            PlSqlCommand command = declArray[i];
            addUpgradeCommand("alter package " + command.getObjName() + " compile");
        }
        PlSqlCommand[] bodyArray = getCommandsByObjType(cmdList, "package", true);
        for (int i=0; i < bodyArray.length; i++) {
            PlSqlCommand command = bodyArray[i];
            addUpgradeCommand("alter package " + command.getObjName() + " compile body");
        }
    }

    /**
     * Make the type specification declaration contain only the first element.
     */
    private static void trimTypeDecl(TypeDeclaration decl) throws Exception {
        // Leave the first element alone
        for (int i=1; i < decl.elements.length; i++) {
            // The command to be executed in SQL
            String[] cmd = null;
            // Each element after the first is dropped from jc_idxtype_im here; rebuildTypeDecl
            // re-adds them from the new declaration afterwards.
            TypeElement element = decl.elements[i];
            String dropCommand = "alter type jc_idxtype_im drop ";
            if (element.kind.equals("attribute")) {
                dropCommand += "attribute ";
                dropCommand += element.name;
                // Drop the attribute only if it exists
                String checkExistsStmt = "select count(*) from user_type_attrs where type_name = ''JC_IDXTYPE_IM'' and attr_name = ''" + element.name.toUpperCase() + "''";
                String[] c = {
                    "declare",
                    "num number;",
                    "begin",
                    "execute immediate " + "'" + checkExistsStmt.trim() + "'" + " into num;",
                    "if (num > 0) then",
                    "execute immediate " + "'" + dropCommand.trim() + "'" + ";",
                    "end if;",
                    "end;"
                };
                cmd = c;
            } else {
                // A method is named by its full declaration text, quote-escaped for the literal
                // below, and only errors other than -22324 are re-raised.
                dropCommand += element.declaration.toString();
                // ORA-22324 (no such element) is ignored
                String[] c = {
                    "declare",
                    "err_num number;",
                    "begin",
                    "execute immediate " + "'" + escapeQuotes(dropCommand.trim()) + "'" + ";",
                    "exception",
                    "when others then",
                    "err_num := sqlcode;",
                    "if (err_num <> -22324) then",
                    "raise;",
                    "end if;",
                    "end;"
                };
                cmd = c;
            }
            StringBuffer singleLine = new StringBuffer();
            for (int ix = 0; ix < cmd.length; ix++) {
                singleLine.append(cmd[ix]).append("\n");
            }
            addUpgradeCommand(singleLine.toString());
        }
    }


    /**
     * Re-add all elements but the first one to the type specification declaration.
     */
    private static void rebuildTypeDecl(TypeDeclaration decl) throws Exception {
        // Runs in declaration order from the second element, emitting 'alter type jc_idxtype_im
        // add attribute <line>' for attributes and 'add <method text>' for methods, each ended by
        // '/' through addUpgradeCommand.
        for (int i=1; i < decl.elements.length; i++) {
            TypeElement element = decl.elements[i];
            String upgradeCommand = "alter type jc_idxtype_im add ";
            if (element.kind.equals("attribute")) {
                upgradeCommand += "attribute ";
            }
            upgradeCommand += element.declaration.toString();
            addUpgradeCommand(upgradeCommand);
        }
    }

    /**
     * Takes the first non-body command named jc_idxtype and emits one 'alter indextype jc_idxtype
     * add <binding>' for each binding found in its text.
     */
    private static void readdOperatorsToIndexType(ArrayList cmdList) throws Exception {
        PlSqlCommand[] idxTypeDecl = getCommandsByObjName(cmdList, "jc_idxtype", false);
        IndextypeDeclaration idxDecl = new IndextypeDeclaration(idxTypeDecl[0].getText());
        for (int i=0; i < idxDecl.operators.length; i++) {
            String operator = idxDecl.operators[i];
            addUpgradeCommand("alter indextype jc_idxtype add " + operator);
        }
    }

    /**
     * Emits steps in this order: missing sequences and types are created; jc_delete and
     * jc_set_default_property are dropped; packages, package bodies, functions and procedures are
     * re-created with user_errors checks; jc_idxtype_im is trimmed, re-extended and its body
     * replaced; operators are written and finally re-bound to jc_idxtype.
     */
    private static void processCommandList(ArrayList cmdList) throws Exception {
        PlSqlCommand[] types = getCommandsByObjType(cmdList,"sequence", false);
        createMissingObjects(types);

        types = getCommandsByObjType(cmdList, "type", false);
        createMissingObjects(types);

        // Remove all versions of this function!
        PlSqlCommand[] jcDelete = getCommandsByObjName(cmdList, "jc_delete", false);
        // Each matching command gives its own guarded drop; a repeated name yields later blocks
        // whose existence check finds nothing to drop.
        dropObjects(jcDelete, false);

        // Drop jc_set_default_property
        PlSqlCommand[] jcSetDefaultProperty = getCommandsByObjName(cmdList, "jc_set_default_property", false);
        dropObjects(jcSetDefaultProperty, false);

        // Both flags true: each text is followed by '/' and 'show errors', then by the user_errors
        // block that fails the run on compile errors.
        addUpgradeCommands(getCommandsByObjType(cmdList, "package", false), true, true);
        addUpgradeCommands(getCommandsByObjType(cmdList, "package", true), true, true);
        // Compile the packages
        compilePackages(cmdList);

        // Add all functions and procedures
        addUpgradeCommands(getCommandsByObjType(cmdList, "function", false), true, true);
        addUpgradeCommands(getCommandsByObjType(cmdList, "procedure", false), true, true);

        PlSqlCommand[] jcIdxTypeDecl = getCommandsByObjName(cmdList, "jc_idxtype_im", false);
        // Exactly one specification is required because its elements drive both the trim and the
        // rebuild steps.
        if (jcIdxTypeDecl.length != 1) {
            throw new Exception("Found wrong number of declaration for 'jc_idxtype_im': " + jcIdxTypeDecl.length);
        }
        TypeDeclaration decl = new TypeDeclaration(jcIdxTypeDecl[0].getText());
        trimTypeDecl(decl);

        rebuildTypeDecl(decl);

        // Now re-create body of the type
        PlSqlCommand[] jcIdxTypeBody = getCommandsByObjName(cmdList, "jc_idxtype_im", true);
        // Only the first body found is written, ended by '/' and with no user_errors check.
        addUpgradeCommand(jcIdxTypeBody[0].getText());

        // Operators...
        PlSqlCommand[] operators = getCommandsByObjType(cmdList, "operator", false);
        // Operators are written without '/' or an error check; their text already ends with the
        // ';' line where readPlSqlCommand stopped.
        addUpgradeCommands(operators, false, false);

        // Re-add the operators of the indextype declaration to the indextype
        readdOperatorsToIndexType(cmdList);
    }

    /**
     * Add the text of each command to the SQL-script.
     *
     * If withSlash, then eol, '/', eol and "show errors" are also added as terminator.
     *
     * If checkUserErrorsView is true, then after the command text a check of
     * the user_errors view for the command's object is also added.
     */
    private static void addUpgradeCommands(PlSqlCommand[] commands, boolean withSlash, boolean checkUserErrorsView) throws Exception {
        String checkUsErrCmd = null; 
        for (int i=0; i < commands.length; i++) {
            PlSqlCommand command = commands[i];   
            if (checkUserErrorsView) {
               // Built per command, since the check names that command's own object and type.
               checkUsErrCmd = command.createCheckUserErrorsViewCommand();
            } else {
               checkUsErrCmd = null;
            }
            addUpgradeCommand(command.getText(), withSlash, checkUsErrCmd);
        }
    }

    /**
     * Add command to the SQL-script,
     * then add eol, '/', eol and "show errors" as terminator.
     */
    private static void addUpgradeCommand(String command) throws Exception {
        addUpgradeCommand(command, true, null);
    }

    /**
     * File.pathSeparatorChar is ';' on Windows, so lines there end in CRLF and elsewhere in LF.
     */
    private static void eol() throws Exception {
        if (File.pathSeparatorChar == ';') {
            // This is Windows
            sqlScriptWriter.write('\r');
        }
        sqlScriptWriter.write('\n');
    }

    /**
     * Writes the command and a line end; with withSlash a '/' line makes SQL*Plus run the buffered
     * statement and 'show errors' follows. The optional check block comes after that, with its own
     * '/' directly after its final newline.
     */
    private static void addUpgradeCommand(String command, boolean withSlash, String checkUserErrorsViewCmd) throws Exception {
        sqlScriptWriter.write(command);
        eol();
        if (withSlash) {
            sqlScriptWriter.write("/");
            eol();
            sqlScriptWriter.write("show errors");
            eol();
        }
        if (checkUserErrorsViewCmd != null) {
            sqlScriptWriter.write(checkUserErrorsViewCmd);
            sqlScriptWriter.write("/");
            eol();
            sqlScriptWriter.write("show errors");
            eol();
        }
    }


    /**
     * Reads all commands from jchem_cart.sql_, keeping those with an objType, then writes
     * upgrade.sql as a 'whenever sqlerror exit 1' header, the steps from processCommandList and a
     * final 'exit;'. The reader is closed, and the writer flushed and closed, even when parsing or
     * writing throws.
     */
    public static void main(String[] args) throws Exception {
        final String wiredSqlScript = "jchem_cart.sql_";
        File file = new File(wiredSqlScript);
        if (!file.exists()) {
            System.err.println("Could not find file " + wiredSqlScript);
        }

        ArrayList cmdList = new ArrayList();

        FileReader reader = new FileReader(file);
        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            PlSqlCommand plSqlCommand = readPlSqlCommand(bufferedReader);
            while (plSqlCommand != null) {
                // Anonymous blocks and other non-CREATE commands carry no objType and take no part
                // in the upgrade.
                if (plSqlCommand.objType != null) {
                    cmdList.add(plSqlCommand);
                }

                plSqlCommand = readPlSqlCommand(bufferedReader);
            }
        } finally {
            reader.close();
        }

        // Now create the new SQL script
        File upgradeScriptFile = new File("upgrade.sql");
        // Any earlier upgrade.sql is removed before a fresh one is written.
        if (upgradeScriptFile.exists()) {
            upgradeScriptFile.delete();
        }
        FileWriter writer = new FileWriter(upgradeScriptFile);
        try {
            sqlScriptWriter = new BufferedWriter(writer);
            sqlScriptWriter.write("whenever sqlerror exit 1");
            eol();
            processCommandList(cmdList);
            // Finally exit
            addUpgradeCommand("exit;", false, null);
        } finally {
            sqlScriptWriter.flush();
            sqlScriptWriter.close();
        }
    }

}
