package ubisoft.mobile.mobileSDK.Iab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IabUtilsTest
{
    @Test
    public void findPriceTellsDecimalsFromThousands()
    {
        assertEquals(1.99f, IabUtils.findPrice("$1.99"), 0);
        assertEquals(1.99f, IabUtils.findPrice("1,99 €"), 0);
        assertEquals(1299.5f, IabUtils.findPrice("1.299,50 zł"), 0);
        assertEquals(1299.5f, IabUtils.findPrice("US$1,299.50"), 0);
        assertEquals(1200f, IabUtils.findPrice("¥1,200"), 0);
        assertEquals(0f, IabUtils.findPrice("Free"), 0);
    }
}
