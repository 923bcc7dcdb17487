/*
 * Checks Stockist's own rules on Address values built by the address helper: how the address is
 * formatted and trimmed, how far it lies from a point, when two stockists are equal, and how
 * OpeningHours is read from a field map and carried with a stockist through a Parcel.
 */
package com.norsazo.cooper.stockist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StockistTest {

    /**
     * Pads the first line and the phone with spaces and leaves a blank second line, so the tests
     * see trimming and skipping; postal code and coordinates vary by test.
     */
    private static Address address(String postalCode, double lat, double lng) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, " 1, High Street ");
        address.setAddressLine(1, "  ");
        address.setAddressLine(2, "Slough");
        address.setPostalCode(postalCode);
        address.setCountryName("United Kingdom");
        address.setPhone(" 01234 567890 ");
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Test
    public void formatsTheAddressSkippingBlankLinesAndAZeroPostalCode() {
        Stockist stockist = new Stockist("Paints", address("SL1 1AA", 51.5, -0.6), null, null);
        // The blank line is skipped and the padding trimmed; street lines end with a comma while
        // the postcode line does not, and the subtitle is the first line without its comma.
        assertEquals("1, High Street,\nSlough,\nSL1 1AA\nUnited Kingdom", stockist.getFormattedAddress());
        assertEquals("1 High Street", stockist.getSubtitle());
        assertEquals("01234 567890", stockist.getPhoneNumber());

        // A postal code of "0" is left out of both the multi-line and one-line forms.
        Stockist noPostcode = new Stockist("Paints", address("0", 51.5, -0.6), null, null);
        assertEquals("1, High Street,\nSlough\nUnited Kingdom", noPostcode.getFormattedAddress());
        assertEquals("1, High Street, Slough United Kingdom", noPostcode.getFormattedAddressOnOneLine());
    }

    @Test
    public void measuresMetresOnlyWhenTheAddressHasCoordinates() {
        Stockist stockist = new Stockist("Paints", address("SL1 1AA", 51.5, -0.6), null, null);
        double metres = stockist.getDistanceFromLatitudeLongitude(51.51, -0.6);
        // 0.01 degrees of latitude at an unchanged longitude is about 1112 metres, checked within
        // 5.
        assertEquals(1112, metres, 5);

        Address noCoordinates = new Address(Locale.UK);
        noCoordinates.setAddressLine(0, "Somewhere");
        // An address without coordinates gives -1 instead of a distance.
        assertEquals(-1, new Stockist("x", noCoordinates, null, null).getDistanceFromLatitudeLongitude(0, 0), 0);
    }

    @Test
    public void equalityIgnoresCoordinatesThatOnlyOneSideHas() {
        Address withoutCoordinates = address("SL1 1AA", 0, 0);
        withoutCoordinates.clearLatitude();
        withoutCoordinates.clearLongitude();
        Stockist a = new Stockist("Paints", address("SL1 1AA", 51.5, -0.6), "w", "e");
        Stockist b = new Stockist("Paints", withoutCoordinates, "w", "e");
        Stockist c = new Stockist("Paints", address("SL1 1AA", 52.0, -0.6), "w", "e");
        // b has no coordinates, so a and b compare equal and must share a hash code; c has a
        // different latitude on both sides and so differs.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, c);
    }

    @Test
    public void openingHoursReadOpenThenClosedKeysAndSurviveAParcel() {
        Map<String, String> fields = new HashMap<>();
        fields.put("Open_1", "08:00");
        fields.put("Open_2", "");
        fields.put("Closed_1", "17:00");
        fields.put("Closed_2", "12:00");
        fields.put("Open_3", "09:00");
        // Open_3 is not expected, because reading the open keys ends at the empty Open_2; Closed_1
        // and Closed_2 are both read in order.
        OpeningHours hours = OpeningHours.getInstance(fields);
        assertEquals(Arrays.asList("08:00"), hours.open);
        assertEquals(Arrays.asList("17:00", "12:00"), hours.closed);

        Stockist stockist = new Stockist("Paints", address("SL1 1AA", 51.5, -0.6), "http://w", "e@x", hours);
        Parcel parcel = Parcel.obtain();
        stockist.writeToParcel(parcel, 0);
        // The position is reset to 0 so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        Stockist copy = Stockist.CREATOR.createFromParcel(parcel);
        assertEquals(stockist, copy);
        assertEquals("e@x", copy.getEmailAddress());
        assertEquals("http://w", copy.getWebsite());
        assertEquals(hours.closed, copy.getOpeningHours().closed);
        // Equality ignores coordinates that one side lacks, so this separately proves the copy
        // kept them.
        assertTrue(copy.getAddress().hasLatitude());
    }
}
