/**
 * Lets callers change the application's language through a single setter.
 */
public interface ApplicationControl
{
  public void setLanguage( int language );
}
