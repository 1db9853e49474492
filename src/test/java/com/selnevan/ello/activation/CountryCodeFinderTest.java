/*
 * Checks that CountryCodeFinder turns an international number into an index into the CountryCodes
 * table. The same index, shifted by one, names the country in the spinner's country array.
 */
package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeFinderTest {

    @Test
    public void prefixFindsCountryInListOrder() {
        // A number starting with "+32" yields the index whose region code is "BE".
        int belgium = CountryCodeFinder.getCountryIndex("+32 2 555 12 34");
        assertEquals("BE", CountryCodes.getRegionCode(belgium));
        // the spinner shows the same country one position lower, after "Select Country"
        String[] spinner = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(com.rbbn.wfc.R.array.country_arrays);
        assertEquals("Belgium", spinner[belgium + 1]);
        // a NANP four-digit prefix wins over the plain "+1"
        assertEquals("JM", CountryCodes.getRegionCode(CountryCodeFinder.getCountryIndex("+18765551234")));
        // The same Belgian number written with "00" instead of "+" finds no country and gives -1.
        assertEquals(-1, CountryCodeFinder.getCountryIndex("0032 2 555"));
    }

    @Test
    public void zimbabweNumberFindsZimbabwe() {
        int zimbabwe = CountryCodeFinder.getCountryIndex("+263 77 123 4567");
        assertEquals("ZW", CountryCodes.getRegionCode(zimbabwe));
        // The index also gives back the dialling prefix without its "+".
        assertEquals("263", CountryCodes.getCountryCodeByIndex(zimbabwe));
    }
}
