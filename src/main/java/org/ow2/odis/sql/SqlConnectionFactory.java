package org.ow2.odis.sql;

import org.ow2.odis.connection.AbstractConnectionfactory;
import org.ow2.odis.connection.IConnectionIn;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.model.AbstractAttribute;
import org.ow2.odis.model.AbstractConnectionAttribute;

/**  
* Classe de type AConnexionFactory. Permet de créer des connexions sql 
*/
public class SqlConnectionFactory extends AbstractConnectionfactory {
	
  /**
   * Constructeur.
   */
  public SqlConnectionFactory() {
  }

  /**
   * Retourne une nouvelle connexion sortante
   * @param attribut la configuration de la connexion
   * @return la connexion en sortie
   */
  public IContextualConnectionOut newContextualConnexionOut(AbstractConnectionAttribute attribut) {
    // The attribute must be a SqlConnectionAttribute, or the cast throws ClassCastException.
    return new SqlConnectionOut((SqlConnectionAttribute)attribut);
  }

  /**
   * Retourne une nouvelle connexion entrante
   * @param attribut la configuration de la connexion
   * @return la connexion en entrée
   */
  public IConnectionIn newConnectionIn(AbstractConnectionAttribute attribut) {
    // Same cast requirement as for the outgoing connection.
    return new SqlConnectionIn((SqlConnectionAttribute)attribut);
  }
  
  /**
   * Retourne une nouvelle configuration de connexion
   * @param parent le parent
   * @return la configuration de la connexion
   */
  public AbstractConnectionAttribute newAttribute(AbstractAttribute parent) {
    // Produces the attribute type the two methods above cast to.
    return new SqlConnectionAttribute(parent);
  }
  
  /**
   * Retourne le nom du type.
   * @return le nom du type de connexion
   */
  protected String getTypeName() {
    // Matches SqlConnectionAttribute.getTypeConnection.
    return "SQL";
  }


}
