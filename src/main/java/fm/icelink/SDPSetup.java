package fm.icelink;

/**
 * The values of the setup attribute.
 */
public class SDPSetup
{
    public static String getActive()
    {
        return "active";
    }

    public static String getPassive()
    {
        return "passive";
    }

    public static String getActPass()
    {
        return "actpass";
    }
}
