/*
 * Reads the cartridge objects of one Oracle schema (sequences, packages, procedures, functions,
 * object types, operators and index types) from catalog views, and upgrades that schema to match a
 * second Schema read from the new cartridge version. Both instances must run buildFromDatabase
 * first; upgrade then builds a plan of SQL steps per entity, runs the index type binding drops,
 * runs the create plans, and finally runs the remaining plans type by type. Each entity moves from
 * initial to plan-prepared to implemented status. A step failing on an undeclared identifier or
 * component first processes the entity that declares it, then retries.
 */
package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.dbsession.ClientSideSession;
import beldetia.jchem.cartridge.dbsession.DBSession;
import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to read, represent and upgrade JChem Cartridge database schemas.
 *
 */
public class Schema {
    /**
     * Shared by the inner classes; most messages are built only after an isLoggable check, so no
     * string is concatenated when the level is off.
     */
    static final Logger logger = Logger.getLogger(Schema.class.getName());


/////////////////////////////////////////////////////////////////////////
// static
/////////////////////////////////////////////////////////////////////////

    private static final String[] entityTypes = { "PACKAGE", "PROCEDURE", "FUNCTION", "TYPE", "OPERATOR" };
    /**
     * Entity lifecycle: INITIAL after construction, PLAN_PREPARED once prepareEntityTypeUpgrade
     * has filled its steps, PLAN_IMPLEMENTED after every step ran. A current entity still INITIAL
     * after matching against the new version has no counterpart there and gets a drop plan.
     */
    private static final int ENTITY_STATUS_INITIAL = 0;
    private static final int ENTITY_STATUS_PLAN_PREPARED = 1;
    private static final int ENTITY_STATUS_PLAN_IMPLEMENTED = 2;

    /**
     * Prefixes of the two compiler error texts that MyPlSqlErrorHandler turns into exceptions.
     * Each ends with the opening quote, so extractIdentifier can cut the name starting right after
     * it.
     */
    private static final String UNDECLIDENT_MSG_START = "PLS-00201: identifier '";
    private static final String UNDECLCOMPO_MSG_START = "PLS-00302: component '";

/////////////////////////////////////////////////////////////////////////
// constructor
/////////////////////////////////////////////////////////////////////////

    /**
     * Creates an instance for the given connection parameters.
     * After calling this constructor, <code>buildFromDatabase()</code>
     * is needed to fill the schema object with actual data from the database.
     *
     * @param hostName the name of the host where the database runs.
     * @param port the port number where the database listens.
     * @param instanceName the instance name of the database.
     * @param username the name of the Oracle user to use to create the connection.
     * @param password the password to use to create the connection.
     * @param cartOwnerName the name of the Oracle user that owns JChem Cartridge.
     * @param isDba determines if dba views should be used when finding indexes.
    */
    public Schema(
        String hostName, int port, String instanceName, String username, String password,
        String cartOwnerName, boolean isDba) {
        // Only stores the parameters; no connection is opened until connect, which
        // buildFromDatabase, executeSql and collectJcIndexes call.
        this.hostname = hostName;
        this.port = port;
        this.dbinstance = instanceName;
        this.username = username;
        this.password = password;
        this.cartOwnerName = cartOwnerName;
        this.isDba = isDba;
    }


/////////////////////////////////////////////////////////////////////////
// service methods
/////////////////////////////////////////////////////////////////////////

    public void connect() throws SQLException {
        // The connection is opened once and then reused. The database version is read only at that
        // moment, so dbMajorVersion and dbMinorVersion stay 0 until the first connect.
        if (conn == null) {
            conn = ConnectUtil.getConnection(hostname, port, dbinstance, username, password);
            DatabaseMetaData dbMetaData = conn.getMetaData();
            dbMajorVersion = dbMetaData.getDatabaseMajorVersion();
            dbMinorVersion = dbMetaData.getDatabaseMinorVersion();
        }
        // Runs on every call, even when the connection is already open, so the global DbContext
        // session is rebound to this instance's connection; with an old and a new Schema in use,
        // it points to whichever one connected last.
        DBSession session = new ClientSideSession(conn);
        DbContext.setSession(session);
    }

    /**
     * Does nothing when not connected; otherwise it also clears the DbContext session, so a later
     * connect opens a fresh connection and binds it.
     */
    public void disconnect() throws SQLException {
        if (conn != null) {
            conn.close();
            conn = null;
            DbContext.setSession(null);
        }
    }

    /**
     * Gathers all of the schema data from the database.
     * @throws SQLException
     */
    public void buildFromDatabase() throws SQLException {
       if (logger.isLoggable(Level.INFO)) {
            logger.info("Building schema model for " + username.toUpperCase() + "...");
        }
        // Must come before any entity is built, because every PlSqlEntity constructor queries
        // through conn and username.
        connect();
        collectSequences();
        // Each list is stored under its type name; collecting OPERATOR also fills
        // allOperatorBindings as a side effect.
        for (int i = 0; i < entityTypes.length; i++) {
            String entityTypeName = entityTypes[i];
            plSqlEntities.put(entityTypeName, collectTypeMembers(entityTypeName));
        }
        collectIndexTypes(); // uses operator list
    }

