package fr.m2m.bart.protocol.server;

/**
 * <b>Summary</b><br>
 * Données communes entre client et serveur interne.
 * 
 */
public class ProtocolCommon
{
  /**
   * Délai de timeout soit 3sec (en ns).
   */
  public static final long TIMEOUT = 3000000000l;

  /**
   * Préfixe de requête envoyée par le client au serveur.
   */
  public static final String REQUEST_PREFIX = "REQ_";

  /**
   * Préfixe de réponse envoyée par le serveur au client.
   */
  public static final String ANSWER_PREFIX = "ANS_";

  /**
   * Version du protocole TCP BART.
   */
  public static final String VERSION = "0.7";
}
