package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.util.JCartUtil;
import beldetia.util.MaskingCmdLinePasswdReader;
import beldetia.util.RuntimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the logic for performing chemical cartridge installation in command line mode.<br>
 * Can run in two modes:
 * <ul>
 * <li> <strong>Interactive</strong> - prompts the user for the parameters, which have to be entered on the command line.
 *
 * <li><strong>Unattended</strong> - the parameters are read from a parameter file given with
 * <em>--unattended-params</em>.
 * </ul>
 *
 * <strong> Command line options </strong>
 * <ul>
 * <li><em>--oracle-home</em> &lt;oracle-home&gt; : the Oracle home directory ({@link #oracleHome}).
 * <li><em>--unattended-params</em> &lt;param-prop-file&gt; : run in unattended mode using the given parameter file.
 * <li><em>--jcserver-only</em> : only set up the JChem Server (not supported in unattended mode).
 * <li><em>--service-only</em>
 * </ul>
 */
public class InstallCmdLine {
    public final static boolean PROMPT_FOR_WSERVICE_PARAMS = false;
    public final static boolean PROMPT_FOR_JDBC_DRIVER_PATH = false;

    protected String unattendedParamFile;
    protected List userInput = new ArrayList(); 
    protected Map ctrl;
    protected ArrayList tasksLeftForUser = new ArrayList();

    protected String oracleHome;
    protected boolean jcServerOnly;
    protected boolean serviceOnly;
    
    private ServerCtrl serverCtrl;
    
    public InstallCmdLine(String[] args) throws IOException {
        // Prompt definitions used later, such as "create.baserole", are looked up in this map by
        // key.
        ctrl = ParamProperties.loadFromResource("upgrade-cmdline.properties");
        
        // decide installation mode by processing command line arguments
        for (int i=0; i < args.length; ++i) {
            if (args[i].equals("--oracle-home")) {
                // The option value is the next argument, and the index skips over it; a flag given
                // last with no value throws ArrayIndexOutOfBoundsException.
                oracleHome = args[++i];
                
            } else if (args[i].equals("--unattended-params")) {
                unattendedParamFile = args[++i];
                
            } else if (args[i].equals("--jcserver-only")) {
                jcServerOnly = true;

            } else if (args[i].equals("--service-only")) {
                serviceOnly = true;

            } else {
                throw new IllegalArgumentException("Invalid argument: " + args[i]);
            }
        }

        // The flags are checked only after all arguments are read, so their order on the command
        // line does not matter.
        if (jcServerOnly && unattendedParamFile != null) {
            throw new IllegalArgumentException("JChem Server-only installation is not supported in the unattended mode.");
        }
    }
    
    /**
     * Performs the installation, first obtaining parameters either from command line or parameter file.
     * @throws Exception when something goes wrong
     */
    public void install() throws Exception {
        InstallParameters ip = new InstallParameters();
        serverCtrl = new ServerCtrl(ip);
        try {
            // In the interactive branch the parameters are stored to conf/jcart.properties before
            // confirmation, so they are kept even if the user declines.
            if (unattendedParamFile == null) {
                // runInteractive
                getParamsInteractively(ip);
                ip.store("conf/jcart.properties");
                if (confirmUserInput(ctrl, "Install")) {
                    install(ip); //throws ManualUpgradeNeededException
                    installJChemServerAsAService(ip);
                }
                
            } else {
                // runUnattended
                ip.load(unattendedParamFile);
                // The unattended branch never offers the service installation, and jcServerOnly
                // cannot be set here because the constructor rejects that combination.
                checkParams(ip);
                install(ip);
            }

        } finally {
            // Runs even when installation fails, stopping the server that the current serverCtrl
            // controls.
            serverCtrl.stop();
        }
    }

    private void initOracleHome(InstallParameters ip) throws IOException, InterruptedException, 
            InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        // The command line value may be null here; checkOracleHome runs on whatever was set.
        ip.oracleHome.setUserInput(oracleHome); //this may be null if not provided in command line options
        ip.checkOracleHome();
        // initInstance is called twice, first with the value held after checkOracleHome and then
        // with the raw command line value.
        ConnectUtil.initInstance(ip.oracleHome.getUserInput());
        ConnectUtil.initInstance(oracleHome);
    }

    /**
     * Performs checks on the passed parameters before installation starts.
     * @param ip
     * @throws Exception
     */
    private void checkParams(InstallParameters ip) throws Exception {
        // check whether the JDBC driver file is there
        File jdbc = new File(ip.jdbcDriver.getUserInput());
        // The path comes from the parameter file; a missing driver file stops the unattended run
        // before any login is tried.
        if (!jdbc.isFile()) {
            throw new IllegalArgumentException("The file " + jdbc.getCanonicalPath() + " doesn't exist.");
        }

        // When a DBA login is given it takes priority, and the owner login and role are not
        // checked in this branch.
        if (ip.dbaLogin.hasUserInput()) {
            // check whether the dba user can login.
            ip.checkLogin(ip.dbaLogin, ip.dbaPassword);

        } else if (ip.jcartOwnerLogin.hasUserInput()) {
            ip.checkTnsName(ip.jcartOwnerLogin, ip.jcartOwnerPassword);
            ip.checkLogin(ip.jcartOwnerLogin, ip.jcartOwnerPassword);

            if (ip.basicJccRole.hasUserInput()) {
                ip.checkBasicJccRole();
            }

        } else {
            throw new IllegalArgumentException("You need to specify 'jcart.owner.login', if you don't specify DBA");
        }
        // Starting the server is the last step, after all logins pass.
        serverCtrl.startCheckPort();
    }

    private void install(InstallParameters ip) throws Exception {
        // In JChem Server-only mode the cartridge itself is not installed; only the server setup
        // done while prompting applies.
        if (jcServerOnly) {
            return;
        }
      	Installer installer = new Installer(ip);
      	installer.install();
    }

    /**
     * Collects the parameters from stdin in an interactive manner using various prompt messages.
     * @param ip Holds the parameters
     * @throws Exception
     */
    protected void getParamsInteractively(InstallParameters ip) throws Exception {
        getOracleParamsInteractively(ip);
        getCheckJChemServerParamsInteractively(ip);
        // Database logins, TNS name and role are not asked for in JChem Server-only mode.
        if (!jcServerOnly) {
            getCheckDbaLoginInteractively(ip);
            getCheckJCartOwnerLoginInteractively(ip);
            checkTnsNameInteractively(ip);
            getBasicJccRoleNameInteractively(ip);
        }
    }
    
    /**
     * Retrieves the Oracle parameters interactively.
     * @param ip The object that holds all information to be filled in.
     * @throws IOException
     * @throws InterruptedException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    protected void getOracleParamsInteractively(InstallParameters ip) throws IOException, InterruptedException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        // The Oracle home and sqlplus version are set up only for a full installation; tnsName
        // below depends on sqlPlusMajorVersion.
        if (!jcServerOnly) {
            initOracleHome(ip);
        }

        promptForInput(ip.oracleHost);

        while (true) {
            try {
                promptForInput(ip.oracleListenerPort);
                // The port is only checked to be an integer; its range is not checked.
                Integer.parseInt(ip.oracleListenerPort.getUserInput());
                break;
            } catch (NumberFormatException nfe) {
                warn(ip.oracleListenerPort.getUserInput() + " is not a number");
            }
        }

        // The TNS name defaults to the instance name; it is only asked for
        // when the sqlplus major version is below 10.
        promptForInput(ip.oracleInstanceName);
        if (!jcServerOnly) {
            ip.tnsName.setDefaultValue(ip.oracleInstanceName.getUserInput());
            // For sqlplus 10 and above the TNS name is not asked for and is set to the instance
            // name without prompting.
            if (ip.sqlPlusMajorVersion < 10) {
                promptForInput(ip.tnsName);
            } else {
                ip.tnsName.setUserInput(ip.tnsName.getDefaultValue());
            }
        }
    }

    /**
     * <p>
     * Prompts for the jchem.server parameters. If jchem.server.host refers to
     * the local machine, jchem.server.maxmem is asked for as well.
     * </p><p>
     * The parameters are stored, then the method checks if there is a server running
     * at hostname:port given by <code>ip</code>, and starts one if needed.
     * </p>
     *
     * @param ip Object holding the parameters to be filled in.
     * @throws Exception
     */
    protected void getCheckJChemServerParamsInteractively(InstallParameters ip) throws Exception {
        promptForInput(ip.jchemServerHost);
        promptForInput(ip.jchemServerPort);

        // Max memory only matters for a server this installer may start on the local machine.
        if (InstallUtil.isLocalAddress(ip.jchemServerHost.getUserInput())) {
            promptForInput(ip.jchemServerMaxmem);
        }
        // Stored before the server check so that a server started from here reads the values just
        // entered.
        ip.store("conf/jcart.properties");
        checkStartNewJChemServer(ip, false);
    }
    /**
     *  Prompts the user for the 'dba.login' and 'dba.password' parameters and checks
     *	the given login details. An empty login skips the DBA login.
     *
     * @param ip Container with login parameters and the oracle installation parameters.
     * @throws IOException When it is unable to read from system stdin.
     * @throws SQLException
     */
    protected void getCheckDbaLoginInteractively(InstallParameters ip) throws IOException, SQLException {
        promptForInput(ip.dbaLogin);
        // An empty DBA login ends the loop at once and skips the password; after a failed check a
        // new empty login also ends it.
        while (ip.dbaLogin.hasUserInput()) {
            promptForPassword(ip.dbaPassword);
            try {
                ip.checkDbaLogin();
                break;
            } catch (IllegalArgumentException iae) {
                warn("Error: " + iae.getMessage());
                promptForInput(ip.dbaLogin);
            }
        }
    }

    /**
     * <p>
     * Gets user input to the data members holding the values for 'jcart.owner.login'
     * and 'jcart.owner.password' parameter and checks if they could be used for login.
     * </p><p>
     * If the login parameters are incorrect, prompts the user for new credentials.
     * </p>
     * @param ip Container with login parameters.
     * @throws SQLException
     * @throws IOException When it is unable to read from system stdin.
     */
    protected void getCheckJCartOwnerLoginInteractively(InstallParameters ip) throws SQLException, IOException {
        while (true) {
            try {
                // An empty owner login is not accepted; promptCheckInput asks again until text is
                // entered.
                promptCheckInput(ip.jcartOwnerLogin);
                promptForPassword(ip.jcartOwnerPassword);
                ip.checkJCartOwnerLogin();
                break;
            } catch (IllegalArgumentException iae) {
                if (handleJCartOwnerLoginCheckFailure(ip, iae)) {
                    break;
                }
            }
        }
    }

    /**
     * Handles a failed check of the 'jcart.owner.login' parameter.
     * Called from getCheckJCartOwnerLoginInteractively.
     * @param ip
     * @param iae
     * @return True if the schema doesn't exist yet and will be created using the DBA login,
     * false if the user has to be prompted again.
     * @throws SQLException
     */
    protected boolean handleJCartOwnerLoginCheckFailure(InstallParameters ip, IllegalArgumentException iae) throws SQLException {
        Throwable cause = iae.getCause();
        // Oracle error code 1017 is treated as a failed login (wrong user name or password); any
        // other cause is reported as is.
        boolean loginFault = cause instanceof SQLException && ((SQLException) cause).getErrorCode() == 1017;
        // Without a DBA login the schema cannot be created, so every failure asks again.
        if (loginFault && ip.dbaLogin.hasUserInput()) {
            // user or password wrong, they have dba user, JCart user is probably uninstalled
            if (InstallUtil.userExists(ip, ip.jcartOwnerLogin)) {
                err("Wrong password");
                return false;
            }
            warn("Schema " + ip.jcartOwnerLogin.getUserInput() + " doesn't exists. It will be created");
            return true;
        }

        err(iae.getMessage());
        return false;
    }

    /**
     * Prompts for the TNS name until it works with sqlplus. If no DBA user
     * is provided then the JChem Cartridge owner login and password are used for the check.
     * @param ip contains the necessary parameters to perform the check.
     * @throws IOException When it is unable to read from system stdin.
     */
    protected void checkTnsNameInteractively(InstallParameters ip) throws IOException {
        ParamProperties login = ip.dbaLogin;
        ParamProperties password = ip.dbaPassword;
        // Falls back to the owner credentials when the DBA login was left empty.
        if (!login.hasUserInput()) {
            login = ip.jcartOwnerLogin;
            password = ip.jcartOwnerPassword;
        }
        while (true) {
            try {
                promptForInput(ip.tnsName);
                ip.checkTnsName(login, password);
                break;
            } catch (IllegalArgumentException iae) {
                warn("The TNS name " + ip.tnsName.getUserInput() + " doesn't work with sqlplus. Please, specify another one.");
            }
        }
    }

    /**
     * <p>
     * Prompts the user for a basic JChem role name. If the role does not exist
     * and the DBA login may create roles, offers to create it.
     * </p><p>
     * If it neither exists, nor it can be created, ask the user again.
     * </p>
     * @param ip Parameter container.
     * @throws SQLException
     * @throws IOException The stdin could not be read.
     */
    protected void getBasicJccRoleNameInteractively(InstallParameters ip) throws SQLException, IOException {
        while (true) {
            promptForInput(ip.basicJccRole);

            if (ip.checkBasicJccRole()) {
                break;

            } else {
                // Assumes the DBA can create the role unless no DBA login is given or the CREATE
                // ROLE privilege check throws.
                boolean hasReqDBA = true;

                if (!ip.dbaLogin.hasUserInput()) {
                    hasReqDBA = false;

                } else {
                    try {
                        ip.checkDbaPrivileges(new String[] {"CREATE ROLE"});
                    } catch (IllegalArgumentException iae) {
                        hasReqDBA = false;
                    }
                }

                if (hasReqDBA) {
                    ParamProperties pp = (ParamProperties) ctrl.get("create.baserole");
                    promptForInput(pp);

                    // The loop ends after this question whatever the answer, so answering anything
                    // but "y" continues with a role that does not exist.
                    if (pp.getUserInput().equals("y")) {
                        ip.createBasicJccRole();
                    }
                    break;
                } else {
                    warn("Role " + ip.basicJccRole.getUserInput() + " doesn't exist and you didn't specify a DBA login that could be used to create it. Please, specify an existing role to be used for JChem Cartridge users.");
                }
            }
        }
    }
    
    /**
     * Checks whether the JChem Server is running
     * at the address and port given by <code>ip</code>.
     * If not, tries to start it. If something else is running there, it issues appropriate
     * warnings. Either starts the server locally if its declared host is
     * localhost or prompts the user to start JChem Server at some other host.
     * 
     * @param ip
     * @param stickWithCurrentLocator if true, then this method raises an
     *          exception, when an unknown service is running at the declared address.
     * @throws Exception
     */
    public void checkStartNewJChemServer(InstallParameters ip, boolean stickWithCurrentLocator) throws Exception {
        String msgTryingToStartServer = "Trying to start JChem Server...";
        String msgNotLocalServer = "JChem Server is configured to run on " + ip.jchemServerHost.getUserInput()
            + ". Please, start JChem Server on " + ip.jchemServerHost.getUserInput() + ". Press <Enter>, when started.";
        String verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());

        int attCount = 0;
        // The loop gives up after 121 checks; each pass ends by re-querying the server, so waiting
        // on the user at <Enter> also counts as an attempt.
        outer: while (true) {
            if (attCount++ > 120) {
                throw new RuntimeException("Has been attempting too many times to locate server.");
            } else if (verCode == InstallUtil.RUNNING_JCSRV_NONE) {
                // a new server should be started locally, if possible
                createFreshServerCtrl(ip);
                if (isJCServerLocal(ip)) {
                    msg(msgTryingToStartServer);
                    serverCtrl.start();
                    if (serverCtrl.isRunning()) {
                        break outer;
                    }
                    throw new RuntimeException("An error occurred, while starting JChem Server. " +
                        "Please, consult the JChem Server logs for more information.");
                } else {
                    msg(msgNotLocalServer);
                    readStdIn();
                }
            } else if (verCode == "") {
                // all ok we have a compatible server
                break outer;
            } else if (verCode == InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE) {
                // there is an unknown product running
                // if it runs on this machine, then, let's start a JChem Server instance
                // if it runs somewhere else, we issue a message to the user telling
                // her/him to start JChem Server there
                String msgUnknownService = "An unknown service is running at " + ip.getRmiLocator() + ".";
                // Callers that pass true get an exception instead of a second server being started
                // next to the unknown service.
                if (stickWithCurrentLocator) {
                    throw new IllegalArgumentException(msgUnknownService
                        + " Please, specify another hostname:port combination.");
                }
                msg(msgUnknownService);
                if (isJCServerLocal(ip)) {
                    msg(msgTryingToStartServer);
                    createFreshServerCtrl(ip);
                    // If this start leaves no server running, no exception is raised here; the
                    // next pass of the loop re-checks the locator.
                    serverCtrl.startCheckPort();
                    if (serverCtrl.isRunning()) {
                        msg("JChem Server has been started at port " + ip.jchemServerPort.getUserInput() + ".");
                    }
                } else {
                    msg(msgNotLocalServer);
                }
            } else {
                // an incompatible JChem Server version is running,
                // we ask the user to stop it
                warn("Incompatible JChem Server version is running at " + ip.getRmiLocator() + ": " + verCode);
                warn("Please, stop the incompatible JChem Server version and press <Enter>, when stopped.");
                readStdIn();
            }
            
            verCode = InstallUtil.checkJChemServer(ip.getRmiLocator());
        }
    }

    /**
     * Does this installer run on the same machine with the JChem Server,
     * as JChem Server address is declared?
     * @param ip InstallParameters
     * @return true if JChem Server runs on the local machine
     * @throws IOException
     */
    private boolean isJCServerLocal(InstallParameters ip) throws IOException {
        return InstallUtil.isLocalAddress(ip.jchemServerHost.getUserInput());
    }

    /**
     * Stops the JChem Server started by the current ServerCtrl instance
     * and creates and sets a new ServerCtrl object.
     *
     * @param ip InstallParameters object required for creating ServerCtrl
     * @throws IOException the server could not be stopped
     * @throws InterruptedException waiting for the server to be stopped was interrupted
     */
    private void createFreshServerCtrl(InstallParameters ip) throws IOException, InterruptedException {
        stopJChemServer();
        serverCtrl = new ServerCtrl(ip);
    }

    /**
     * Stops the JChem Server started by the current ServerCtrl instance, if it is running.
     * @throws IOException the server could not be stopped
     * @throws InterruptedException waiting for the server to be stopped was interrupted
     */
    protected void stopJChemServer() throws IOException, InterruptedException {
        if (serverCtrl != null && serverCtrl.isRunning()) {
            serverCtrl.stop();
        }
    }

    /**
     * If the JChem Server is local and the platform is Windows, offers to install
     * the JChem Server as a Windows service.
     * 
     * @throws IOException
     * @throws InterruptedException
     */
    private void installJChemServerAsAService(InstallParameters ip) throws IOException, InterruptedException {
        // Only a server on this machine can be turned into a service; on platforms other than
        // Windows nothing is offered either.
        if (!InstallUtil.isLocalAddress(ip.jchemServerHost.getUserInput())) {
            return; // nothing to do with a remotely installed server
        }
        String q = "Do you want to install JChemServer as an operating system service?";
        if (RuntimeUtils.isWindows()) {
            if (promptForYesNo(q, true)) {
                ip.serviceName.useDefault();
                ip.checkServiceName();
                ip.serviceDisplayName.useDefault();
                WindowsServiceInstaller wsi = new WindowsServiceInstaller(ip);
                wsi.installService();
                msg("Service successfully created. Check the settings in the \"Services\" Microsoft Management Console");
            }
        }
    }
    
    // === prompt for input

    public void promptCheckInput(ParamProperties pp) throws IOException {
        while (true) {
            promptForInput(pp);
            String i = pp.getUserInput();
            // Input of only whitespace counts as missing.
            if (i != null && i.trim().length() != 0) {
                break;
            }
            warn("Required parameter:");
        }
    }

    public void promptForInput(ParamProperties pp) throws IOException {
        String prompt = "\n" + pp.getPromptMessage();
        if (pp.getAllowedValues() != null) {
            String allowedValues = JCartUtil.flattenStringArray(pp.getAllowedValues());
            prompt += " (" + allowedValues + ")";
        }

        if (pp.hasDefaultValue()) {
            prompt += " [" + pp.getDefaultValue() + "]";
        }

        prompt += ": ";

        System.out.print(prompt);
        String input = readStdIn();
        String errMsg = checkValue(pp, input);

        while(errMsg != null) {
            warn(errMsg);
            System.out.print(prompt);
            input = readStdIn();
            errMsg = checkValue(pp, input);
        }

        // An empty answer takes the default; with no default the input is set to whatever
        // getDefaultValue returns.
        if (input.length() == 0) {
            input = pp.getDefaultValue();
        }

        pp.setUserInput(input);
        updateUserInput(pp);
    }

    public boolean promptForYesNo(String message, boolean def) throws IOException {
        ParamProperties pp = ParamProperties.createYesNo(message, def);
        return promptForYesNo(pp);
    }

    public boolean promptForYesNo(ParamProperties pp) throws IOException {
        promptForInput(pp);
        return pp.getUserInput().equals("y");
    }

    private void updateUserInput(ParamProperties pp) {
        // Keeps one entry per parameter name, moved to the end of the list, so the confirmation
        // list shows the latest answer in the order last asked.
        Iterator iter = userInput.iterator();
        while (iter.hasNext()) {
            ParamProperties p = (ParamProperties)iter.next();
            if (p.getName().equals(pp.getName())) {
                iter.remove();
            }
        }
        userInput.add(pp);
    }

    /**
     * Checks the passed value for the given parameter.
     * @param pp Parameter object to check
     * @param v String to be checked against the values for <code>pp</code>
     * @return null or a message describing the discrepancies between the given
     * value and the values described in <code>pp</code>
     */
    public String checkValue(ParamProperties pp, String v) {
        // "?" is answered with the parameter description as a warning, so the prompt is repeated
        // after the help text.
        if (v.equals("?")) {
            return pp.getDescription();
        }
        String[] allowedValues = pp.getAllowedValues();
        if (allowedValues == null) {
            return null;
        }
        // An empty answer passes only when a default exists; without allowed values any input,
        // even empty, passes earlier.
        if (v.length() == 0 && pp.getDefaultValue() != null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<allowedValues.length; ++i) {
            String av = allowedValues[i];
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(av);
            // Comparison ignores leading and trailing whitespace on both sides, so " y " matches
            // "y".
            if (v.trim().equals(av.trim())) {
                return null;
            }
        }
        return "Invalid value: " + v + ". Allowed values: " + buffer.toString();
    }

    public static void promptForPassword(ParamProperties password) throws IOException {
        String pwd = null;
        String prompt = password.getPromptMessage();
        // A null from the reader means no password was read; the prompt repeats until one is
        // given.
        while (pwd == null) {
            char[] pw = MaskingCmdLinePasswdReader.getPassword(System.in, prompt + ": ");
            if (pw != null) {
                pwd = new String(pw);
                break;
            }
            warn("Password is required!");
        }
        password.setUserInput(pwd);
    }

    public static String readStdIn() throws IOException {
        // A new reader is created on each call; the value returned is null at end of input.
        BufferedReader stdin =
            new BufferedReader(new InputStreamReader(System.in));
        return stdin.readLine();
    }


    protected boolean confirmUserInput(Map ctrl, String message) throws IOException {
        System.out.println("\n\nYou have entered the following parameters:");
        System.out.println("==========================================\n");
        Iterator iter = userInput.iterator();
        while (iter.hasNext()) {
            ParamProperties pp = (ParamProperties)iter.next();
            // Passwords are left out of the summary.
            if (!pp.isPassword()) {
               System.out.println(pp.getPromptMessage() + ": " + pp.getUserInput());
            }
        }
        String q = "Proceed with the " + message + "?";
        // Defaults to "no", so just pressing <Enter> cancels the installation.
        return promptForYesNo(q, false);
    }

    protected void printTasksLeftForUser() {
        warn("You have to manually perform the following tasks:");
        for (int i = 0; i < tasksLeftForUser.size(); i++) {
            String task = (String)tasksLeftForUser.get(i);
            System.out.println("\n" + (i+1) + ". " + task);
        }
    }

    public static void warn(String w) {
        System.out.println("\n====> "  + w);
    }

    public static void err(String w) {
        System.out.println("\n====> ERROR: " + w);
    }

    public static void msg(String w) {
        System.out.println("\n====> " + w);
    }

    /** Main method.
     * @param args String[] The arguments controlling the mode of installation
     */
    public static void main(String[] args) {
      	try {
            InstallCmdLine i = new InstallCmdLine(args);
            i.install();
            if (i.tasksLeftForUser.size() == 0) {
                System.out.println("\n\nInstall completed.");
            } else {
                System.out.println("\n\nInstall completed with tasks left to be manually performed:");
                i.printTasksLeftForUser();
            }
        } catch (ManualUpgradeNeededException manu){
            err(manu.getMessage());
            System.exit(1);
        } catch (Throwable e) {
            e.printStackTrace();
      	    System.exit(2);
      	}
      
    }

}
