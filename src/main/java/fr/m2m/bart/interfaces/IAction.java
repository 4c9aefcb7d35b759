package fr.m2m.bart.interfaces;

/**
 * <b>Summary</b><br>
 * Interface applicative entre la couche serveur protocole et les actions à exécuter.
 * 
 *
 * @param <Result>
 * @param <Param>
 */
public interface IAction<Result, Param>
{
  /**
   * <b>Summary</b><br>
   * Liste des actions disponibles sur le protocole.
   * 
   */
  public enum EActionType
  {
    // generic
    /**
     * Action de déconexion du protocole.
     */
    DISCONNECT,
    /**
     * Action de réponse au protocole.
     */
    PROTOCOL,

    // --------

    /**
     * Action de démarrage du test.
     */
    START_TEST,
    /**
     * Action d'arrêt du test.
     */
    STOP_TEST,
    /**
     * Action de réinitialisation des gains PA.
     */
    PA_GAIN_RESET,
    /**
     * Action de réinitialisation des gains UT.
     */
    UT_GAIN_RESET,
    /**
     * Action de définition du mode de test.
     */
    SET_TEST_MODE,

    // Set for float op
    /**
     * Action de réglage de la tension.
     */
    SET_VOLTAGE,
    /**
     * Action de réglage de la fréquence d'échantillonnage.
     */
    SET_SAMPLING_FREQUENCY,
    /**
     * Action de réglage de la largeur d'impulsion.
     */
    SET_PULSE_WIDTH,
    /**
     * Action de réglage du délai de transmission.
     */
    SET_TRANSMISSION_DELAY,
    /**
     * Action de réglage du délai de réception.
     */
    SET_RECEPTION_DELAY,
    /**
     * Action de réglage de la fréquence de répétition d'impulsion.
     */
    SET_PULSE_REPETITION_FREQUENCY,
    /**
     * Action de réglage du délai de numérisation.
     */
    SET_DIGITALIZING_DELAY,
    /**
     * Action de réglage de la durée de numérisation.
     */
    SET_DIGITALIZING_LENGTH,
    /**
     * Action de réglage du gain général.
     */
    SET_GAIN_GENERAL,
    /**
     * Action de réglage du gain analogique.
     */
    SET_ANALOGIC_GAIN,
    /**
     * Action de réglage du gain numérique.
     */
    SET_NUMERIC_GAIN,

    // Set for byte op
    /**
     * Action de réglage du canal de réception actif.
     */
    SET_RECEPTION_CHANNEL_ACTIVE,
    /**
     * Action de réglage du canal de transmission actif.
     */
    SET_TRANSMISSION_CHANNEL_ACTIVE,
    /**
     * Action de réglage de l'activation du FIR.
     */
    SET_FIR_ENABLE,
    /**
     * Action de réglage de la fréquence centrale du FIR.
     */
    SET_FIR_CENTER_FREQUENCY,

    // Set for float multi
    /**
     * Action de réglage du scan personnalisé.
     */
    SET_CUSTOM_SCAN,

    // new gain
    // Set for short multi
    /**
     * Action de réglage de la table de gains PA.
     */
    SET_PA_GAIN_TABLE,
    /**
     * Action de réglage de la table de gains UT.
     */
    SET_UT_GAIN_TABLE,

    // -------

    // Get value
    /**
     * Action de récupération de la tension.
     */
    GET_VOLTAGE,
    /**
     * Action de récupération de la fréquence d'échantillonnage.
     */
    GET_SAMPLING_FREQUENCY,
    /**
     * Action de récupération de la largeur d'impulsion.
     */
    GET_PULSE_WIDTH,
    /**
     * Action de récupération du délai de transmission.
     */
    GET_TRANSMISSION_DELAY,
    /**
     * Action de récupération du délai de réception.
     */
    GET_RECEPTION_DELAY,
    /**
     * Action de récupération de la fréquence de répétition d'impulsion.
     */
    GET_PULSE_REPETITION_FREQUENCY,
    /**
     * Action de récupération du délai de numérisation.
     */
    GET_DIGITALIZING_DELAY,
    /**
     * Action de récupération de la durée de numérisation.
     */
    GET_DIGITALIZING_LENGTH,
    /**
     * Action de récupération du gain général.
     */
    GET_GAIN_GENERAL,
    /**
     * Action de récupération du gain analogique.
     */
    GET_ANALOGIC_GAIN,
    /**
     * Action de récupération du gain numérique.
     */
    GET_NUMERIC_GAIN,
    /**
     * Action de récupération du canal de réception actif.
     */
    GET_RECEPTION_CHANNEL_ACTIVE,
    /**
     * Action de récupération du canal de transmission actif.
     */
    GET_TRANSMISSION_CHANNEL_ACTIVE,

    // Get array
    /**
     * Action de récupération de l'AScan.
     */
    GET_ASCAN,
    /**
     * Action de récupération de l'AScan en dernier flux.
     */
    GET_ASCAN_F,
    /**
     * Action de récupération de tous les AScan.
     */
    GET_ALL_ASCAN_F,

    // Get Gates
    /**
     * Action de récupération de l'amplitude de la porte actuelle.
     */
    GET_CURRENT_GATE_AMPLITUDE,
    /**
     * Action de récupération du TOF de la porte actuelle.
     */
    GET_CURRENT_GATE_TOF,
    /**
     * Action de récupération du pic maximum.
     */
    GET_MAX_PEAK,

    // Get encoders
    /**
     * Action de récupération des valeurs des encodeurs.
     */
    GET_CODERS_VALUES,

    //--------------------

    // Rio Status
    /**
     * Action de récupération du statut du système.
     */
    GET_SYSTEM_STATUS,

    //--------------------

    // PA Status
    /**
     * Action de récupération de l'état de calibration PA.
     */
    GET_PA_CALIBRATION_STATUS,

    // UT Status
    /**
     * Action de récupération de l'état de calibration UT.
     */
    GET_UT_CALIBRATION_STATUS,

    // PA Gains Parameters
    /**
     * Action de récupération de la table de gain PA.
     */
    GET_PA_GAIN_TABLE,

    // UT Gains Parameters
    /**
     * Action de récupération de la table de gain UT.
     */
    GET_UT_GAIN_TABLE
  }


  /**
   * <b>Summary</b><br>
   * Retourne le type d'action.
   * 
   * <b>Description</b><br>
   * @return le type d'action
   */
  public EActionType getActionType();

  /**
   * <b>Summary</b><br>
   * Retourne le paramètre de l'action, si existant.
   * 
   * <b>Description</b><br>
   * @return le paramètre ou null.
   */
  public Param getParameter();

  /**
   * <b>Summary</b><br>
   * Retourne le résultat de l'action.
   * 
   * <b>Description</b><br>
   * @return résultat ou null.
   */
  public Result getResult();
}
