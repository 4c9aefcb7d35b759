package fr.m2m.bart.interfaces;

/**
 * <b>Summary</b><br>
 * Interface d'action possédant un index de canal
 *
 * @param <Result>
 * @param <Param>
 */
public interface IActionChannel<Result, Param> extends IAction<Result, Param>
{
  /**
   * <b>Summary</b><br>
   * Returns the channel index of an IActionChannel
   *
   * @return the channel index
   */
  public int getChannelIndex();
}