    /**
     * Appends the names of sequences owned by username to sequences; upper() in the SQL makes the
     * case of username irrelevant.
     */
    private void collectSequences() throws SQLException {
        final String sql = "select sequence_name from all_sequences where sequence_owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String sequenceName = rs.getString("sequence_name");
                sequences.add(sequenceName);
            }
        } finally {
            // Closed in finally even when the query fails; under JDBC, closing the statement also
            // closes its result set.
            pstmt.close();
        }
    }

    /**
     * Returns one PlSqlEntity per distinct name of the given type owned by username. Each entity
     * is built by createSqlEntity, whose constructors run further queries of their own.
     */
    private List collectTypeMembers(String entityTypeName) throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Collecting objects of " + entityTypeName + " type...");
        }
        ArrayList l = new ArrayList();
        // all_source has one row per source line, so distinct is needed to get each name once.
        String sql = "select distinct name from all_source where owner = upper(?) and type = upper(?)";
        String sqlParam1 = username;
        String sqlParam2 = entityTypeName;
        // Operators are listed from all_operators instead, with owner as the only bind parameter;
        // sqlParam2 set to null makes the bind step below skip parameter 2.
        if (entityTypeName.equals("OPERATOR")) {
            sql = "select distinct operator_name from all_operators where owner = upper(?)";
            sqlParam1 = username;
            sqlParam2 = null;
        }
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, sqlParam1);
            if (sqlParam2 != null) {
                pstmt.setString(2, sqlParam2);
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                l.add(createSqlEntity(entityTypeName, rs.getString(1)));
            }
        } finally {
            pstmt.close();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(l.size() + " objects of " + entityTypeName + " type.");
        }
        return l;
    }

    /**
     * Maps a type name to its entity class. The boolean given to PlSqlProgram says whether to skip
     * the body query: procedures and functions skip it, packages query PACKAGE BODY. Any other
     * name raises IllegalArgumentException.
     */
    private PlSqlEntity createSqlEntity(String entityTypeName, String entityName) throws SQLException {
        if (entityTypeName.equals("PROCEDURE") || entityTypeName.equals("FUNCTION")) {
            return new PlSqlProgram(entityTypeName, entityName, true);
        } else if (entityTypeName.equals("PACKAGE")) {
            return new PlSqlProgram(entityTypeName, entityName, false);
        } else if (entityTypeName.equals("TYPE")) {
            return new PlSqlObjectType(entityName);
        } else if (entityTypeName.equals("OPERATOR")) {
            return new PlSqlOperator(entityName);
        } else if (entityTypeName.equals("INDEXTYPE")) {
            return new PlSqlObjectType(entityName);
        }
        throw new IllegalArgumentException("Unknown entity type name: " + entityTypeName);
    }

    /**
     * Linear search by exact, case-sensitive name. Null means the list holds no such entity, which
     * prepareEntityTypeUpgrade reads as an entity that is new in the new version.
     */
    private PlSqlEntity getEntity(List list, String name) {
        for (Iterator i = list.iterator(); i.hasNext();) {
            PlSqlEntity e = (PlSqlEntity) i.next();
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Builds a PlSqlIndexType for each index type owned by username. Each constructor resolves its
     * operators through allOperatorBindings, so the OPERATOR list must already be collected, or
     * putSignature throws.
     */
    private void collectIndexTypes() throws SQLException {
        ArrayList indexTypeList = new ArrayList();
        String sql = "select indextype_name, implementation_name, partitioning from all_indextypes where owner = upper(?)";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        try {
            pstmt.setString(1, username);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing " + sql + " using " +username + " for owner...");
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                String indexTypeName = rs.getString("indextype_name");
                String implementationName = rs.getString("implementation_name");
                String partitioning = rs.getString("partitioning");
                indexTypeList.add(new PlSqlIndexType(indexTypeName, implementationName, partitioning));
            }
            // Stored under INDEXTYPE, a key the entityTypes loops do not cover; prepareUpgrade,
            // executeUpgrades and executeDropPlansForIdxTypes read it by this key.
            plSqlEntities.put("INDEXTYPE", indexTypeList);
        } finally {
            pstmt.close();
        }
    }

    /**
     * Adds a new plSqlEntity only to the newPlSqlEntities array list.
     * This method is to be called by other classes to create a new 
     * plSqlEntity for the upgrade plan. 
     * @param plSqlEntity Entity that needs to be created.
     */
    public void add(PlSqlEntity plSqlEntity) {
        // The prepareCreatePlan implementations call this on their target schema. A new-version
        // entity therefore ends up in the current schema's list and is run by
        // executeCreatePlansForNewEntities.
        newPlSqlEntities.add(plSqlEntity);
    }

    /**
     * Initiates schema upgrade.
     * @param newVersion Schema of the new JChem Cartridge version.
     * @throws Exception
     */
    public void upgrade(Schema newVersion) throws Exception {
        /*
         * First, we should create upgrade plans (describing necessary changes)
         * for each entities both in the old and in the new version.
         */
        prepareUpgrade(newVersion);

        /*
         * Then the drop binding steps of the index types are executed
         * before any other upgrade step.
         */
        executeDropPlansForIdxTypes();

        /*
         * Next, the plans of the entities to be created (or recreated)
         * are executed.
         */
        executeCreatePlansForNewEntities(newVersion);
 
        /*
         * Then the changes in the properties might be executed.
         */
        executeUpgrades(newVersion);
    }

    /**
     * Builds plans for the types in entityTypes order, then for INDEXTYPE. This phase only queues
     * steps, so an exception here, such as ManualUpgradeNeededException from an operator, stops
     * upgrade before any statement of the plan is executed.
     */
    private void prepareUpgrade(Schema newVersion) throws SQLException {
        // sequences don't need any preparation.
        
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Preparing upgrade of JChem Cartridge in " + username.toUpperCase() + 
                        " based on " + newVersion.username.toUpperCase() + "...");
        }
        for (int i = 0; i < entityTypes.length; i++) {
            String entityTypeName = entityTypes[i];
            prepareEntityTypeUpgrade(newVersion, entityTypeName);
        }
        prepareEntityTypeUpgrade(newVersion, "INDEXTYPE");
    }

    /**
     * Matches entities by exact name. A new-version entity with no current match gets a create
     * plan aimed at this schema. A matched current entity gets an upgrade plan built from the new
     * version. A current entity still INITIAL after the first loop has no match and gets a drop
     * plan. Both schemas must have been built, since the lists are read from their maps.
     */
    private void prepareEntityTypeUpgrade(Schema newVersion, String entityTypeName) throws SQLException {
        ArrayList newEntities = (ArrayList) newVersion.plSqlEntities.get(entityTypeName);
        ArrayList currentEntities = (ArrayList) this.plSqlEntities.get(entityTypeName);
        for (Iterator i = newEntities.iterator(); i.hasNext();) {
            PlSqlEntity np = (PlSqlEntity) i.next();
            PlSqlEntity cp = getEntity(currentEntities, np.name);
            if (cp == null) {
                // Steps of the new entity target this schema, and prepareCreatePlan also registers
                // the entity in this schema's newPlSqlEntities.
                np.prepareCreatePlan(this); // new version
                np.status = ENTITY_STATUS_PLAN_PREPARED;
            } else {
                // This may change np: the operator and index type plans remove shared bindings
                // from np's lists, leaving only the ones to add.
                cp.prepareUpgradePlan(np);
                cp.status = ENTITY_STATUS_PLAN_PREPARED;
            }
        }
        // Example: current A, B and new B, C; B was matched above, so only A is still INITIAL and
        // gets its drop statement.
        for (Iterator i = currentEntities.iterator(); i.hasNext();) {
            PlSqlEntity cp = (PlSqlEntity) i.next();
            if (cp.status == ENTITY_STATUS_INITIAL) {
                cp.prepareDropPlan();
                cp.status = ENTITY_STATUS_PLAN_PREPARED;
            }
        }
    }  

    /**
     * Runs create plans in the order the entities were added. An entity listed more than once, or
     * already run as a dependency, is skipped by implementPlan because its status is
     * PLAN_IMPLEMENTED.
     */
    private void executeCreatePlansForNewEntities(Schema newVersion) throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Creating new entities in " + username + "...");
        }
        for (Iterator iterator = newPlSqlEntities.iterator(); iterator.hasNext();) {
            PlSqlEntity entity = (PlSqlEntity) iterator.next();
            upgradeEntity(entity);
        }
    }

    /**
     * Runs the saved drop-binding step of every current index type before any create or alter
     * step, including the operator binding drops queued in the operator plans. Index types without
     * such a step do nothing here.
     */
    private void executeDropPlansForIdxTypes() throws Exception {
        ArrayList idxTypeList = (ArrayList)plSqlEntities.get("INDEXTYPE");
        for (Iterator iterator = idxTypeList.iterator(); iterator.hasNext();) {
            PlSqlIndexType idxType = (PlSqlIndexType)iterator.next();
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Executing DROP plans for " + idxType.name.toUpperCase() + "...");
            }
            idxType.performDropBindingsStep();
        }
    }

    /**
     * Sequences come first, then this schema's entities in type order, with index types last.
     * Entities already implemented during the create phase or through dependency resolution only
     * log.
     */
    private void executeUpgrades(Schema newVersion) throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Upgrading JChem Cartridge in " + username.toUpperCase() + "...");
        }

        upgradeSequences(newVersion);
        for (int i = 0; i < entityTypes.length; i++) {
            String entityTypeName = entityTypes[i];
            upgradeEntityType(entityTypeName);
        }
        upgradeEntityType("INDEXTYPE");
    }

    /**
     * Creates each sequence of the new version that is missing here. remove both tests membership
     * and consumes the current list, so afterwards sequences holds only names absent from the new
     * version, and these are left in the database. Example: current S1, S2 and new S2, S3 create
     * S3 and leave S1 in the list.
     */
    private void upgradeSequences(Schema newVersion) throws SQLException {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Upgrading sequences...");
        }
        for (Iterator iterator = newVersion.sequences.iterator(); iterator.hasNext();) {
            String newSequence = (String) iterator.next();
            if (!sequences.remove(newSequence)) {
                executeSql("create sequence " + newSequence);
            }
        }
    }

    /**
     * Runs the plans of this schema's entities of one type, including drop plans and plans whose
     * steps were cleared.
     */
    private void upgradeEntityType(String entityTypeName) throws Exception {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Upgrading " + entityTypeName.toUpperCase()  + "s...");
        }
        ArrayList currentEntities = (ArrayList) plSqlEntities.get(entityTypeName);
        for (Iterator iterator = currentEntities.iterator(); iterator.hasNext();) {
            PlSqlEntity entity = (PlSqlEntity) iterator.next();
            upgradeEntity(entity);
        }
    }

    private void upgradeEntity(PlSqlEntity entity) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Processing " + entity.name + "...");
        }
        /*
         * If the plan fails because of an undeclared identifier or component,
         * the entity declaring it is processed first and the plan is retried.
         */
        for (;;) {
            // performUpgradeSteps starts from the first step on every retry, so steps that
            // succeeded before the failure run again.
            try {
                entity.implementPlan();
                break;
            } catch (UndeclaredIdentifierException e) {
                PlSqlEntity dep = findUndeclaredEntity(e);
                // A dependency that is the entity itself, or one already implemented, cannot
                // remove the error, so the error is rethrown rather than retried. Example: package
                // P fails with PLS-00201 naming Q, and Q waits unimplemented in newPlSqlEntities;
                // Q is processed, then P is retried.
                if (dep == entity || dep.status == ENTITY_STATUS_PLAN_IMPLEMENTED) {
                    throw e;
                }
                // The dependency is processed fully, with its own dependency resolution, before
                // the loop retries this entity.
                upgradeEntity(dep);
            } catch (UndeclaredComponentException e1) {
                // Components are found by a text search in packages, not by name.
                PlSqlEntity dep = findUndeclaredComponent(e1);
                if (dep == entity || dep.status == ENTITY_STATUS_PLAN_IMPLEMENTED) {
                    throw e1;
                }
                upgradeEntity(dep);
            }
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.info(entity.name + " successfully processed.");
        }
    }

    /**
     * Searches only newPlSqlEntities, comparing names without case. When nothing matches, the
     * SQLException leaves the retry loop in upgradeEntity.
     */
    private PlSqlEntity findUndeclaredEntity(UndeclaredIdentifierException e) throws SQLException {
        String identifier = e.identifier;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Trying to create new PL/SQL entity '" + identifier +  "' for " + e.plSqlEntity.name);
        }
        for (Iterator iterator = newPlSqlEntities.iterator(); iterator.hasNext();) {
            PlSqlEntity entity = (PlSqlEntity)iterator.next();
            if (entity.name.equalsIgnoreCase(identifier)) {
                return entity;
            }
        }
        throw new SQLException("No PL/SQL entity '" + identifier + "' is waiting to be created");
    }

    /**
     * Turns a miss in findComponentInPackages into an SQLException, which propagates out of
     * upgradeEntity.
     */
    private PlSqlEntity findUndeclaredComponent(UndeclaredComponentException e1) throws SQLException {
        String component = e1.identifier;
        PlSqlEntity theEntity = findComponentInPackages(component);
        if (theEntity == null) {
            throw new SQLException("No PL/SQL entity with pending upgrade plan found to contain '" + component + "'");
        }
        return theEntity;
    }

    /**
     * Packages waiting in newPlSqlEntities are searched first, then every current package; the
     * first whose text contains the component wins. A current package that is already implemented
     * is then rejected by the status check in upgradeEntity.
     */
    private PlSqlEntity findComponentInPackages(String component) {
        for (Iterator iterator = newPlSqlEntities.iterator(); iterator.hasNext();) {
            PlSqlEntity entity = (PlSqlEntity)iterator.next();
            if (entity.entityTypeName.equals("PACKAGE") && containsComponent(entity, component, false)) {
                return entity;
            }
        }
        ArrayList existingPackages = (ArrayList)plSqlEntities.get("PACKAGE");
        for (Iterator iterator = existingPackages.iterator(); iterator.hasNext();) {
            PlSqlEntity entity = (PlSqlEntity)iterator.next();
            if (containsComponent(entity, component, false)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring test on the specification, then on the body when there is one. A
     * component that is part of a longer word also matches: FOO is found in text containing
     * FOOBAR.
     */
    private boolean containsComponent(PlSqlEntity entity, String component, boolean checkBody) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Checking entity " + entity.name + " for component " + component + "...");
        }
        boolean retval = false;
        retval = entity.source.toLowerCase().indexOf(component.toLowerCase()) != -1;
        if (!retval) {
            retval = entity.hasBody() && entity.body.toLowerCase().indexOf(component.toLowerCase()) != -1;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Component " + component + (retval?"":" NOT") + " found in entity " + entity.name);
        }
        return retval;
    }
    
    /**
     * Gathers a list of visible JChemIndexes.
     * 
     * @throws Exception
     */
    public void collectJcIndexes() throws Exception {
        connect();
        // Cleared first, so each call replaces the result rather than extending it.
        visibleJcIndexes.clear();
        String viewName = "all_indexes";
        // dba_indexes covers indexes of every owner, while all_indexes covers only those the
        // connected user can access.
        if (isDba) {
            viewName = "dba_indexes";
        }
        // Only indexes of the index type JC_IDXTYPE owned by cartOwnerName are listed. The owner
        // is upper-cased in Java because the SQL applies no upper() to this bind variable.
        String sql = "select owner, index_name from " + viewName + " where ityp_owner = ? and ityp_name = 'JC_IDXTYPE'";
        PreparedStatement stmt = conn.prepareStatement(sql);
        try {
            stmt.setString(1, cartOwnerName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String idxOwner = rs.getString("owner");
                String idxName = rs.getString("index_name");
                visibleJcIndexes.add(JCartIndexDescriptor.get(idxOwner, idxName, null));
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the field itself, so a later collectJcIndexes clears and refills the list the caller
     * already holds.
     */
    public List getJcIndexes() {
        return visibleJcIndexes;
    }
   
    /**
     * Executes sql statement.
     * @param sql SQL statement.
     * @throws SQLException
     */
    public void executeSql(String sql) throws SQLException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(getUsername() + ": " + sql);
        }
        // Connecting here lets executeSql work before buildFromDatabase has been called.
        connect();
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("After connect: " + conn.getMetaData().getUserName());
        }
        DBSession session = new ClientSideSession(conn);
        DbContext.setSession(session);
        // Concatenating 'create or replace ' with a null source gives exactly this text, so such a
        // statement is rejected with IllegalArgumentException before it reaches the database.
        if (sql.equalsIgnoreCase("create or replace null")) {
            throw new IllegalArgumentException(sql);
        }
        // In dry-run mode nothing is executed. The statement goes to standard output only when
        // FINE is off, since at FINE it was already logged above. PlSqlEntity.executeSql still
        // goes on to check compile errors after this returns.
        if (JccInstallConfig.dryrun) {
            if (!logger.isLoggable(Level.FINE)){   
                System.out.println(sql);
            }
            return;
        }
        // A plain Statement is used because the text is a complete DDL statement or call with
        // nothing to bind.
        Statement stmt = conn.createStatement();
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    /**
     * Null before connect and after disconnect.
     */
    public Connection getConnection() {
        return conn;
    }
        
    /**
     * Sends this instance's password to jchem_core_pkg.use_password inside a SQL string literal.
     * Example: a'b is written as 'a''b'. A null password is concatenated as the text null between
     * the quotes.
     */
    public void setPasswordForJcc() throws SQLException {
        // single quotes are doubled to keep the password a valid SQL string literal
        String pwd = getPassword();
        executeSql("call jchem_core_pkg.use_password('" + (pwd == null ? null : pwd.replace("'", "''")) + "')");
    }

    /**
     * Order matters: disconnect clears conn so that connect opens a new connection, and the
     * password is then passed again through that connection.
     */
    public void reconnect() throws SQLException {
        disconnect();
        connect();
        setPasswordForJcc();
    }

/////////////////////////////////////////////////////////////////////////
// inner classes
/////////////////////////////////////////////////////////////////////////

    /**
     * Base exception class representing errors during the upgrade of
     * PL/SQL entities.
     */
    public static class EntityUpgradeException extends SQLException {
        /**
         * The entity whose compile check raised this exception; findUndeclaredEntity uses it only
         * for logging.
         */
        protected PlSqlEntity plSqlEntity;
        /**
         * Filled by the subclass constructors from the error text; stays null in this base class.
         */
        protected String identifier;
        
        public EntityUpgradeException(PlSqlEntity p_plSqlEntity, String sql, String text) {
            super("Error while upgrading " + p_plSqlEntity + " executing " + sql + ":\n" + text);
            this.plSqlEntity = p_plSqlEntity;
        }

        /**
         * Extracts the name of the missing declaration from error text.
         * Sample error text: <code>PLS-00201: identifier 'ALIGNPARAMS' must be declared</code>
         */
        protected String extractIdentifier(final String template, String text) {
            // Drops the template, which ends with the opening quote, then keeps the text up to the
            // next quote. Example: for PLS-00201: identifier 'ALIGNPARAMS' must be declared the
            // rest is ALIGNPARAMS' must be declared, the quote is at index 11, and ALIGNPARAMS is
            // returned. Text with no closing quote makes substring throw
            // StringIndexOutOfBoundsException.
            final String restText = text.substring(template.length());
            int sqPos = restText.indexOf("'");
            return restText.substring(0, sqPos);
        }
    }

    /**
     * Thrown if PL/SQL entity source refers to an
     * undeclared identifier.
     */
    public static class UndeclaredIdentifierException extends EntityUpgradeException {
        public UndeclaredIdentifierException(PlSqlEntity p_plSqlEntity, String sql, String text) {
            super(p_plSqlEntity, sql, text);
            // Set after super() because the base constructor does not parse the text.
            this.identifier = extractIdentifier(UNDECLIDENT_MSG_START, text);
        }
    }

    /*
     * Thrown if PL/SQL entity source refers to an
     * undeclared component.
     */
    public static class UndeclaredComponentException extends EntityUpgradeException {
        public UndeclaredComponentException(PlSqlEntity p_plSqlEntity, String sql, String text) {
            super(p_plSqlEntity, sql, text);
            this.identifier = extractIdentifier(UNDECLCOMPO_MSG_START, text);
        }
    }

    /**
     * Controller of PL/SQL entity error handling.
     */
    public class MyPlSqlErrorHandler implements PlSqlLoader.PlSqlErrorHandler {

        private PlSqlEntity plSqlEntity;
        private String sql;
        
        public MyPlSqlErrorHandler(PlSqlEntity plSqlEntity, String sql) {
            this.plSqlEntity = plSqlEntity;
            this.sql = sql;
        }

        /**
         * Called by PlSqlLoader.checkErrors for each error text. Only the two recognized prefixes
         * are thrown, as exceptions that upgradeEntity catches for dependency resolution; any
         * other text returns without throwing here.
         */
        public void handleErrorText(String text) throws SQLException {
            if (text.startsWith(UNDECLIDENT_MSG_START)) {
                throw new UndeclaredIdentifierException(this.plSqlEntity, sql, text);
            } else if (text.startsWith(UNDECLCOMPO_MSG_START)) {
                throw new UndeclaredComponentException(this.plSqlEntity, sql, text);
            }
        }
    }

    /**
     * Base class to represent an object (package, function, procedure, type, etc.) in the database.
     * To help upgrade; it has a state (a member called status).
     */
    abstract private class PlSqlEntity {
        /**
         * Ordered SQL steps of this entity's plan, run first to last by performUpgradeSteps.
         */
        protected ArrayList upgradeSteps = new ArrayList();
        protected String entityTypeName; // PACKAGE, PROCEDURE, FUNCTION, ...
        protected String name;      // VPO_PKG
        protected String source;    // specification or full source (if no specification exists)
        /**
         * Null when no body was queried or all_source holds none.
         */
        protected String body;      // body
        /**
         * See the ENTITY_STATUS constants; only Schema methods read and set it.
         */
        protected int status = ENTITY_STATUS_INITIAL;
        
        /**
         * An upgrade step consists of a number of SQL statements to upgrade
         * a database entity (like a table, a package or a type) and an
         * optional precondition that should be checked before the execution
         * of the upgrade statements.
         */
        protected class UpgradeStep {
            /**
             * Schema whose connection runs sql; create plans of new-version entities point this at
             * the current schema.
             */
            private Schema targetSchema;
            private String sql;
            private Callable precond;
            /**
             * Set after a successful run. Running a step again logs at FINE and executes it again.
             */
            private boolean done;

            /**
             * Creates an instance that can be called to perform the upgrade step. 
             * A precondition may be specified.
             * @param targetSchema Schema to be updated
             * @param sql SQL statements to implement the upgrade.
             * @param precond an optional precondition
             */
            public UpgradeStep(Schema targetSchema, String sql, Callable precond) {
                this.targetSchema = targetSchema;
                this.sql = sql;
                this.precond = precond;
            }

            public UpgradeStep(Schema targetSchema, String sql) {
                this(targetSchema, sql, null);
            }

            /**
             * Performs the update steps by first checking the precondition (if specified)
             * and then executing the statement(s).
             */
            public void perform() throws Exception {
                if (done && logger.isLoggable(Level.FINE)) {
                    logger.fine(this + " already done");
                }
                // The value returned by call is not used; only an exception thrown by it prevents
                // the SQL from running.
                if (precond != null) {
                    precond.call();
                }
                // Goes through PlSqlEntity.executeSql, so this entity's compile errors are checked
                // after each statement.
                executeSql(targetSchema, sql);
                done = true;
            }

            public String toString() {
                return sql;
            }
        }

        /**
         * Passes cannotHaveBody as false, so the body is queried as well.
         */
        public PlSqlEntity(String entityTypeName, String name) throws SQLException {
            this(entityTypeName, name, false);
        }
        
        /**
         * Both queries use the enclosing schema's conn and username, so a new-version entity reads
         * from the new-version schema. That schema must be connected before construction.
         */
        public PlSqlEntity(String entityTypeName, String name, boolean cannotHaveBody) throws SQLException {
            this.entityTypeName = entityTypeName;
            this.name = name;
            this.source = getSource(entityTypeName);
            if (!cannotHaveBody) {
                this.body = getSource(entityTypeName + " BODY");
            }
        }

        /**
         * Returns the source of all_source view of the specified entity type.
         * If all_source doesn't have anything about that entity type, null
         * is returned.
         * @param typeType Entity type such as PROCEDURE or TYPE BODY.
         * @return the source of all_source or null 
         */
        protected String getSource(String typeType) throws SQLException {
            // Concatenates the text of every all_source row for this owner, name and type in line
            // order. An empty result gives null, so callers test source and body for null rather
            // than for empty text.
            StringBuffer buffer = new StringBuffer();
            String sql = "select text from all_source where owner = upper(?) and name = upper(?) and type = upper(?) order by line";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                int paramIdx = 1;
                pstmt.setString(paramIdx++, username);
                pstmt.setString(paramIdx++, name);
                pstmt.setString(paramIdx++, typeType);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    buffer.append(rs.getString(1));
                }
            } finally {
                pstmt.close();
            }
            if (buffer.length() == 0) {
            	if (logger.isLoggable(Level.FINE)) {
                    logger.fine(username + " could not find definition for " + typeType + ": " + 
                	        	username + "." + name + ". Skipping...");
                }    
                return null;
            }
            return buffer.toString();
        }

        public String insertSchemaQualif(String text, boolean body) {
            StringBuffer buffer = new StringBuffer();
            return buffer.toString();
        }

        /**
         * Must add 1+ upgrade steps to create this entity in the database
         * as its new version requires. These steps must create this instance's
         * state as specified in its <code>source</code> and <code>body</code>
         * members.
         * @param targetSchema Schema to be updated
         */
        public void prepareCreatePlan(Schema targetSchema) throws SQLException {
            // Stored source begins with the object kind and name, so prefixing it with 'create or
            // replace ' forms the DDL statement.
            if (source == null) {
                throw new RuntimeException("No source for " + name + " of PL/SQL type " + entityTypeName + " (" + getClass().getName() + ")");
            }
            createUpgradeStep(targetSchema, "create or replace " + source);
            // The specification step is queued first, so it runs before the body step.
            if (hasBody()) {
                createUpgradeStep(targetSchema, "create or replace " + body);
            }
            // Registered with the target schema so executeCreatePlansForNewEntities runs it.
            targetSchema.add(this);
        }

        /**
         * Must add 1+ upgrade steps to upgrade this entity in the database to
         * the new version. This should be implemented as efficiently as possible
         * (if there is no change, there is no 'alter type' command... etc.).
         * Use the <code>createUpgradeStep()</code> method to tell what must
         * be executed and include preconditions in upgrade step where (wherever fit). 
         */
        public abstract void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException;

        /**
         * Adds as many upgrade steps as necessary to drop this object form the database.
         */
        public void prepareDropPlan() throws SQLException {
            // Drop steps always target the enclosing schema. Example: a function F gives drop
            // FUNCTION F.
            createUpgradeStep("drop " + entityTypeName + " " + name);
        }

        /**
         * A null body and an empty body both count as no body.
         */
        public boolean hasBody() {
            return body != null && body.length() > 0;
        }

        /**
         * Executes the statement, then asks PlSqlLoader to inspect errors recorded for this
         * entity's type and name under the target schema's user. The handler may throw
         * UndeclaredIdentifierException or UndeclaredComponentException from here.
         */
        protected void executeSql(Schema targetSchema, String sql) throws SQLException {
            targetSchema.executeSql(sql);
            checkErrors(targetSchema, sql);
        }
        
        private void checkErrors(Schema targetSchema, String sql) throws SQLException {
            PlSqlLoader.checkErrors(targetSchema.conn, targetSchema.username, entityTypeName, name, new MyPlSqlErrorHandler(this, sql));
        }

        /**
         * Implements the upgrade plan.
         */
        public void implementPlan() throws Exception {
            // INITIAL means no plan was prepared and is an error. PLAN_IMPLEMENTED turns repeated
            // calls into a log line only, which upgradeEntity and both execution phases rely on.
            switch (status) {
                case ENTITY_STATUS_INITIAL:
                    throw new IllegalStateException("Entity " + name + " is in initial state.");
                case ENTITY_STATUS_PLAN_PREPARED:
                    performUpgradeSteps();
                    break;
                case ENTITY_STATUS_PLAN_IMPLEMENTED:
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("Upgrade plan for " + name + " already successfully implemented.");
                    }
                    break;
                default:
                    throw new IllegalStateException("Uknown status: " + status);
            }
        }

        /**
         * Status changes only after every step succeeds. If a step throws, status stays
         * PLAN_PREPARED and the next call starts again at the first step.
         */
        private void performUpgradeSteps() throws Exception {
            for (Iterator iterator = upgradeSteps.iterator(); iterator.hasNext();) {
                UpgradeStep step = (UpgradeStep) iterator.next();
                step.perform();
            }
            status = ENTITY_STATUS_PLAN_IMPLEMENTED;
        }

        /**
         * Adds the specified to be performed SQL statement(s).
         * @param sql SQL statement(s) to be performed.
         */
        protected void createUpgradeStep(String sql) {
            // The default target is the enclosing schema.
            createUpgradeStep(Schema.this, sql); 
        }

        protected void createUpgradeStep(Schema targetSchema, String sql) {
            createUpgradeStep(targetSchema, sql, null); 
        }

        /**
         * Adds the specified to be performed SQL statement(s) with a precondition
         * that must be true for it to be performed.
         * @param sql SQL statement(s) to be performed.
         * @param precond a precondition that must be true for the <code>sql</code> to be performed.
         */
        protected void createUpgradeStep(Schema targetSchema, String sql, Callable precond) {
            upgradeSteps.add(new UpgradeStep(targetSchema, sql, precond));
        }
    }

    /**
     * Class to represent packages, procedures and functions.
     */
    private class PlSqlProgram extends PlSqlEntity {
        
        public PlSqlProgram(String entityTypeName, String name, boolean cannotHaveBody) throws SQLException {
            super(entityTypeName, name, cannotHaveBody);
        }

        /**
         * Takes over the new source and body, then recreates itself in this schema with create or
         * replace. A program present in both versions is therefore always rewritten, changed or
         * not, and is added to newPlSqlEntities, so it runs in the create phase.
         */
        public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
            source = newVersion.source;
            body = newVersion.body;
            prepareCreatePlan(Schema.this);
        }
    }

    /**
     * Class to represent an object type in an Oracle database.
     */
    private class PlSqlObjectType extends PlSqlEntity {
        /**
         * Entries are 'name type' strings from getAttributes, compared as whole strings with the
         * new version's.
         */
        private ArrayList attributes;
        /**
         * Entries are FUNCTION ... RETURN NUMBER strings from getMethodDeclarations.
         */
        private ArrayList functionDeclarations;
        
        public PlSqlObjectType(String name) throws SQLException {
            super("TYPE", name);
            // These queries run after the superclass constructor has already read source and body.
            this.attributes = getAttributes();
            this.functionDeclarations = getMethodDeclarations();
        }
    
        /**
         * Returns a list with the list of attribute declarations of the database type
         * represented by the specified instance. Each element will be a string like
         * "attribute_name attribute_type_name", with the type name prefixed by "SYS."
         * for types owned by SYS.
         */
        private ArrayList getAttributes() throws SQLException {
            ArrayList def = new ArrayList();
            String sql = "select attr_name, attr_type_owner, attr_type_name from all_type_attrs where owner = upper(?) and type_name = upper(?) order by attr_no";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                int paramIdx = 1;
                pstmt.setString(paramIdx++, username);
                pstmt.setString(paramIdx++, name);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(rs.getString("attr_name")).append(" ");
                    String attribTypeOwner = rs.getString("attr_type_owner");
                    // Only SYS-owned types get an owner prefix; types of any other owner, the
                    // schema's own included, are written unqualified. Example: attribute X of a
                    // SYS type T becomes X SYS.T.
                    if (attribTypeOwner != null && attribTypeOwner.equals("SYS")) {
                        buffer.append(attribTypeOwner).append(".");
                    }
                    buffer.append(rs.getString("attr_type_name"));
                    def.add(buffer.toString());
                }
            } finally {
                pstmt.close();
            }
            return def;
        }

        /**
         * Returns a list with strings specifying all the methods of this object type.
         * Every method will be specified using a string like this:
         * "<code>FUNCTION method_name(param_name1 param_type_name1, param_name2 param_type_name2) RETURN NUMBER</code>".
         */
        private ArrayList getMethodDeclarations() throws SQLException {
            // Every method is written as a FUNCTION returning NUMBER whatever its real kind or
            // return type, so entries differ only by name and parameters.
            ArrayList def = new ArrayList();
            String paramSql = "select distinct param_name, param_no, param_mode, param_type_owner," + 
                              " param_type_name from all_method_params " + 
                              " where owner = upper(?) and type_name = upper(?)" +
                              " and method_name = upper(?) and method_no = ?" + 
                              " order by param_no";
            // The parameter statement is prepared once and reused for each method row. The nested
            // finally blocks close the method statement first, then the parameter statement.
            PreparedStatement paramPstmt = conn.prepareStatement(paramSql);
            try {
                String methodSql = "select method_name, method_no from all_type_methods where owner = upper(?) and type_name = upper(?) order by method_name, method_no";
                PreparedStatement methodPstmt = conn.prepareStatement(methodSql);
                try {
                    int paramIdx = 1;
                    methodPstmt.setString(paramIdx++, username);
                    methodPstmt.setString(paramIdx++, name);
                    ResultSet rs = methodPstmt.executeQuery();
                    while (rs.next()) {
                        String methodName = rs.getString(1); 
                        // method_no tells apart overloads of one name and selects their parameters
                        // in the query.
                        int methodNo = rs.getInt(2);
                        String methodParams = getMethodParams(paramPstmt, methodName, methodNo);
                        def.add("FUNCTION " + methodName + "(" + methodParams + ") RETURN NUMBER");
                    }
                } finally {
                    methodPstmt.close();
                }
            } finally {
                paramPstmt.close();
            }
            return def;
        }

        /**
         * Rebinds all four parameters on each call. Example: rows (A, IN, null, NUMBER) and (B,
         * OUT, SYS, T) give A IN NUMBER, B OUT SYS.T.
         */
        private String getMethodParams(PreparedStatement paramPstmt, String methodName, int methodNo) throws SQLException {
            StringBuffer buffer = new StringBuffer();
            int paramIdx = 1;
            paramPstmt.setString(paramIdx++, username);
            paramPstmt.setString(paramIdx++, name);
            paramPstmt.setString(paramIdx++, methodName);
            paramPstmt.setInt(paramIdx++, methodNo);
            ResultSet rs = paramPstmt.executeQuery();
            while (rs.next()) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(rs.getString("param_name")).append(" ");
                String paramMod = rs.getString("param_mode");
                if (paramMod != null) {
                    buffer.append(paramMod).append(" ");
                }
                String paramTypeOwner = rs.getString("param_type_owner");
                if (paramTypeOwner != null && paramTypeOwner.equals("SYS")) {
                    buffer.append(paramTypeOwner).append(".");
                }
                buffer.append(rs.getString("param_type_name"));
            }
            return buffer.toString();
        }
    
        /**
         * Adds as many upgrade steps as necessary to alter this type in the
         * database to the new type version specified with the <code>newVersion</code>
         * argument.
         */
        public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
            // Attributes and methods are compared separately, and each comparison gives at most
            // one alter type step. When the new version has a body, a step recreating it is always
            // queued after those.
            PlSqlObjectType newObjectType = (PlSqlObjectType)newVersion;
            upgradeAttribOrFuncDeclarations(attributes, newObjectType.attributes, true);
            upgradeAttribOrFuncDeclarations(functionDeclarations, newObjectType.functionDeclarations, false);
            if (newObjectType.hasBody()) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Creating upgrade step for the body of " + name + "...");
                }
                createUpgradeStep("create or replace " + newObjectType.body);
            }
        }

        /**
         * Set difference by exact string: entries only in the current list are dropped, entries
         * only in the new list are added. Example: current A NUMBER, B NUMBER against new A
         * NUMBER, B VARCHAR2 drops B NUMBER and adds B VARCHAR2. When there is no difference, no
         * step is created.
         */
        private void upgradeAttribOrFuncDeclarations(ArrayList currentDeclarations, ArrayList newDeclarations, boolean attributes) throws SQLException {
            ArrayList toAdd = new ArrayList();
            ArrayList toDrop = new ArrayList();
            String def;

            for (Iterator iter = currentDeclarations.iterator(); iter.hasNext();) {
                def = (String) iter.next();
                if (!newDeclarations.contains(def)) {
                    toDrop.add(def);
                }
            }

            for (Iterator iter = newDeclarations.iterator(); iter.hasNext();) {
                def = (String) iter.next();
                if (!currentDeclarations.contains(def)) {
                    toAdd.add(def);
                }
            }

            if ((toAdd.size() == 0) && (toDrop.size() == 0)) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Old and new " + name + " definitions are identical");
                }
                return;
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.info(
                        name + ": " +
                        currentDeclarations.size() + " " + (attributes ? "attributes" : "methods") +
                        " in the old JChem Cartridge version, " + newDeclarations.size() + " " +
                        (attributes ? "attributes" : "methods") + " in the new JChem Cartridge version ; " +
                        toAdd.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to add, " +
                        toDrop.size() + " " + (attributes ? "attribute(s)" : "method(s)") + " to drop");
            }
            addDropTypeComponentDefs(toAdd, toDrop, attributes);
        }

        /**
         * Builds one alter type statement on username.name with every drop before every add, all
         * separated by commas. start carries across both loops, so the first clause gets no comma
         * whichever loop it comes from.
         */
        private void addDropTypeComponentDefs(ArrayList toAdd, ArrayList toDrop, boolean attrib) throws SQLException {
            boolean start = true;
            StringBuffer buffer = new StringBuffer("alter type ");
            buffer.append(username).append(".").append(name).append(" ");
            String typeComponentDef;
            for (Iterator iter = toDrop.iterator(); iter.hasNext();) {
                if (start) {
                    start = false; 
                } else {
                    buffer.append(", ");
                }
                typeComponentDef = (String) iter.next();
                buffer.append("drop ");
                if (attrib) {
                    buffer.append("attribute ");
                } else {
                    // Methods need a member or static keyword, chosen by membershipModifier.
                    buffer.append(membershipModifier(typeComponentDef));
                }
                buffer.append(" ").append(typeComponentDef);
            }
            for (Iterator iter = toAdd.iterator(); iter.hasNext();) {
                if (start) {
                    start = false;
                } else {
                    buffer.append(", ");
                }
                typeComponentDef = (String) iter.next();
                buffer.append("add ");
                if (attrib) {
                    buffer.append("attribute ");
                } else {
                    buffer.append(membershipModifier(typeComponentDef));
                }
                buffer.append(" ").append(typeComponentDef);
            }
            createUpgradeStep(buffer.toString());
        }

        /**
         * A declaration containing one of the three listed names anywhere in its text is a member
         * method; all others are treated as static.
         */
        private String membershipModifier(String methodDef) {
            String[] memberFunctions = { "ODCIINDEXFETCH", "ODCIINDEXCLOSE", "ODCISTATS" };
            for (int i = 0; i < memberFunctions.length; i++) {
                String f = memberFunctions[i];
                if (methodDef.indexOf(f) > -1) {
                    return "member";
                }
            }
            return "static";
        }
    }

    /**
     * Represents a binding of an operator. An instance of this class can be used
     * in a <code>CREATE OPERATOR</code> statement or in an <code>ALTER OPERATOR</code>
     * statement.
     */
    private class PlSqlOperatorBinding {

        public String operatorName;
        public ArrayList argumentTypes = new ArrayList();
        /**
         * Position in all_opbindings for this operator. It is not part of equals, so bindings with
         * the same signature match across schemas even when their numbers differ.
         */
        public int bindingNo;

        public String functionName;   // myProcedure
        public String returnType;     // number
        /**
         * Null unless the binding has the WITH INDEX CONTEXT property.
         */
        public String contextClause;

        /**
         * The constructor runs the all_opbindings query at once; argumentTypes is filled
         * afterwards by collectOpBindings.
         */
        public PlSqlOperatorBinding(int bindingNo, String operatorName) throws SQLException {
            this.operatorName = operatorName;
            this.bindingNo = bindingNo;
            init(operatorName);
        } 

        public void init(String operatorName) throws SQLException {
            String sql = 
                "select function_name, return_schema, return_type, implementation_type, property" +
                " from all_opbindings where owner = upper(?) and operator_name = upper(?)" +
                " and binding# = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                pstmt.setString(1, username);
                pstmt.setString(2, operatorName);
                pstmt.setInt(3, bindingNo);
                ResultSet rs = pstmt.executeQuery();
                // Exactly one row is required per operator and binding number; none raises
                // RuntimeException here, and a second row raises it below.
                if (!rs.next()) {
                    throw new RuntimeException("No bindings returned for operator=" + operatorName);
                }
                String retSchema = rs.getString("return_schema");
                // A null return schema is accepted; any schema other than username is rejected.
                if (retSchema != null && !retSchema.equalsIgnoreCase(username)) {
                    throw new RuntimeException("Return schema for operator " + operatorName + " is different from schema " + username);
                }
                this.functionName = rs.getString("function_name");
                this.returnType = rs.getString("return_type");
                String implementationType = rs.getString("implementation_type");
                String property = rs.getString("property");
                if (property != null) {
                    if (!property.equals("WITH INDEX CONTEXT")) {
                        throw new IllegalArgumentException("Unexpected operator binding property for " + username + "." + operatorName + ": " + property);
                    }
                    // Example: implementation type IMPL gives with index context, scan context
                    // IMPL.
                    this.contextClause = "with index context, scan context " + implementationType;
                }
                if (rs.next()) {
                    throw new RuntimeException("Too many bindings returned for operator=" + operatorName);
                }
            } finally {
                pstmt.close();
            }
        }

        /**
         * Joins argument types with a comma and no space: VARCHAR2 and NUMBER give
         * VARCHAR2,NUMBER. No arguments give an empty string.
         */
        protected String argListString() {
            StringBuffer argTypeBuffer = new StringBuffer();
            for (Iterator iterator = argumentTypes.iterator(); iterator.hasNext();) {
                String type = (String) iterator.next();
                if (argTypeBuffer.length() > 0) {
                    argTypeBuffer.append(',');
                }
                argTypeBuffer.append(type);
            }
            return argTypeBuffer.toString();
        }

        /*
         * Returns the clause that adds this binding in an
         * <code>ALTER OPERATOR</code> statement.
         */
        public String toAddString() {
            return "add binding " + toString();
        }

        /*
         * Returns the clause that drops this binding in an
         * <code>ALTER OPERATOR</code> statement.
         */
        public String toDropString() {
            // A binding to drop is identified by its argument types alone.
            return "drop binding (" + argListString() + ")";    
        }

        /**
         * Example: arguments VARCHAR2, VARCHAR2, return NUMBER and function F give
         * (VARCHAR2,VARCHAR2) return NUMBER using F. The same text serves create operator, add
         * binding and index type statements.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("(").append(argListString()).append(") return ");
            buffer.append(returnType);
            if (this.contextClause != null) {
                buffer.append(" ").append(contextClause);
            }
            if (this.functionName != null) {
                buffer.append(" using ").append(functionName);
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Returning '" + buffer + "'...");
            }
            return buffer.toString();
        }

        public String toFullString() {
            return operatorName + toString();
        }

        /**
         * Equal when operator name and full signature text match; ArrayList.remove and contains
         * rely on this to pair current and new bindings.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof PlSqlOperatorBinding)) {
                return false;
            }
            PlSqlOperatorBinding other = (PlSqlOperatorBinding)obj;
            return toFullString().equals(other.toFullString());
        }

        /**
         * Hashing the same text keeps hashCode consistent with equals.
         */
        public int hashCode() {
            return toFullString().hashCode();
        }
    }

    private class PlSqlOperator extends PlSqlEntity {
        /**
         * The same list object is stored in allOperatorBindings, so removals made on a new-version
         * operator during plan preparation also show in that schema's map.
         */
        private ArrayList bindings;
        
        public PlSqlOperator(String name) throws SQLException {
            super("OPERATOR", name);
            this.bindings = collectOpBindings();
        }

        /**
         * Rows ordered by binding# and position are grouped into one binding per run of equal
         * binding#. Example: rows (1, VARCHAR2), (1, NUMBER), (2, CLOB) give binding 1 with
         * VARCHAR2, NUMBER and binding 2 with CLOB. An operator without argument rows gets an
         * empty list.
         */
        private ArrayList collectOpBindings() throws SQLException {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Collecting bindings for " + name);
            }
            ArrayList l = new ArrayList();
            String sql = "select binding#, argument_type from all_oparguments where owner = upper(?) and operator_name = upper(?) order by binding#, position";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                int paramIdx = 1;
                pstmt.setString(paramIdx++, username);
                pstmt.setString(paramIdx++, name);
                ResultSet rs = pstmt.executeQuery();    
                PlSqlOperatorBinding currentBinding = null;
                while (rs.next()) {
                    int bindingNo = rs.getInt("binding#");
                    String argType = rs.getString("argument_type");
                    if (currentBinding == null || currentBinding.bindingNo != bindingNo) {
                        if (currentBinding != null) {
                            l.add(currentBinding);
                        }
                        // Each new binding runs its own all_opbindings query while this result set
                        // is still open.
                        currentBinding = new PlSqlOperatorBinding(bindingNo, name);
                    }
                    currentBinding.argumentTypes.add(argType);
                }
                // The last group is added after the loop, since no row follows it to trigger the
                // add.
                if (currentBinding != null) {
                    l.add(currentBinding);
                }
            } finally {
                pstmt.close();
            }
            // Registered here for PlSqlIndexType construction, which looks bindings up by operator
            // name.
            allOperatorBindings.put(name, l);
            return l;
        }

        /**
         * Adds a create statement for the represented operator (including all the 
         * bindings of the operator) to the array list of the upgrade steps. 
         * @param targetSchema Schema
         */
        public void prepareCreatePlan(Schema targetSchema) {
            // l marks the end of the header, so a comma precedes every binding but the first.
            // Example: create or replace operator U.OP binding, newline, then (VARCHAR2) return
            // NUMBER using F,(CLOB) return NUMBER using G. The operator is created under the
            // target schema's user.
            StringBuffer buffer = new StringBuffer();
            buffer.append("create or replace operator ");
            buffer.append(targetSchema.username).append(".").append(name);
            buffer.append(" binding\n");
            final int l = buffer.length();
            for (Iterator iterator = bindings.iterator(); iterator.hasNext();) {
                if (buffer.length() > l) {
                    buffer.append(",");
                }
                PlSqlOperatorBinding b = (PlSqlOperatorBinding) iterator.next();
                buffer.append(b);
            }
            createUpgradeStep(targetSchema, buffer.toString());
            targetSchema.add(this);
        }
        
        /**
         * Makes all the changes necessary to the old version of the given operator to get it
         * identical to the new operator version.
         *
         * @param newVersion new version of the given operator
         */
        public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
            PlSqlOperator newOpVersion = (PlSqlOperator) newVersion;    
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Upgrading operator " + name + ". Number of current bindings: " + bindings.size() + ", number of new bindings: " + newOpVersion.bindings.size());
            }
            int dropCount = 0;
            for (Iterator i = bindings.iterator(); i.hasNext();) {
                PlSqlOperatorBinding currentBinding = (PlSqlOperatorBinding) i.next();
                // remove both checks and consumes the new version's list: after this loop,
                // newOpVersion.bindings holds only bindings missing here, and these become add
                // steps.
                if (!newOpVersion.bindings.remove(currentBinding)) {
                    dropBinding(currentBinding);
                    dropCount++;
                }
            }
            // Example: with 3 current bindings of which 1 is missing from the new version,
            // dropCount is 1, so that drop and the adds are queued. If all 3 are missing, or there
            // are no current bindings (0 equals 0), the operator is recreated.
            if (dropCount == bindings.size()) {
                /* All current bindings have to be dropped: the operator is
                 * dropped and recreated from its new version instead.
                 */  
                newOpVersion.createUpgradeStep(Schema.this,
                        "drop operator " + username + "." + name + " force");
                // The new version's plan becomes the force drop followed by the create statement,
                // both aimed at this schema.
                newOpVersion.prepareCreatePlan(Schema.this);
                newPlSqlEntities.add(newOpVersion); 
                newOpVersion.status = ENTITY_STATUS_PLAN_PREPARED;
                // Removes the drop binding steps queued above; this entity keeps an empty plan,
                // which is marked implemented when run.
                this.upgradeSteps.clear(); // we shall not execute this one
            } else {
                // Only bindings left in the new version's list after the loop above reach here,
                // each giving one alter operator add binding step.
                for (Iterator iterator = newOpVersion.bindings.iterator(); iterator.hasNext();) {
                    PlSqlOperatorBinding newBinding = (PlSqlOperatorBinding) iterator.next();
                    String stmt =
                        "alter operator " + username + "." + name + " " + newBinding.toAddString();
                    // Below version 10 the upgrade stops with ManualUpgradeNeededException during
                    // plan preparation, before any step of the upgrade runs.
                    if (dbMajorVersion < 10) {
                        throw new ManualUpgradeNeededException(dbMajorVersion, dbMinorVersion, stmt);
                    }
                    createUpgradeStep(stmt);
                }
            }
        }

        /**
         * If the Oracle version is at least 10g, a drop binding SQL statement will be issued. Otherwise, 
         * ManualUpgradeNeededException is thrown.
         * @param currentBinding an instance of PlSqlOperatorBinding
         * @throws SQLException
         */
        private void dropBinding(PlSqlOperatorBinding currentBinding) throws SQLException {
            // Queued in this operator's own plan, which executeUpgrades runs after the index type
            // binding drops.
            String stmt =
                "alter operator " + username + "." + name + " " + currentBinding.toDropString();
            if (dbMajorVersion < 10) {
                throw new ManualUpgradeNeededException(dbMajorVersion, dbMinorVersion, stmt);
            }
            createUpgradeStep(stmt);
        } 

        /**
         * Compares names, then the binding lists element by element through
         * PlSqlOperatorBinding.equals.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof PlSqlOperator)) {
                return false;
            }
            PlSqlOperator other = (PlSqlOperator)obj;
            return other.name.equals(name) && other.bindings.equals(bindings);
        }

    }

    private class PlSqlIndexType extends PlSqlEntity {
        /**
         * Implementation type written into the using clause.
         */
        private String implementationName;
        /**
         * Holds the same binding objects as allOperatorBindings in its own list;
         * prepareUpgradePlan removes matches from the new version's list.
         */
        private ArrayList operatorBindings = new ArrayList();
        /**
         * createIn accepts only null or RANGE here.
         */
        private String partitioning;

        /**
         * Kept out of upgradeSteps so that executeDropPlansForIdxTypes can run it before all other
         * steps; null when there is nothing to drop or after it has run.
         */
        private UpgradeStep dropBindingsStep;

        public PlSqlIndexType(String name, String implementationName, String partitioning)
            throws SQLException {
            super("INDEXTYPE", name);
            this.implementationName = implementationName;
            this.partitioning = partitioning; 
            // Lists only operators from this same schema. Each row's binding number is resolved
            // against allOperatorBindings, which was filled when the OPERATOR list was collected.
            String sql =
                "select operator_name, binding# from all_indextype_operators" +
                " where owner = upper(?) and indextype_name = upper(?) and operator_schema = upper(?)";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
                int paramIdx = 1;
                pstmt.setString(paramIdx++, username);
                pstmt.setString(paramIdx++, name);
                pstmt.setString(paramIdx++, username);
                ResultSet rs = pstmt.executeQuery();    
                while (rs.next()) {
                    String operatorName = rs.getString("operator_name");
                    int bindingNo = rs.getInt("binding#");
                    putSignature(operatorName, bindingNo);
                }
            } finally {
                pstmt.close();
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Operator " + username + "." + name + " has " + operatorBindings.size() + " operator binding(s) assigned to it");
            }
        }

        /**
         * Adds the binding of the named operator that has the given number. An operator missing
         * from allOperatorBindings raises RuntimeException; a number absent from its bindings adds
         * nothing.
         */
        private void putSignature(String operatorName, int bindingNo) {
            ArrayList bindings = (ArrayList)allOperatorBindings.get(operatorName);
            if (bindings == null) {
                throw new RuntimeException("Bindings for " + operatorName + " not found amongst " + operatorBindings.size() + " bindings.");
            }
            for (Iterator iterator = bindings.iterator(); iterator.hasNext();) {
                PlSqlOperatorBinding binding = (PlSqlOperatorBinding)iterator.next();
                if (bindingNo == binding.bindingNo) {
                    operatorBindings.add(binding);
                    return;
                }
            }
        } 

        /**
         * prepareCreatePlan and create queue the same statement and differ only in the target
         * schema.
         */
        public void prepareCreatePlan(Schema targetSchema) throws SQLException {
            createIn(targetSchema);
        }

        public void create() throws SQLException {
            createIn(Schema.this);
        }

        /**
         * Lists each operator binding after its operator name, then the implementation type and,
         * for RANGE partitioning, the local partition clause. Any other partitioning value raises
         * IllegalArgumentException. The entity registers itself with the target schema.
         */
        private void createIn(Schema targetSchema) throws SQLException {
            StringBuffer sqlBuffer = new StringBuffer();
            sqlBuffer.append("create or replace indextype ");
            sqlBuffer.append(targetSchema.username).append(".").append(name);
            sqlBuffer.append(" for ");
            boolean startSigList = true;
            for (Iterator iter = operatorBindings.iterator(); iter.hasNext();) {
                PlSqlOperatorBinding signature = (PlSqlOperatorBinding) iter.next();
                if (startSigList) {
                    startSigList = false;
                } else {
                    sqlBuffer.append(",");
                }
                sqlBuffer.append("\n").append(signature.operatorName);
                sqlBuffer.append("(").append(signature).append(")");
            }
            sqlBuffer.append("using ").append(implementationName).append("\n");
            if (this.partitioning != null) {
                if (this.partitioning.equals("RANGE")) {
                    sqlBuffer.append("with local range partition");
                } else {
                    throw new IllegalArgumentException("Unexpected partitioning scheme: " + this.partitioning);
                }
            }     
            createUpgradeStep(targetSchema, sqlBuffer.toString());
            targetSchema.add(this);
        } 

        /**
         * Adds upgrade steps needed for the upgrade of all the operator bindings of this index type to the
         * upgrade plan.
         * 
         * @param newVersion new version of the index type
         */
        public void prepareUpgradePlan(PlSqlEntity newVersion) throws SQLException {
            // Bindings found in both versions are removed from the new version's list. Bindings
            // found only here go to dropList, and whatever remains in the new list goes to
            // addList. Example: current OP(A), OP(B) and new OP(B), OP(C) drop OP(A) and add
            // OP(C).
            ArrayList dropList = new ArrayList();
            ArrayList addList = new ArrayList();
            PlSqlOperatorBinding currentBinding;
            PlSqlIndexType newIdxTypVersion = (PlSqlIndexType) newVersion;
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Upgrading index type " + name +
                              ". Number of current operator signatures: " + operatorBindings.size() +
                              ", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
            }
            for (Iterator iterator = this.operatorBindings.iterator(); iterator.hasNext();) {
                currentBinding = (PlSqlOperatorBinding) iterator.next();
                if (!newIdxTypVersion.operatorBindings.remove(currentBinding)) {
                    dropList.add(currentBinding);
                } else {
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest(currentBinding + " needs not to be dropped.");
                    }
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Index type " + name +
                              ". Number of current operator signatures: " + this.operatorBindings.size() +
                              ", number of new operator signatures: " + newIdxTypVersion.operatorBindings.size());
            }
            for (Iterator iterator = newIdxTypVersion.operatorBindings.iterator(); iterator.hasNext();) {
                PlSqlOperatorBinding newBinding = (PlSqlOperatorBinding) iterator.next();
                addList.add(newBinding);
            }
            dropAndAddBindings(dropList, addList);
        }

        /**
         * Splits the change into two alter indextype statements: the drop is saved as
         * dropBindingsStep for the early phase, and the add is queued as a normal step. With both
         * lists empty, no step is created.
         */
        private void dropAndAddBindings(ArrayList dropList, ArrayList addList) throws SQLException {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("dropList size=" + dropList.size() + ", addList size=" + addList.size());
            }
            if (dropList.size() == 0 && addList.size() == 0) {
        		return;
            }
            // Example: a dropList holding OP with argument VARCHAR2 gives drop U.OP(VARCHAR2);
            // several entries are joined by a comma and a newline.
            final String dropString = dropOrAddList(dropList, "drop");
            final String addString = dropOrAddList(addList, "add");
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("dropString=" + dropString + ", addString=" + addString);
            }
            StringBuffer sqlBuffer;

            sqlBuffer = new StringBuffer();
            sqlBuffer.append("alter indextype ").append(this.name).append("\n");
            if (dropString.length() > 0) {
                sqlBuffer.append(dropString);
                // This step is performed separately, before all other upgrade steps.
                dropBindingsStep = new UpgradeStep(Schema.this, sqlBuffer.toString());
            }

            sqlBuffer = new StringBuffer();
            sqlBuffer.append("alter indextype ");
            sqlBuffer.append(username).append(".").append(this.name).append("\n");

            if (addString.length() == 0) {
                return;
            }
            sqlBuffer.append(addString);
            // This step is queued only when bindings are to be added.
            createUpgradeStep(sqlBuffer.toString());            
        }

        /**
         * Each entry is the command, the owner-qualified operator name and its argument types. An
         * empty input gives an empty string, which dropAndAddBindings treats as nothing to do.
         */
        private String dropOrAddList(ArrayList dropOrAddList, String dropOrAddCmd) {
            PlSqlOperatorBinding binding;
            StringBuffer sqlBuffer = new StringBuffer();
    
            for (Iterator iter = dropOrAddList.iterator(); iter.hasNext();) {
                binding = (PlSqlOperatorBinding) iter.next();
                if (sqlBuffer.length() > 0) {
                    sqlBuffer.append(",\n");
                }
                sqlBuffer.append(dropOrAddCmd).append(" ");
                sqlBuffer.append(username).append(".").append(binding.operatorName);
                sqlBuffer.append("(").append(binding.argListString()).append(")");
            }
            return sqlBuffer.toString();
        }
    
        /**
         * Runs the saved step once; clearing it afterwards makes later calls do nothing.
         */
        public void performDropBindingsStep() throws Exception {
            if (dropBindingsStep != null) {
                dropBindingsStep.perform();
                dropBindingsStep = null;
            }
        } 
    } 

