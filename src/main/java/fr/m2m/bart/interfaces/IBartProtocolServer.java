package fr.m2m.bart.interfaces;

/**
 * <b>Summary</b><br>
 * Interface de connexion et de déconexion au serveur du protocole Bart.
 * 
 */
public interface IBartProtocolServer
{
  /**
   * <b>Summary</b><br>
   * Interface de définition du finaliseur d'acquisition.
   * 
   */
  public static interface IConnectionFinalizer
  {
    /**
     * <b>Summary</b><br>
     * Si le test et déjà en cours d'exécution sur le RIO.
     * 
     * <b>Description</b><br>
     * @return vrai si en cours, faux sinon.
     */
    public boolean run();
  }

  /**
   * <b>Summary</b><br>
   * Méthode de connexion à un client.
   * 
   * @param port
   *          Le port de connexion
   * @param finalizer
   *          Le finaliseur d'implémentation, exécuté avant début des flux du protocole.
   * @return vrai si la connexion est établie, faux sinon.
   */
  public boolean connect(final int port, final IConnectionFinalizer finalizer);

  /**
   * <b>Summary</b><br>
   * Indique l'état de la connexion (connecté / déconnecté).
   * 
   * <b>Description</b><br>
   * @return vrai si connecté, faux sinon.
   */
  public boolean isConnected();

  /**
   * <b>Summary</b><br>
   * Méthode de déconnexion d'un client TCP.
   * 
   */
  public void disconnect();
}
