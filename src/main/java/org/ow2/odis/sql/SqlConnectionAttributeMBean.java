package org.ow2.odis.sql;

import org.ow2.odis.model.AbstractAttributeMBean;

/**
 * Interface du contenur d'une connexion Sql
 */
public interface SqlConnectionAttributeMBean  extends AbstractAttributeMBean {

    /**
     * Gets the database attribute of the SqlConnectionAttributeBean object
     *
     * @return    The database value
     */
    public String getDatabase();


	/**
	 * Gets the url attribute of the SqlConnectionAttribute object
	 *
	 * @return    The url value
	 */
	public String getUrl();


    /**
     * Gets the login attribute of the SqlConnectionAttributeBean object
     *
     * @return    The login value
     */
    public String getLogin();

    /**
     * Gets the password attribute of the SqlConnectionAttributeBean object
     *
     * @return    The password value
     */
    public String getPassword();


    /**
     * Gets the driver attribute of the SqlConnectionAttributeBean object
     *
     * @return    The driver value
     */
    public String getDriver();

    /**
     * Gets the selectQueryName attribute of the SqlConnectionAttributeBean object
     *
     * @return    The selectQueryName value
     */
    public String getSelectQueryName() ;

	/** Gets the queriesAsString attribute of the SqlConnectionAttribute object
	 *
	 * @return    The queriesAsString value
	 */
	public String getActionQueriesAsString();

	/**
     * Add or modify an action query with name and query
     *
     * @param name The name of the query
     * @param query The query linked with the name
     * 
     * @return true if the action query is created or modified, otherwise false
     */
    public boolean addOrModifyActionQuery(String name, String query);
    

    /**
     * Remove the action query linked to the name in parameter
     * 
     * @param name The name of the query to be removed
     * @return true if the action query is removed, otherwise false
     */
    public boolean removeActionQuery(String name);


  /**
   * retourne le coté serveur de la connexion
   * @return le coté serveur de la connexion (pour administration distante)
   */
	public String getServerSide();


	  /**
	   * retourne l'état de la connexion (activité / en délai de réessaie) de la connexion
	   * @return l'état de la connexion
	   */
		public String getStateString();

     
     /**
      * @return the pool size
      */
     public abstract String getPoolSize();

}
