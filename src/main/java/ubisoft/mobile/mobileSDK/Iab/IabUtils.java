package ubisoft.mobile.mobileSDK.Iab;

/**
 * Helpers of the in-app billing layer.
 */
public class IabUtils
{
    /**
     * The number in a price formatted for display, such as "$1.99", "1,99 €" or "1.299,00 zł"; 0 when there is none.
     * The last "." or "," marks the decimals unless three digits follow it, then it only groups thousands.
     */
    public static float findPrice(String formattedPrice)
    {
        String number = formattedPrice.replaceAll("[^0-9.,]", "");
        int decimals = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        if (decimals >= 0 && number.length() - decimals - 1 == 3)
        {
            decimals = -1;
        }
        String whole = (decimals < 0 ? number : number.substring(0, decimals)).replaceAll("[.,]", "");
        String fraction = decimals < 0 ? "" : number.substring(decimals + 1);
        try
        {
            return Float.parseFloat(whole + "." + fraction);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
