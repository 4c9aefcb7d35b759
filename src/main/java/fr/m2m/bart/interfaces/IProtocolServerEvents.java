package fr.m2m.bart.interfaces;

import fr.m2m.bart.actions.EnumActionErrCode;

/**
 * <b>Summary</b><br>
 * Interface de réception des requêtes du protocole.
 *
 */
public interface IProtocolServerEvents
{
  /**
   * <b>Summary</b><br>
   * Traitement des actions reçues par le protocole TCP.
   *
   * <b>Description</b><br>
   * @param action
   *          L'action à traiter
   * @return Le code d'erreur protocolaire
   */
  public EnumActionErrCode processAction(final IAction<?, ?> action);
}