/////////////////////////////////////////////////////////////////////////
// member variables
/////////////////////////////////////////////////////////////////////////
    
    // database version (compatibility mode not considered)
    private int dbMajorVersion;
    /**
     * Set in connect and compared with 10 before operator bindings are dropped or added.
     */
    private int dbMinorVersion;

    private boolean isDba; // use dba views instead of all views
    private String username;
    private String password;
    private String hostname;
    private int port;
    private String dbinstance;
    /**
     * Opened by connect and shared by every query of the inner classes; null while disconnected.
     */
    private Connection conn;
    /**
     * Sequence names owned by username; upgradeSequences removes names from it as it matches them.
     */
    private ArrayList sequences = new ArrayList();
    /**
     * Maps an entity type name to an ArrayList of PlSqlEntity. buildFromDatabase fills it with the
     * five entityTypes keys plus INDEXTYPE.
     */
    private Map plSqlEntities = new HashMap();

    /**
     * Key is the operator name and value is a list of instances of
     * PlSqlOperatorBinding for the given operator. 
     */
    private Map allOperatorBindings = new HashMap(); /*operator (String) -> bindings (List)*/

    /**
     * All new plSqlEntities that have to be created or recreated for the upgrade. 
     * It includes the new entities in the new cartridge. 
     */
    private ArrayList newPlSqlEntities = new ArrayList();
    
    /**
     * Owner of the JC_IDXTYPE index type that collectJcIndexes searches for.
     */
    private String cartOwnerName;
    /**
     * Filled by collectJcIndexes with results of JCartIndexDescriptor.get, and returned as-is by
     * getJcIndexes.
     */
    private ArrayList visibleJcIndexes = new ArrayList();

}
